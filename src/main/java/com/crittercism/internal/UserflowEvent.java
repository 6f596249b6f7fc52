/*
 * Makes userflows a kind of TenantEvent: the Builder hands the base builder a fresh UserflowEvent
 * with its name, and the Serializer's create supplies empty instances.
 */
package com.crittercism.internal;

public final class UserflowEvent extends TenantEvent {
    public static final class Builder extends TenantEvent.Builder<UserflowEvent> {
        public Builder(String name) {
            super(new UserflowEvent(), name);
        }
    }

    public static final class Serializer extends TenantEvent.Serializer<UserflowEvent> {
        @Override
        final UserflowEvent create() {
            return new UserflowEvent();
        }
    }
}
