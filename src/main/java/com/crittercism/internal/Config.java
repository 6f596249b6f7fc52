/*
 * Mutable holder of the app id given to the reporters.
 */
package com.crittercism.internal;

public final class Config {
    // Sent in every request body. Without it no reporter is started.
    public String appId;

    public Config(String appId) {
        this.appId = appId;
    }
}
