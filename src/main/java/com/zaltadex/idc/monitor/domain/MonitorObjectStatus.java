/*
 * Models the statuses a monitored object can report as a fixed set of shared constants, each
 * wrapping its text form; fromString parses text into one of them and toString returns the text.
 */
package com.zaltadex.idc.monitor.domain;

import java.io.Serializable;

/**
 * The registered monitored object statuses.
 */
public class MonitorObjectStatus implements Serializable {
    private static final long serialVersionUID = 33317323130007378L;

    public static final String _UNKNOWN = "";
    public static final String _STARTED = "STARTED";
    public static final String _STOPPED = "STOPPED";

    public static final MonitorObjectStatus UNKNOWN = new MonitorObjectStatus(_UNKNOWN);
    public static final MonitorObjectStatus STARTED = new MonitorObjectStatus(_STARTED);
    public static final MonitorObjectStatus STOPPED = new MonitorObjectStatus(_STOPPED);

    private String value;

    private MonitorObjectStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Comparison ignores case, so "started" gives STARTED; unmatched text and null both fall
     * through to UNKNOWN, so callers never get null back.
     */
    public static MonitorObjectStatus fromString(String status) {
        if (_STARTED.equalsIgnoreCase(status)) {
            return STARTED;
        }
        if (_STOPPED.equalsIgnoreCase(status)) {
            return STOPPED;
        }
        return UNKNOWN;
    }
}
