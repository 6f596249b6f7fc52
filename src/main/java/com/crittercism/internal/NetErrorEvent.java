/*
 * Network-error tenant event. For method GET and url /a its name is "GET /a", and method, url and
 * the error's toString go into its data.
 */
package com.crittercism.internal;

public final class NetErrorEvent extends TenantEvent {
    public static final class Builder extends TenantEvent.Builder<NetErrorEvent> {
        public Builder(String method, String url, Throwable error) {
            super(new NetErrorEvent(), method + " " + url);
            event.data.put("method", method);
            event.data.put("url", url);
            event.data.put("error", error.toString());
        }
    }

    public static final class Serializer extends TenantEvent.Serializer<NetErrorEvent> {
        @Override
        final NetErrorEvent create() {
            // An empty event whose fields fromJson fills.
            return new NetErrorEvent();
        }
    }
}
