/*
 * A single synchronized map from key names to values, preloaded with defaults: booleans for flags,
 * floats for rates, and longs in milliseconds for intervals and backoffs. Reporters read their
 * URL, interval and backoff by key. AppLoadSender overwrites existing keys from the server's
 * reply, converting numbers to the stored type.
 */
package com.crittercism.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe settings. Tenant flags start off: only the tenant's settings reply turns them on.
 * URLs have no default and nothing is sent until the caller sets them.
 */
public final class Settings {
    /**
     * Written by Reporter.start from its argument.
     */
    public static final String APM_ENABLED = "apm_enabled";
    public static final String CRASH_REPORTING_ENABLED = "crash_reporting_enabled";
    public static final String DEPLOYMENT_ENABLED = "deployment_enabled";
    public static final String AUTH_ENABLED = "auth_enabled";

    /**
     * Per-feature switches read by the TenantReporter formatters and by AppLoadSender. Network
     * events and network errors share NETWORK_ENABLED.
     */
    public static final String APP_LOAD_ENABLED = "app_load_enabled";
    public static final String BREADCRUMB_ENABLED = "breadcrumb_enabled";
    public static final String USERFLOW_ENABLED = "userflow_enabled";
    public static final String NETWORK_ENABLED = "network_enabled";
    public static final String CRASH_ENABLED = "crash_enabled";

    /**
     * Stored as Float, so a value from the reply is converted with floatValue().
     */
    public static final String APP_LOAD_RATE = "app_load_rate";
    public static final String BREADCRUMB_RATE = "breadcrumb_rate";
    public static final String NETWORK_RATE = "network_rate";
    public static final String CRASH_RATE = "crash_rate";

    /**
     * Each channel has a URL, an interval and a backoff key. Intervals and backoffs are stored as
     * Long, and Reporter unboxes them to long.
     */
    public static final String DEPLOYMENT_URL = "deployment_url";
    public static final String DEPLOYMENT_INTERVAL = "deployment_interval";
    public static final String DEPLOYMENT_BACKOFF = "deployment_backoff";
    public static final String AUTH_URL = "auth_url";
    public static final String AUTH_INTERVAL = "auth_interval";
    public static final String AUTH_BACKOFF = "auth_backoff";
    public static final String APP_LOAD_URL = "app_load_url";
    public static final String APP_LOAD_INTERVAL = "app_load_interval";
    public static final String APP_LOAD_BACKOFF = "app_load_backoff";
    public static final String BREADCRUMB_URL = "breadcrumb_url";
    public static final String BREADCRUMB_INTERVAL = "breadcrumb_interval";
    public static final String BREADCRUMB_BACKOFF = "breadcrumb_backoff";
    public static final String USERFLOW_URL = "userflow_url";
    public static final String USERFLOW_INTERVAL = "userflow_interval";
    public static final String USERFLOW_BACKOFF = "userflow_backoff";
    public static final String NETWORK_URL = "network_url";
    public static final String NETWORK_INTERVAL = "network_interval";
    public static final String NETWORK_BACKOFF = "network_backoff";
    public static final String CRASH_URL = "crash_url";
    public static final String CRASH_INTERVAL = "crash_interval";
    public static final String CRASH_BACKOFF = "crash_backoff";

    private final Map<String, Object> values = new HashMap<String, Object>();

    public Settings() {
        for (String key : new String[] {APM_ENABLED, APP_LOAD_ENABLED, BREADCRUMB_ENABLED,
                USERFLOW_ENABLED, NETWORK_ENABLED, CRASH_ENABLED}) {
            values.put(key, false);
        }
        // These three start on, unlike the feature flags above.
        for (String key : new String[] {CRASH_REPORTING_ENABLED, DEPLOYMENT_ENABLED, AUTH_ENABLED}) {
            values.put(key, true);
        }
        for (String key : new String[] {APP_LOAD_RATE, BREADCRUMB_RATE, NETWORK_RATE, CRASH_RATE}) {
            values.put(key, 1f);
        }
        // milliseconds
        for (String key : new String[] {DEPLOYMENT_INTERVAL, AUTH_INTERVAL, APP_LOAD_INTERVAL,
                BREADCRUMB_INTERVAL, USERFLOW_INTERVAL, NETWORK_INTERVAL, CRASH_INTERVAL}) {
            // 60000 ms is one minute between sends.
            values.put(key, 60000L);
        }
        for (String key : new String[] {DEPLOYMENT_BACKOFF, AUTH_BACKOFF, APP_LOAD_BACKOFF,
                BREADCRUMB_BACKOFF, USERFLOW_BACKOFF, NETWORK_BACKOFF, CRASH_BACKOFF}) {
            // 300000 ms is five minutes of waiting after a failed send.
            values.put(key, 300000L);
        }
    }

    @SuppressWarnings("unchecked")
    public final synchronized <T> T get(String key) {
        return (T) values.get(key);
    }

    public final synchronized void set(String key, Object value) {
        // Any key may be added, not only the preset ones.
        values.put(key, value);
    }
}
