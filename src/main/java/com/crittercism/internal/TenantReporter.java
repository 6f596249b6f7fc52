/*
 * Base formatter of the feature reporters, each of which fixes the settings flag that gates it.
 * format() returns null to hold the events back. Otherwise it returns one body with the token, the
 * device and every queued event.
 */
package com.crittercism.internal;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Body of tenant events: the access token, the device and the events. */
public abstract class TenantReporter implements Reporter.Formatter {
    final DeviceInfo deviceInfo;
    final Settings settings;
    final TokenManager tokenManager;
    final String flagKey;

    TenantReporter(DeviceInfo deviceInfo, Settings settings, TokenManager tokenManager, String flagKey) {
        this.deviceInfo = deviceInfo;
        this.settings = settings;
        this.tokenManager = tokenManager;
        this.flagKey = flagKey;
    }

    // null while the feature is off or there is no token
    @Override
    public final JSONObject format(List<? extends Persistable> events) throws JSONException {
        if (!settings.<Boolean>get(flagKey)) {
            return null;
        }
        // Without a token the events stay queued and no backoff starts, so they go out in a round
        // once a token exists.
        AccessToken token = tokenManager.getToken();
        if (token == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Persistable event : events) {
            // Every queued item must be a TenantEvent.
            array.put(((TenantEvent) event).toJson());
        }
        return new JSONObject().put("access_token", token.token).put("device", deviceInfo.toJson())
            .put("events", array);
    }
}
