/*
 * Formats queued app loads, returning null while app_load_enabled is off.
 */
package com.crittercism.internal;

public final class AppLoadReporter extends TenantReporter {
    public AppLoadReporter(DeviceInfo deviceInfo, Settings settings, TokenManager tokenManager) {
        super(deviceInfo, settings, tokenManager, Settings.APP_LOAD_ENABLED);
    }
}
