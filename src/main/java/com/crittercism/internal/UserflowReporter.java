/*
 * A TenantReporter for userflows, switched by Settings.USERFLOW_ENABLED, which it passes to the
 * base constructor.
 */
package com.crittercism.internal;

public final class UserflowReporter extends TenantReporter {
    public UserflowReporter(DeviceInfo deviceInfo, Settings settings, TokenManager tokenManager) {
        super(deviceInfo, settings, tokenManager, Settings.USERFLOW_ENABLED);
    }
}
