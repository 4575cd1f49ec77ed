package com.zaltadex.idc.core.time;

import java.time.Clock;
import java.time.ZonedDateTime;

/**
 * Source of the current time for services that compute time windows, so they share one notion of
 * "now". Uses the system clock in the JVM's current default time zone.
 */
public class ClockService {

    public Clock getClock() {
        // A new clock on every call, so a change to the default zone affects later calls.
        return Clock.systemDefaultZone();
    }

    public ZonedDateTime getZonedDateTime() {
        return ZonedDateTime.now(getClock());
    }
}
