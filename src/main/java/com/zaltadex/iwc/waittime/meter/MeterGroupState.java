/*
 * Three severity levels, normal, warning and critical, carrying the numeric codes 1, 2 and 3 that
 * getState and toString expose; each is-check compares identity with one constant.
 */
package com.zaltadex.iwc.waittime.meter;

public enum MeterGroupState {

    NORMAL(1),
    WARNING(2),
    CRITICAL(3);

    final int state;

    MeterGroupState(int state) {
        this.state = state;
    }


    public int getState() {
        return state;
    }

    public boolean isNormal() {
        return this == NORMAL;
    }

    public boolean isWarning() {
        return this == WARNING;
    }

    public boolean isCritical() {
        return this == CRITICAL;
    }

    @Override
    public String toString() {
        return super.toString() + " (state=" + getState() + ")";
    }

}
