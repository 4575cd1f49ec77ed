/*
 * Stand-in for com.paypal.heapdumptool.utils.DateTimeTool of the heap dump tool (not served by the
 * registry): durations for log messages.
 */
package com.paypal.heapdumptool.utils;

import java.time.Duration;
import java.time.Instant;

public final class DateTimeTool {

    private DateTimeTool() {
    }

    /**
     * The time since the instant, e.g. "1h 2m 3s".
     */
    public static String getFriendlyDuration(Instant start) {
        Duration duration = Duration.between(start, Instant.now());
        long hours = duration.toHours();
        int minutes = duration.toMinutesPart();
        int seconds = duration.toSecondsPart();
        if (hours > 0) {
            return hours + "h " + minutes + "m " + seconds + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "." + String.format("%03d", duration.toMillisPart()) + "s";
    }
}
