/*
 * Bounded in-memory queue whose methods all lock the instance. changed() is a hook that subclasses
 * override to react to each change, for example by persisting it.
 */
package com.crittercism.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemoryQueue<T extends Persistable> implements Queue<T> {
    final List<T> events = new ArrayList<T>();
    final int capacity;

    public MemoryQueue(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public final synchronized boolean add(T event) {
        // A capacity of 0 refuses every event. A full queue drops the new event and keeps the old
        // ones.
        if (events.size() >= capacity) {
            Log.debug("queue full, event refused: " + event.getId());
            return false;
        }
        events.add(event);
        changed();
        return true;
    }

    @Override
    public final synchronized List<T> getAll() {
        return new ArrayList<T>(events);
    }

    @Override
    public final synchronized void remove(String id) {
        for (Iterator<T> it = events.iterator(); it.hasNext();) {
            // Only the first event with this id is removed. An unknown id changes nothing.
            if (it.next().getId().equals(id)) {
                it.remove();
                changed();
                return;
            }
        }
    }

    @Override
    public final synchronized void clear() {
        events.clear();
        changed();
    }

    // called with the lock held after every change
    void changed() {}
}
