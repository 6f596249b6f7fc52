/*
 * Handles the reply to the deployment request. Every key in the reply overwrites the matching
 * setting, the queue of pending requests is emptied, and a pending app load is handed to the
 * executor. It runs in place of the default send path, so it must clear the queue itself, or the
 * same request would go out again each interval.
 */
package com.crittercism.internal;

import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * Registers the deployment and applies the tenant's settings from the reply. An app load requested
 * before then is recorded afterwards.
 */
public final class AppLoadSender implements Reporter.Handler {
    final Settings settings;
    final EventSink sender;
    final ScheduledExecutorService executor;
    final Queue<? extends Persistable> queue;
    /**
     * The settings key that gates sending. While it is false nothing is sent and the queue is
     * kept.
     */
    final String flagKey;
    final TenantManager tenant;

    public AppLoadSender(Settings settings, EventSink sender, ScheduledExecutorService executor,
            Queue<? extends Persistable> queue, String flagKey, TenantManager tenant) {
        this.settings = settings;
        this.sender = sender;
        this.executor = executor;
        this.queue = queue;
        this.flagKey = flagKey;
        this.tenant = tenant;
    }

    @Override
    public final void send(String url, JSONObject body) throws Exception {
        if (!settings.<Boolean>get(flagKey)) {
            return;
        }
        JSONObject reply = sender.send(url, body);
        for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
            String key = keys.next();
            Object current = settings.get(key);
            Object value = reply.get(key);
            // only settings that exist, numbers in their type
            if (current instanceof Long) {
                // JSON numbers can arrive as Integer or Double. Without this conversion, an
                // interval of 30000 would be stored as Integer, and a later settings.<Long>get
                // would fail its cast.
                value = ((Number) value).longValue();
            } else if (current instanceof Float) {
                value = ((Number) value).floatValue();
            }
            if (current != null) {
                settings.set(key, value);
            }
        }
        queue.clear();
        Log.debug("deployment registered, settings applied");
        // getAndSet(false) clears the request, so one request leads to one recorded app load.
        if (tenant.appLoadRequested.getAndSet(false)) {
            executor.execute(new AppLoadRecordTask(tenant,
                new AppLoadEvent.Builder(tenant.app.getPackageName())));
        }
    }
}
