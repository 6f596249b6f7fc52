/*
 * Breadcrumb tenant event whose name is the breadcrumb text. The Serializer recreates it from
 * stored JSON through create().
 */
package com.crittercism.internal;

public final class BreadcrumbEvent extends TenantEvent {
    public static final class Builder extends TenantEvent.Builder<BreadcrumbEvent> {
        public Builder(String text) {
            super(new BreadcrumbEvent(), text);
        }
    }

    public static final class Serializer extends TenantEvent.Serializer<BreadcrumbEvent> {
        @Override
        final BreadcrumbEvent create() {
            return new BreadcrumbEvent();
        }
    }
}
