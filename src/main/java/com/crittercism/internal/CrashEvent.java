/*
 * Crash tenant event built step by step. The throwable supplies the name and the stack trace, and
 * device, duration and metadata go into the data map. The builder starts with a null name and the
 * current time, so withThrowable and withTime replace them.
 */
package com.crittercism.internal;

import java.util.Date;
import java.util.Map;

public final class CrashEvent extends TenantEvent {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends TenantEvent.Builder<CrashEvent> {
        public Map metadata;

        Builder() {
            super(new CrashEvent(), null);
        }

        public final Builder withDeviceInfo(DeviceInfo deviceInfo) {
            event.data.put("device", deviceInfo.toJson());
            return this;
        }

        // A crash is tenant-only also while crash reporting is off.
        public final Builder withSettings(Settings settings) {
            if (!settings.<Boolean>get(Settings.CRASH_REPORTING_ENABLED)) {
                // The flag is only set here, never cleared here, so a later call with crash
                // reporting on does not undo it.
                tenantOnly = true;
            }
            return this;
        }

        public final Builder withThrowable(Throwable error) {
            event.name = error.getClass().getName();
            // This is android.util.Log, because this package's Log has no stack-trace helper.
            event.data.put("stack_trace", android.util.Log.getStackTraceString(error));
            return this;
        }

        public final Builder withTime(long time) {
            event.time = new Date(time);
            return this;
        }

        public final Builder withDuration(long duration) {
            event.data.put("duration", duration);
            return this;
        }

        @Override
        public final CrashEvent build() {
            // metadata is read only at build time, so it may be assigned at any point before
            // build(). When it is null, no metadata key is added.
            if (metadata != null) {
                event.data.put("metadata", metadata);
            }
            return super.build();
        }
    }

    public static final class Serializer extends TenantEvent.Serializer<CrashEvent> {
        @Override
        final CrashEvent create() {
            return new CrashEvent();
        }
    }
}
