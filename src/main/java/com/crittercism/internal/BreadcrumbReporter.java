/*
 * Formats queued breadcrumbs, returning null while breadcrumb_enabled is off.
 */
package com.crittercism.internal;

public final class BreadcrumbReporter extends TenantReporter {
    public BreadcrumbReporter(DeviceInfo deviceInfo, Settings settings, TokenManager tokenManager) {
        super(deviceInfo, settings, tokenManager, Settings.BREADCRUMB_ENABLED);
    }
}
