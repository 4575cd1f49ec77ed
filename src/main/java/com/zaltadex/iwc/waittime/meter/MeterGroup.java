package com.zaltadex.iwc.waittime.meter;

import java.util.Arrays;

/**
 * Meter level and its state code: "U" down, "I" idle, "N" normal (1-5), "W" warning (11-15) and
 * "C" critical (16-20), each band ordered from low to high.
 */
public enum MeterGroup {
    DOWN(-1,    "U"),
    IDLE(0,     "I"),
    LOW(1,      "N"),
    MEDIUM_LOW(2, "N"),
    MEDIUM(3,   "N"),
    MEDIUM_HIGH(4, "N"),
    HIGH(5,     "N"),
    LOW_WARNING(11,    "W"),
    MEDIUM_LOW_WARNING(12, "W"),
    MEDIUM_WARNING(13,  "W"),
    MEDIUM_HIGH_WARNING(14, "W"),
    HIGH_WARNING(15,    "W"),
    LOW_CRITICAL(16,    "C"),
    MEDIUM_LOW_CRITICAL(17,  "C"),
    MEDIUM_CRITICAL(18,  "C"),
    MEDIUM_HIGH_CRITICAL(19, "C"),
    HIGH_CRITICAL(20,   "C");

    /**
     * Group numbers are distinct, so fromInt maps back to one constant, but state codes are shared
     * by up to five constants.
     */
    final int group;
    final String state;

    MeterGroup(int group, String state) {
        this.group = group;
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public int getGroup() {
        return group;
    }

    public boolean isDown() {
        return this == DOWN;
    }

    public boolean isIdle() {
        return this == IDLE;
    }

    /**
     * Test if the sub-state of the database class is normal.
     * @return {@code true} if the sub-state is normal, otherwise {@code false}.
     */
    public boolean isNormal() {
        return getState().equals("N");
    }

    /**
     * Test if the sub-state of the database class is warning.
     * @return {@code true} if the sub-state is warning, otherwise {@code false}.
     */
    public boolean isWarning() {
        return getState().equals("W");
    }

    /**
     * Test if the sub-state of the database class is critical.
     * @return {@code true} if the sub-state is critical, otherwise {@code false}.
     */
    public boolean isCritical() {
        return getState().equals("C");
    }

    /**
     * Returns null when no constant has the given group number, for example 6 or 10.
     */
    public static MeterGroup fromInt(int i) {
        MeterGroup group = null;
        for (MeterGroup g : MeterGroup.values()) {
            if (i == g.group) {
                group = g;
                break;
            }
        }
        return group;
    }

    /**
     * State codes repeat, so this returns the first constant in declaration order: "N" gives LOW,
     * "W" LOW_WARNING, "C" LOW_CRITICAL; an unknown or null string gives null.
     */
    public static MeterGroup fromString(String s) {
        return Arrays.stream(MeterGroup.values()).filter(g -> g.state.equals(s)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return super.toString() + " (group=" + getGroup() + ")";
    }
}
