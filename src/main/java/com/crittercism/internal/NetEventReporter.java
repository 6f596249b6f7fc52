/*
 * Formats queued network calls. It shares network_enabled with the network-error reporter.
 */
package com.crittercism.internal;

public final class NetEventReporter extends TenantReporter {
    public NetEventReporter(DeviceInfo deviceInfo, Settings settings, TokenManager tokenManager) {
        super(deviceInfo, settings, tokenManager, Settings.NETWORK_ENABLED);
    }
}
