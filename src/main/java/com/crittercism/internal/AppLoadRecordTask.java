/*
 * A Runnable that turns a prepared app-load builder into an event and adds it to the tenant's
 * app-load queue. It does this only when app loads are enabled in settings, and it marks the event
 * tenant-only when APM is off or the tenant asked for a tenant-only load.
 */
package com.crittercism.internal;

public final class AppLoadRecordTask implements Runnable {
    final TenantManager tenant;
    final AppLoadEvent.Builder builder;

    public AppLoadRecordTask(TenantManager tenant, AppLoadEvent.Builder builder) {
        this.tenant = tenant;
        this.builder = builder;
    }

    @Override
    public final void run() {
        final boolean apmEnabled =
            tenant.settings.<Boolean>get(Settings.APM_ENABLED);

        boolean disabled = !tenant.settings.<Boolean>get(Settings.APP_LOAD_ENABLED);
        if (disabled) {
            return;
        } 

        // A tenant-only event is dropped, not moved, when TenantManager.resetState drains this
        // queue.
        if (!apmEnabled || tenant.tenantOnlyLoad) {
            builder.tenantOnly = true;
        } 
        AppLoadEvent appload = builder.build();
        // The rate is read when the event is recorded, so each stored event keeps the rate in
        // force at that moment.
        appload.rate = tenant.settings.<Float>get(Settings.APP_LOAD_RATE);
        tenant.appLoadQueue.add(appload);
        Log.debug("persisted: tenant app load: " + appload.name + ", " + appload.time);
    }
}
