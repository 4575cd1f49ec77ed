/*
 * Static helpers for counter deltas and alert name length.
 */
package com.zaltadex.iwc.alerts;

public class AlertUtils {

    /**
     * Example: 100 after 40 gives 60; 30 after 100 gives 30; -5 after 10 gives 0.
     */
    public static long calculateDelta(long newVal, long oldVal) {

        // If the value went backwards, use the new value itself (never negative)
        if (oldVal > newVal) {
            return Math.max(newVal, 0);
        } else {
            return newVal - oldVal;
        }
    }

    /**
     * A null on either side counts as 0.
     */
    public static long calculateDelta(Long newVal, Long oldVal) {

        if (oldVal == null) {
            oldVal = 0L;
        }

        if (newVal == null) {
            newVal = 0L;
        }

        return calculateDelta(newVal.longValue(), oldVal.longValue());
    }

    /**
     * Inserts a space at index 50 when a name longer than 50 has no space, or its first space lies
     * after index 50. For example, 60 letters become 50 letters, a space, then 10 letters.
     */
    public static String validateAlertNameLength(String name) {

        if (((name.length() > 50) && (!name.contains(" "))) || (name.indexOf(" ") > 50)) {

            name = name.substring(0, 50) + " " + name.substring(50, name.length());
        }

        return name;
    }
}
