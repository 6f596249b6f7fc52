/*
 * What a Queue holds: a unique id and a tenant-only flag.
 */
package com.crittercism.internal;

public interface Persistable {
    String getId();

    // Tenant-only events are dropped, not moved, when the tenant is reset.
    boolean isTenantOnly();
}
