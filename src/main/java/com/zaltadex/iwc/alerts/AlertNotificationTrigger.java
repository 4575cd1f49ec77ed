/*
 * Fixed set of notification triggers, each with a numeric id, a code string returned by toString,
 * and a longer display label. Ids run opposite to declaration order, so values() order is not id
 * order.
 */
package com.zaltadex.iwc.alerts;

import java.util.Arrays;

public enum AlertNotificationTrigger {

    STATUS_NOT_NORMAL(2, "STATUS_NOT_NORMAL", "Notify when level is not normal"),
    STATUS_CHANGED(1, "STATUS_CHANGED", "Notify when level changes"),
    STATUS_NOT_VISITED(0, "STATUS_NOT_VISITED", "Notify when level not visited since normal");

    private final int id;
    private final String desc;
    private final String longDisplayText;

    AlertNotificationTrigger(int id, String desc, String longDisplayText) {
        this.id = id;
        this.desc = desc;
        this.longDisplayText = longDisplayText;
    }

    public int toInt() {
        return id;
    }

    @Override
    public String toString() {
        return desc;
    }

    public String getLongDisplayText() {
        return longDisplayText;
    }

    /**
     * Matches the code string exactly, case included, so "status_changed" throws
     * IllegalArgumentException. Null also throws.
     */
    public static AlertNotificationTrigger fromString(String descStr) {

        return Arrays.stream(AlertNotificationTrigger.values())
                .filter(allTriggers -> allTriggers.desc.equals(descStr))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown AlertNotificationTrigger Description [" + descStr + "]"));
    }

    /**
     * Unknown ids, such as 3 or -1, throw IllegalArgumentException.
     */
    public static AlertNotificationTrigger fromInt(int id) {

        return Arrays.stream(AlertNotificationTrigger.values())
                .filter(allTriggers -> allTriggers.id == id)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown AlertNotificationTrigger ID [" + id + "]"));
    }

    public static AlertNotificationTrigger getDefaultTrigger() {
        return AlertNotificationTrigger.STATUS_NOT_VISITED;
    }
}
