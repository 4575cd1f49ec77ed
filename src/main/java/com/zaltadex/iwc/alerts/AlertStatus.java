/*
 * Closed set of alert statuses, built as constants of a class with private constructors. Each
 * constructor registers its instance in a shared map under the upper-case description, which
 * fromString then looks up. Ids drive comparison, mapToNewStatus translates by id to the dpa
 * domain status, and two fixed arrays list the statuses in display order and in ranked order.
 */
package com.zaltadex.iwc.alerts;

import java.util.HashMap;
import java.util.Map;

public class AlertStatus implements Comparable<AlertStatus> {

    /**
     * Must stay declared above the constants: static fields initialise in textual order, and each
     * constructor writes into this map.
     */
    private final static Map<String, AlertStatus> statusMap = new HashMap<>();

    public static final AlertStatus NORMAL = new AlertStatus(0, "NORMAL");
    public static final AlertStatus INFO = new AlertStatus(2, "INFO");
    public static final AlertStatus LOW = new AlertStatus(3, "LOW");
    public static final AlertStatus MEDIUM = new AlertStatus(4, "MEDIUM");
    public static final AlertStatus HIGH = new AlertStatus(5, "HIGH");
    public static final AlertStatus BROKEN = new AlertStatus(6, "BROKEN");
    public static final AlertStatus INACTIVE = new AlertStatus(1, "INACTIVE");
    public static final AlertStatus NOTRUN = new AlertStatus(7, "NOTRUN");
    public static final AlertStatus STALE = new AlertStatus(8, "STALE");
    public static final AlertStatus UNKNOWN = new AlertStatus(-1, "UNKNOWN");

    private int id;
    private String desc;

    private AlertStatus() { }

    private AlertStatus(int id, String desc) {
        this.id = id;
        this.desc = desc;
        statusMap.put(desc.toUpperCase(), this);
    }

    /**
     * Lookup ignores case, e.g. "high" gives HIGH; unknown text and null both give null.
     */
    public static AlertStatus fromString(String descStr) {

        if(descStr != null) {
            return statusMap.get(descStr.toUpperCase());
        } else {
            return null;
        }
    }

    public com.telletix.dpa.alert.domain.AlertStatus mapToNewStatus() {

        switch (id){
            case -1:
                return com.telletix.dpa.alert.domain.AlertStatus.UNKNOWN;
            case 0:
                return com.telletix.dpa.alert.domain.AlertStatus.NORMAL;
            case 1:
                return com.telletix.dpa.alert.domain.AlertStatus.INACTIVE;
            case 2:
                return com.telletix.dpa.alert.domain.AlertStatus.INFO;
            case 3:
                return com.telletix.dpa.alert.domain.AlertStatus.LOW;
            case 4:
                return com.telletix.dpa.alert.domain.AlertStatus.MEDIUM;
            case 5:
                return com.telletix.dpa.alert.domain.AlertStatus.HIGH;
            case 6:
                return com.telletix.dpa.alert.domain.AlertStatus.BROKEN;
            case 7:
                return com.telletix.dpa.alert.domain.AlertStatus.NOTRUN;
            case 8:
                return com.telletix.dpa.alert.domain.AlertStatus.STALE;
            default:
                throw new IllegalArgumentException("Unknown status.");
        }
    }

    public int getId() {
        return id;
    }

    public int toInt() {
        return id;
    }

    public String getDescription() {
        return desc;
    }

    @Override
    public String toString() {
        return desc;
    }

    /**
     * Compares by id only, so a null other counts as less critical, and BROKEN (6), NOTRUN (7) and
     * STALE (8) all count as more critical than HIGH (5).
     */
    public boolean isMoreCritical(AlertStatus other) {

        return (other == null || id > other.id);
    }

    /**
     * Orders by id, with a null other sorting after this.
     */
    @Override
    public int compareTo(AlertStatus other) {

        if (other == null) {
            return -1;
        } else {
            return (Integer.compare(this.id, other.id));
        }
    }

    public static AlertStatus[] getAllStatus() {

        return new AlertStatus[]{BROKEN, NORMAL, INFO, LOW, MEDIUM, HIGH, INACTIVE, STALE, NOTRUN, UNKNOWN};
    }

    public static AlertStatus[] getRankedStatus() { // BROKEN first, then HIGH down to NORMAL
        // INACTIVE, STALE, NOTRUN and UNKNOWN follow NORMAL here, unlike the id order used by
        // compareTo.
        return new AlertStatus[]{BROKEN, HIGH, MEDIUM, LOW, INFO, NORMAL, INACTIVE, STALE, NOTRUN, UNKNOWN};
    }
}
