/*
 * Stand-in for the outside tenant-gate library, a sign-in service that is not rebuilt here. It hands
 * the registered listener the refresh token found in system property tenantgate.refresh_token.
 */
package com.crittercism.tenantgate;

import android.content.Context;

public final class CrittercismTenantGate {
    public interface IRefreshTokenListener {
        void receiveRefreshToken(String token);
    }

    private static volatile IRefreshTokenListener listener;

    private CrittercismTenantGate() {}

    public static void setRefreshTokenListener(IRefreshTokenListener refreshTokenListener) {
        listener = refreshTokenListener;
    }

    public static void requestRefreshToken(Context context) {
        String token = System.getProperty("tenantgate.refresh_token");
        IRefreshTokenListener current = listener;
        if (token != null && current != null) {
            current.receiveRefreshToken(token);
        }
    }
}
