/*
 * Connects the tenant gate to the tenant manager. requestToken asks the gate for a refresh token,
 * and TokenListener, which InitTask registers with the gate, receives it. The listener decodes the
 * token's claims and resets the tenant if parsing fails. Otherwise it posts two executor tasks:
 * one queues a session event for the deployment, and the other replaces the queued access-token
 * event. Each task acts only if its setting is enabled.
 */
package com.crittercism.internal;

import android.content.Context;
import android.util.Base64;

import com.crittercism.tenantgate.CrittercismTenantGate;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public final class TokenRequester {
    /**
     * Package-private; callers use the static method and the nested listener.
     */
    TokenRequester() {}

    public static void requestToken(Context ctx) {
        // The request goes through the tenant gate, and its reply arrives through the registered
        // refresh token listener.
        CrittercismTenantGate.requestRefreshToken(ctx);
    }

    public static final class TokenListener
    implements CrittercismTenantGate.IRefreshTokenListener {
        private TenantManager owner;

        public TokenListener(TenantManager tenantManager) {
            owner = tenantManager;
        }
    
        /**
         * Parsing runs on the caller's thread, while all queue changes are handed to the tenant
         * executor.
         */
        public final void receiveRefreshToken(final String rawToken) {
            final TenantManager tenant = owner;

            Log.verbose("refresh token:");
            TokenClaims claims = null;
            try {
                // Takes the second dot-separated segment, the claims part, and decodes it as
                // URL-safe Base64. A token with no dot throws here and is handled by the catch
                // below.
                String claimsStr = rawToken.split("\\.")[1];
                byte[] decoded = Base64.decode(
                    claimsStr,
                    Base64.URL_SAFE
                );
                JSONObject parsed = new JSONObject(new String(decoded));
                Log.verbose("parsed claims:");
                Log.verbose(parsed.toString(4));
                // getString and UUID.fromString throw on a missing key or a malformed value, so
                // every one of these claims is required.
                UUID deployment =
                    UUID.fromString(parsed.getString("intelligence_deployment"));
                UUID tenantId = UUID.fromString(parsed.getString("tenant"));
                UUID consoleInstanceId =
                    UUID.fromString(parsed.getString("console_instance_id"));
                String orgLocationGroupId = parsed.getString("org_location_group_id");
                // exp is in seconds, while Date needs milliseconds, so an exp of 90 becomes 90000.
                long expTime = parsed.getLong("exp") * 1000L;
                Date expires = new Date(expTime);
                claims = new TokenClaims(
                    rawToken, deployment, tenantId, consoleInstanceId, orgLocationGroupId, expires
                );
            } catch (Exception e) {
                Log.debug("bad token", e);
                tenant.resetState();
                return;
            }
            final TokenClaims theClaims = claims;
            final UUID deployment = claims.deploymentId;
            Log.verbose("deployment uuid: " + deployment.toString());
            // Seconds until expiry, used only for the log line: expiresAt at 90000 ms with the
            // current time at 30000 ms gives 60.0.
            double expIn =
                (claims.expiresAt.getTime() - System.currentTimeMillis()) / 1000.0;
            Log.verbose("expires at: " + DateFormats.DEFAULT.format(claims.expiresAt) + ", in: " + expIn + " seconds");
            tenant.executor.submit(new Runnable() {
                @Override public final void run() {
                    if (tenant.settings.<Boolean>get(Settings.DEPLOYMENT_ENABLED)) {
                        tenant.sessionQueue.add(new SessionEvent(deployment));
                    } 
                }
            });
            tenant.executor.submit(new Runnable() {
                @Override public final void run() {
                    // The queue is cleared first, so only the newest claims wait to be sent.
                    if (tenant.settings.<Boolean>get(Settings.AUTH_ENABLED) && theClaims != null) {
                        tenant.accessTokenQueue.clear();
                        tenant.accessTokenQueue.add(new AccessTokenEvent(theClaims));
                        Log.verbose("added event for access token request");
                    } 
                }
            });
        }
    }
}
