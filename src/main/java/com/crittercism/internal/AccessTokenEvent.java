/*
 * A queued request to trade the refresh token for an access token. Its body is {"refresh_token":
 * ...}, and the shared formatter adds the device.
 */
package com.crittercism.internal;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks for an access token with the refresh token of the claims. */
public final class AccessTokenEvent extends RequestEvent {
    final TokenClaims claims;

    public AccessTokenEvent(TokenClaims claims) {
        this.claims = claims;
    }

    @Override
    final JSONObject body() throws JSONException {
        return new JSONObject().put("refresh_token", claims.token);
    }

    /**
     * Adds nothing of its own. The inherited format() sends only the newest queued request.
     */
    public static final class Formatter extends RequestEvent.Formatter {
        public Formatter(DeviceInfo deviceInfo) {
            super(deviceInfo);
        }
    }
}
