/*
 * Shared timestamp format. The static block sets UTC, so the literal 'Z' suffix matches the
 * printed hour.
 */
package com.crittercism.internal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormats {
    // ISO-8601 in UTC
    public static final DateFormat DEFAULT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        DEFAULT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateFormats() {}
}
