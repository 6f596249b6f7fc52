/*
 * Relays the platform's network-available callback to every listener registered on the monitor.
 */
package com.crittercism.internal;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.ArrayList;
import java.util.List;

public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    final NetworkMonitor monitor;

    public NetworkCallbackImpl(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onAvailable(Network network) {
        List<NetworkMonitor.NetworkCallbackListener> listeners;
        synchronized (monitor.listeners) {
            // The list is copied under the lock and the listeners are called outside it. That way
            // a listener can register or unregister without blocking others or disturbing the
            // loop.
            listeners = new ArrayList<NetworkMonitor.NetworkCallbackListener>(monitor.listeners);
        }
        for (NetworkMonitor.NetworkCallbackListener listener : listeners) {
            listener.onAvailable();
        }
    }
}
