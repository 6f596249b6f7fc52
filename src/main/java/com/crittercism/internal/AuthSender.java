/*
 * Handles the access-token reply. It stores a new AccessToken in the tenant's token manager and
 * empties the queue of pending token requests, since as a handler it replaces the default removal
 * of sent events.
 */
package com.crittercism.internal;

import java.util.Date;

import org.json.JSONObject;

/** Trades the refresh token for an access token, which the tenant's token manager then holds. */
public final class AuthSender implements Reporter.Handler {
    final Settings settings;
    final TenantManager tenant;

    public AuthSender(Settings settings, TenantManager tenant) {
        this.settings = settings;
        this.tenant = tenant;
    }

    @Override
    public final void send(String url, JSONObject body) throws Exception {
        if (!settings.<Boolean>get(Settings.AUTH_ENABLED)) {
            return;
        }
        JSONObject reply = tenant.sender.send(url, body);
        // expires_in is in seconds. A value of 3600 gives a lifetime of 3,600,000 ms, so the token
        // expires after an hour and is refreshed after 30 minutes.
        long lifetime = reply.getLong("expires_in") * 1000L;
        long now = System.currentTimeMillis();
        // refreshed at half its life
        tenant.tokenManager.accessToken = new AccessToken(
            reply.getString("access_token"), new Date(now + lifetime), new Date(now + lifetime / 2));
        tenant.accessTokenQueue.clear();
        Log.debug("access token received, expires in " + lifetime / 1000L + " s");
    }
}
