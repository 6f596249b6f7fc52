/*
 * Formats queued network errors, returning null while network_enabled is off.
 */
package com.crittercism.internal;

public final class NetErrorReporter extends TenantReporter {
    public NetErrorReporter(DeviceInfo deviceInfo, Settings settings, TokenManager tokenManager) {
        super(deviceInfo, settings, tokenManager, Settings.NETWORK_ENABLED);
    }
}
