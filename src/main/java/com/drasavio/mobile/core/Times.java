package com.drasavio.mobile.core;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Date and time text: local stamps for the history rows and ISO-8601 UTC for the wire.
 */
public final class Times {

    private static final DateTimeFormatter LOCAL =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    private Times() {
    }

    /** Local date and time, e.g. {@code 2026-12-16 09:35}. */
    public static String formatLocal(long millis) {
        return LOCAL.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** ISO-8601 in UTC, e.g. {@code 2026-12-16T06:05:45.123Z}. */
    public static String formatUtcIso(long millis) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis));
    }

    /** ISO-8601 to epoch milliseconds; a time without an offset is UTC; 0 when blank or unreadable. */
    public static long parseUtcMillis(String text) {
        if (text == null || text.trim().isEmpty()) return 0L;
        try {
            return OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli();
        } catch (DateTimeParseException withoutOffset) {
            try {
                return LocalDateTime.parse(text.trim()).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException unreadable) {
                return 0L;
            }
        }
    }
}
