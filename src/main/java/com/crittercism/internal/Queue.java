/*
 * Storage contract for events waiting to be sent, used by Reporter and the handlers.
 */
package com.crittercism.internal;

import java.util.List;

public interface Queue<T extends Persistable> {
    // false when the queue is full
    boolean add(T event);

    // a copy, oldest first
    List<T> getAll();

    void remove(String id);

    void clear();
}
