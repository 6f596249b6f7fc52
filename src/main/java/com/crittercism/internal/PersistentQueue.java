/*
 * Loads the stored events when built, and rewrites the whole stored array after every change
 * through the changed() hook, which MemoryQueue calls under its lock. The Serializer converts each
 * event to JSON and back.
 */
package com.crittercism.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A MemoryQueue kept in the app's private SharedPreferences under its name. */
public final class PersistentQueue<T extends Persistable> extends MemoryQueue<T> {
    public interface Serializer<T> {
        JSONObject toJson(T event) throws JSONException;

        T fromJson(JSONObject json) throws JSONException;
    }

    static final String KEY = "events";
    final SharedPreferences prefs;
    final Serializer<T> serializer;

    public PersistentQueue(Context context, String name, Serializer<T> serializer, int capacity) {
        super(capacity);
        this.serializer = serializer;
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            JSONArray stored = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                // Loaded events go straight into the list, so loading triggers no rewrite.
                events.add(serializer.fromJson(stored.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Events read before the unreadable entry are kept.
            Log.debug("stored events of " + name + " unreadable", e);
        }
    }

    @Override
    final void changed() {
        JSONArray stored = new JSONArray();
        try {
            for (T event : events) {
                stored.put(serializer.toJson(event));
            }
        } catch (JSONException e) {
            Log.error(e);
        }
        // commit() writes synchronously while the queue's lock is held, so each add, remove or
        // clear waits for the write.
        prefs.edit().putString(KEY, stored.toString()).commit();
    }
}
