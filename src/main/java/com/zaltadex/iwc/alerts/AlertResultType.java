/*
 * Types an alert's returned value can have, each with a numeric id, a description returned by
 * toString, and a display label. getResultValueObject parses a raw result into the matching Java
 * value. isValidResult is true only when that parse succeeds, and toNewType maps each type onto
 * the dpa domain's AlertReturnType.
 */
package com.zaltadex.iwc.alerts;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.telletix.dpa.alert.domain.AlertReturnType;

import java.util.Arrays;

public enum AlertResultType {

    BOOLEAN(0, "Boolean", "Result"),
    NUMBER(1, "Number", "Value"),
    STATUS(2, "AlertStatus", "Alert Status"),
    ALARMLEVEL(3, "AlarmLevel", "Alarm Level");

    private final int id;
    private final String desc;
    private final String label;

    AlertResultType(int id, String desc, String label) {
        this.id = id;
        this.desc = desc;
        this.label = label;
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

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return desc;
    }

    /**
     * Parses the lower-cased string form and returns null for null or unparseable input. BOOLEAN
     * and ALARMLEVEL look only at the first letter, so "Tomato" gives TRUE and "warn" gives
     * WARNING. NUMBER uses Double.valueOf once StringUtils.isNumber accepts the text. STATUS, the
     * only type reaching the last branch, needs a whole name among INFO, LOW, MEDIUM, HIGH and
     * NORMAL; any other status name gives null.
     */
    public Object getResultValueObject(Object result) {

        if (result != null) {

            String val = result.toString().toLowerCase();

            if (this == BOOLEAN) {

                if (val.startsWith("t")) {

                    return Boolean.TRUE;

                } else if (val.startsWith("f")) {

                    return Boolean.FALSE;
                }

            } else if (this == NUMBER) {

                if (StringUtils.isNumber(val)) {

                    return Double.valueOf(val);
                }

            } else if (this == ALARMLEVEL) {

                if (val.startsWith("c")) {

                    return AlarmLevel.CRITICAL;

                } else if (val.startsWith("w")) {

                    return AlarmLevel.WARNING;
                }

            } else {

                if ("INFO".equalsIgnoreCase(val)) {

                    return AlertStatus.INFO;

                } else if ("LOW".equalsIgnoreCase(val)) {

                    return AlertStatus.LOW;

                } else if ("MEDIUM".equalsIgnoreCase(val)) {

                    return AlertStatus.MEDIUM;

                } else if ("HIGH".equalsIgnoreCase(val)) {

                    return AlertStatus.HIGH;

                } else if ("NORMAL".equalsIgnoreCase(val)) {

                    return AlertStatus.NORMAL;
                }
            }
        }

        return null;
    }

    public boolean isValidResult(Object result) {

        return (getResultValueObject(result) != null);
    }

    /**
     * Returns null rather than throwing for an id outside 0 to 3.
     */
    public static AlertResultType fromInt(int val) {

        return Arrays.stream(AlertResultType.values())
                .filter(allTypes -> allTypes.getId() == val)
                .findFirst()
                .orElse(null);
    }

    /**
     * Accepts only the words boolean, number, status and alarmlevel, in any case; any other input,
     * null included, gives null.
     */
    public static AlertResultType fromString(String desc) {

        if ("boolean".equalsIgnoreCase(desc)) {

            return AlertResultType.BOOLEAN;

        } else if ("number".equalsIgnoreCase(desc)) {

            return AlertResultType.NUMBER;

        } else if ("status".equalsIgnoreCase(desc)) {

            return AlertResultType.STATUS;

        } else if ("alarmlevel".equalsIgnoreCase(desc)) {

            return AlertResultType.ALARMLEVEL;
        }

        return null;
    }


    // Maps this type to the corresponding AlertReturnType
    public AlertReturnType toNewType() {

        // The default branch is reached only if a constant is added without a case here.
        switch (this) {
            case ALARMLEVEL:
                return AlertReturnType.ALARM_LEVEL;
            case STATUS:
                return AlertReturnType.STATUS;
            case NUMBER:
                return AlertReturnType.NUMERIC;
            case BOOLEAN:
                return AlertReturnType.BOOLEAN;
            default:
                throw new UnsupportedOperationException("Unknown result type.");
        }
    }
}
