/*
 * Base of the queued deployment and token requests. Each one gets a random id and is always
 * tenant-only, and the Formatter sends only the newest queued request's body plus the device.
 */
package com.crittercism.internal;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** A request that a refresh token brings about: the deployment or the access token. */
public abstract class RequestEvent implements Persistable {
    final String id = UUID.randomUUID().toString();

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final boolean isTenantOnly() {
        return true;
    }

    abstract JSONObject body() throws JSONException;

    // the newest request, with the device
    abstract static class Formatter implements Reporter.Formatter {
        final DeviceInfo deviceInfo;

        Formatter(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @Override
        public final JSONObject format(List<? extends Persistable> events) throws JSONException {
            // Reporter calls this only with a non-empty list, and the queue must hold only
            // RequestEvents. Older requests in the list are ignored.
            return ((RequestEvent) events.get(events.size() - 1)).body().put("device", deviceInfo.toJson());
        }
    }
}
