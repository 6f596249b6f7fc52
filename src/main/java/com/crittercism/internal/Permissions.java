/*
 * Tells whether the app, or the process calling into it, holds a given permission.
 */
package com.crittercism.internal;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Permissions {
    private Permissions() {}

    public static boolean isGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
