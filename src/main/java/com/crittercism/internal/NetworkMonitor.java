/*
 * Shared state read by NetworkCallbackImpl, which notifies the listeners held here.
 */
package com.crittercism.internal;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/** Tells its listeners when the network becomes available. */
public final class NetworkMonitor {
    public interface NetworkCallbackListener {
        /**
         * Called without the listener list's lock held.
         */
        void onAvailable();
    }

    ConnectivityManager connectivityManager;
    boolean enabled;
    NetworkCallbackImpl callback;
    // lock it while using it
    final List<NetworkCallbackListener> listeners = new ArrayList<NetworkCallbackListener>();
}
