/*
 * Gathers model, OS version, package name and app version once, at construction, and renders them
 * as JSON for each request body.
 */
package com.crittercism.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** The device and app, as sent in request bodies. */
public final class DeviceInfo {
    final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public DeviceInfo(Context context) {
        values.put("model", Build.MODEL);
        values.put("os_version", Build.VERSION.RELEASE);
        values.put("app_package", context.getPackageName());
        try {
            values.put("app_version",
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, app_version is left out and the other values are still
            // sent.
            Log.debug("app version not found", e);
        }
    }

    public final JSONObject toJson() {
        return new JSONObject(values);
    }
}
