/*
 * Immutable holder of an access token with its expiry time and refresh time, both set by
 * AuthSender from the token reply.
 */
package com.crittercism.internal;

import java.util.Date;

public final class AccessToken {
    public final String token;
    public final Date expiresAt;
    // a new token is asked for from here on
    public final Date refreshAt;

    public AccessToken(String token, Date expiresAt, Date refreshAt) {
        this.token = token;
        this.expiresAt = expiresAt;
        this.refreshAt = refreshAt;
    }
}
