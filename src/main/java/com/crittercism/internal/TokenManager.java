/*
 * Holds the current access token and decides, on each read, whether to ask the tenant manager for
 * a new one. getToken returns null when no token is set or when it has expired.
 */
package com.crittercism.internal;

public final class TokenManager {
    private TenantManager tenant;
    public AccessToken accessToken;

    public TokenManager(TenantManager tenantManager) {
        tenant = tenantManager;
    }

    public final AccessToken getToken() {
        if (accessToken == null) {
            return null;
        }
        
        long expTime = accessToken.expiresAt.getTime();
        long refreshTime = accessToken.refreshAt.getTime();
        long currTime = System.currentTimeMillis();
        Log.verbose("expTime: " + expTime);
        Log.verbose("currTime: " + currTime);
        // For example, with refreshAt at 100 ms and expiresAt at 200 ms, a read at 150 requests a
        // refresh and still returns the token. A read at 250 triggers both checks, so it sends two
        // requests and returns null.
        if (currTime > refreshTime) {
            Log.verbose("requesting new token for safety");
            requestNewToken();
        } 
        if (currTime > expTime) {
            requestNewToken();
            return null;
        } 
        return accessToken;
    }

    public final void requestNewToken() {
        // A null tenant makes refresh requests do nothing.
        if (tenant != null) {
            tenant.retryTokenRequest();
        }
    }
}
