/*
 * Queued deployment request whose body is {"deployment": uuid}. The shared formatter adds the
 * device and sends only the newest one.
 */
package com.crittercism.internal;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Registers the deployment named in the refresh token. */
public final class SessionEvent extends RequestEvent {
    final UUID deployment;

    public SessionEvent(UUID deployment) {
        this.deployment = deployment;
    }

    @Override
    final JSONObject body() throws JSONException {
        // The UUID is sent in its standard string form.
        return new JSONObject().put("deployment", deployment.toString());
    }

    public static final class Formatter extends RequestEvent.Formatter {
        public Formatter(DeviceInfo deviceInfo) {
            super(deviceInfo);
        }
    }
}
