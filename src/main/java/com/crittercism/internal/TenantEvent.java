/*
 * Common fields and JSON form of the tenant events. A Builder fills an event with the given name
 * and the current time, then copies its tenant-only flag in build(). A Serializer restores events
 * from the same JSON that toJson writes, with create() supplying the concrete type.
 */
package com.crittercism.internal;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** What the six tenant events share: sent and stored as JSON. */
public abstract class TenantEvent implements Persistable {
    /**
     * Not final, because fromJson restores the stored id.
     */
    String id = UUID.randomUUID().toString();
    public String name;
    public Date time;
    public float rate = 1f;
    boolean tenantOnly;
    // what the event records besides its name and time
    final Map<String, Object> data = new LinkedHashMap<String, Object>();

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final boolean isTenantOnly() {
        return tenantOnly;
    }

    public final JSONObject toJson() throws JSONException {
        // time must be set, which the Builder does. JSONObject.put drops a key whose value is
        // null, so an event with no name is written without "name".
        return new JSONObject().put("id", id).put("name", name).put("time", time.getTime())
            .put("rate", (double) rate).put("tenant_only", tenantOnly).put("data", new JSONObject(data));
    }

    abstract static class Builder<T extends TenantEvent> {
        public boolean tenantOnly;
        final T event;

        Builder(T event, String name) {
            this.event = event;
            event.name = name;
            event.time = new Date();
        }

        public T build() {
            event.tenantOnly = tenantOnly;
            return event;
        }
    }

    abstract static class Serializer<T extends TenantEvent> implements PersistentQueue.Serializer<T> {
        abstract T create();

        @Override
        public final JSONObject toJson(T event) throws JSONException {
            return event.toJson();
        }

        @Override
        public final T fromJson(JSONObject json) throws JSONException {
            T event = create();
            event.id = json.getString("id");
            // optString with a null fallback reads back events that were written without a name.
            event.name = json.optString("name", null);
            event.time = new Date(json.getLong("time"));
            // rate is written as a double and narrowed back to float here.
            event.rate = (float) json.getDouble("rate");
            event.tenantOnly = json.getBoolean("tenant_only");
            JSONObject data = json.getJSONObject("data");
            for (Iterator<String> keys = data.keys(); keys.hasNext();) {
                String key = keys.next();
                event.data.put(key, data.get(key));
            }
            return event;
        }
    }
}
