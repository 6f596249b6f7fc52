/*
 * App-load tenant event named by its argument. The Serializer recreates it from stored JSON
 * through create().
 */
package com.crittercism.internal;

public final class AppLoadEvent extends TenantEvent {
    public static final class Builder extends TenantEvent.Builder<AppLoadEvent> {
        public Builder(String name) {
            super(new AppLoadEvent(), name);
        }
    }

    public static final class Serializer extends TenantEvent.Serializer<AppLoadEvent> {
        @Override
        final AppLoadEvent create() {
            // An empty event whose fields fromJson then fills.
            return new AppLoadEvent();
        }
    }
}
