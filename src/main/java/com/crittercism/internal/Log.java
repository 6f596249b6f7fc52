/*
 * Thin wrappers over android.util.Log that use one fixed tag.
 */
package com.crittercism.internal;

/** Logs through android.util.Log under one tag. */
public final class Log {
    /**
     * The tag under which every message here appears in logcat.
     */
    static final String TAG = "TenantReporting";

    private Log() {}

    public static void verbose(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void debug(String message, Throwable t) {
        android.util.Log.d(TAG, message, t);
    }

    public static void error(Throwable t) {
        // String.valueOf turns a null message into "null".
        android.util.Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
