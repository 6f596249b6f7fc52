/*
 * A Runnable that builds a network error event and adds it to the tenant's net-error queue when
 * network recording is enabled. The event is marked tenant-only when APM is off, and it takes the
 * shared network rate.
 */
package com.crittercism.internal;

public final class NetErrorRecordTask implements Runnable {
    final TenantManager tenant;
    final NetErrorEvent.Builder builder;

    public NetErrorRecordTask(TenantManager tenant, NetErrorEvent.Builder builder) {
        this.tenant = tenant;
        this.builder = builder;
    }

    @Override
    public final void run() {
        final boolean apmEnabled =
            tenant.settings.<Boolean>get(Settings.APM_ENABLED);

        // Net errors and net events are gated by the same NETWORK_ENABLED flag and share
        // NETWORK_RATE.
        boolean disabled = !tenant.settings.<Boolean>get(Settings.NETWORK_ENABLED);
        if (disabled) {
            return;
        } 

        if (!apmEnabled) {
            builder.tenantOnly = true;
        } 
        NetErrorEvent netError = builder.build();
        netError.rate = tenant.settings.<Float>get(Settings.NETWORK_RATE);
        tenant.netErrorQueue.add(netError);
        Log.debug("persisted: tenant net error");
    }
}
