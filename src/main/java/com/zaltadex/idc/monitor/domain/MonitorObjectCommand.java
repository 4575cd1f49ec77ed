/*
 * Models the commands that can be sent to a monitored object as a fixed set of shared constants,
 * each wrapping its text form; fromString turns text back into one of those constants and toString
 * returns the text.
 */
package com.zaltadex.idc.monitor.domain;

import java.io.Serializable;

/**
 * The registered monitored object commands.
 */
public class MonitorObjectCommand implements Serializable {
    private static final long serialVersionUID = -4337864667703864634L;

    public static final String _UNKNOWN = "";
    public static final String _START = "START";
    public static final String _STOP = "STOP";

    public static final MonitorObjectCommand UNKNOWN = new MonitorObjectCommand(_UNKNOWN);
    public static final MonitorObjectCommand START = new MonitorObjectCommand(_START);
    public static final MonitorObjectCommand STOP = new MonitorObjectCommand(_STOP);

    private String value;

    private MonitorObjectCommand(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Matching ignores case, so "start" or "Stop" give START or STOP; any other text, null
     * included, gives UNKNOWN rather than an exception or null.
     */
    public static MonitorObjectCommand fromString(String command) {
        if (_START.equalsIgnoreCase(command)) {
            return START;
        } else if (_STOP.equalsIgnoreCase(command)) {
            return STOP;
        }
        return UNKNOWN;
    }
}
