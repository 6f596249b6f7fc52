/*
 * A Runnable that records a caught error as a tenant crash event. The event carries the device
 * info, settings, time, metadata and duration. It is added to the crash queue only when tenant
 * crashes are enabled, and it is marked tenant-only when APM is off.
 */
package com.crittercism.internal;

import java.util.Map;

public final class CrashRecordTask implements Runnable {
    final TenantManager tenant;
    final Throwable error;
    final long time;
    final Map metadata;
    final long duration;

    public CrashRecordTask(TenantManager tenant, Throwable error, long time, Map metadata, long duration) {
        this.tenant = tenant;
        this.error = error;
        this.time = time;
        this.metadata = metadata;
        this.duration = duration;
    }

    @Override
    public final void run() {
        final boolean apmEnabled =
        tenant.settings.<Boolean>get(Settings.APM_ENABLED);

        boolean tenantCrashesEnabled =
        tenant.settings.<Boolean>get(
            Settings.CRASH_ENABLED
        );

        // The builder is assembled before the enable check, so the throwable and metadata are
        // attached even when the crash ends up discarded.
        CrashEvent.Builder crash = 
        CrashEvent.builder()
        .withDeviceInfo(tenant.deviceInfo)
        .withSettings(tenant.settings)
        .withThrowable(error)
        .withTime(time);
        crash.metadata = metadata;
        crash = crash.withDuration(duration);

        if (tenantCrashesEnabled) {
            // Unlike app loads, the tenant-only-load request is not consulted here; only the APM
            // flag decides.
            if (!apmEnabled) {
                crash.tenantOnly = true;
            } 
            CrashEvent c = crash.build();
            c.rate = tenant.settings.<Float>get(Settings.CRASH_RATE);
            tenant.crashQueue.add(c);
            Log.debug("persisted: tenant crash: \"" + c.name + "\", " + c.time);
        }
    }
}
