/*
 * Holds a refresh token string with the deployment, tenant and console-instance ids, the org
 * location group id and the expiry read from it; every field is final and set once by the
 * constructor.
 */
package com.crittercism.internal;

import java.util.Date;
import java.util.UUID;

/** A refresh token with the claims read from it. */
public final class TokenClaims {
    public final String token;
    public final UUID deploymentId;
    public final UUID tenantId;
    public final UUID consoleInstanceId;
    public final String orgLocationGroupId;
    public final Date expiresAt;

    public TokenClaims(String token, UUID deploymentId, UUID tenantId, UUID consoleInstanceId,
            String orgLocationGroupId, Date expiresAt) {
        this.token = token;
        this.deploymentId = deploymentId;
        this.tenantId = tenantId;
        this.consoleInstanceId = consoleInstanceId;
        this.orgLocationGroupId = orgLocationGroupId;
        this.expiresAt = expiresAt;
    }
}
