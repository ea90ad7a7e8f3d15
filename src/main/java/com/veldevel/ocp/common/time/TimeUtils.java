package com.veldevel.ocp.common.time;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Time formatting in the machine's time zone.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The current local time in the given DateTimeFormatter pattern.
     */
    public static String getCurrentDate(String pattern) {
        // The pattern is compiled on each call; an invalid pattern throws
        // IllegalArgumentException.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
