/*
 * Network-call tenant event named after its method and url, with status and latency in
 * milliseconds in its data map.
 */
package com.crittercism.internal;

public final class NetEventEvent extends TenantEvent {
    public static final class Builder extends TenantEvent.Builder<NetEventEvent> {
        public Builder(String method, String url, int status, long latencyMillis) {
            // Method and url are joined by one space, so POST and /upload give "POST /upload".
            super(new NetEventEvent(), method + " " + url);
            event.data.put("method", method);
            event.data.put("url", url);
            event.data.put("status", status);
            event.data.put("latency", latencyMillis);
        }
    }

    public static final class Serializer extends TenantEvent.Serializer<NetEventEvent> {
        @Override
        final NetEventEvent create() {
            return new NetEventEvent();
        }
    }
}
