/*
 * Checks whether the app is marked debuggable or targets the SDK level of the device it runs on.
 */
package com.crittercism.internal;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public final class TenantCheck {
    final Application app;

    public TenantCheck(Application app) {
        this.app = app;
    }

    // The app is debuggable, or targets the SDK it runs on.
    public final boolean isDebuggableOrVersionMatch() {
        ApplicationInfo info = app.getApplicationInfo();
        // A bit test on the flags field. Either condition alone is enough.
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
            || info.targetSdkVersion == Build.VERSION.SDK_INT;
    }
}
