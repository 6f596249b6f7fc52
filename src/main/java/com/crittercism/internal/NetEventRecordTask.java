/*
 * A Runnable that builds a network event and adds it to the tenant's net-event queue when network
 * recording is enabled. The event is marked tenant-only when APM is off, and it takes the shared
 * network rate.
 */
package com.crittercism.internal;

public final class NetEventRecordTask implements Runnable {
    final TenantManager tenant;
    final NetEventEvent.Builder builder;

    public NetEventRecordTask(TenantManager tenant, NetEventEvent.Builder builder) {
        this.tenant = tenant;
        this.builder = builder;
    }

    @Override
    public final void run() {
        final boolean apmEnabled =
            tenant.settings.<Boolean>get(Settings.APM_ENABLED);

        // This is the same flag that gates NetErrorRecordTask, so turning it off stops both kinds.
        boolean disabled = !tenant.settings.<Boolean>get(Settings.NETWORK_ENABLED);
        if (disabled) {
            return;
        } 

        if (!apmEnabled) {
            builder.tenantOnly = true;
        } 
        NetEventEvent netEvent = builder.build();
        netEvent.rate = tenant.settings.<Float>get(Settings.NETWORK_RATE);
        tenant.netEventQueue.add(netEvent);
        Log.debug("persisted: tenant net event");
    }
}
