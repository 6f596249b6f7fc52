/*
 * Formats queued crashes, returning null while crash_enabled is off.
 */
package com.crittercism.internal;

public final class CrashReporter extends TenantReporter {
    public CrashReporter(DeviceInfo deviceInfo, Settings settings, TokenManager tokenManager) {
        super(deviceInfo, settings, tokenManager, Settings.CRASH_ENABLED);
    }
}
