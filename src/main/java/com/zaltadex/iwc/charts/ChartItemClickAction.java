/*
 * Lists what a click on a chart item can do, giving each constant an integer id and a flag that
 * marks it as a drilldown. The four DRILLDOWN_ constants are the only ones with the flag set.
 */
package com.zaltadex.iwc.charts;

public enum ChartItemClickAction {
    
    DEFAULT_ACTION(0, false),
    NO_ACTION(1, false),
    DRILLDOWN_TO_CATEGORY_SERIES(2, true),
    DRILLDOWN_TO_CATEGORY(3, true),
    SHOW_SQL_PROPERTIES_EDITABLE(4, false),
    SHOW_SQL_PROPERTIES_READ_ONLY(5, false),
    DRILLDOWN_TO_DATABASE(6, true),
    SHOW_PLAN_PROPERTIES(7, false),
    SHOW_EVENT_DESCRIPTION(8, false), DRILLDOWN_TO_TIMESLICE(9, true);
    
    private final int id;
    /**
     * This false initializer is always overwritten by the constructor.
     */
    private boolean drilldownAction = false;
    
    private ChartItemClickAction(final int id, boolean drilldownAction) {
        this.id = id;
        this.drilldownAction = drilldownAction;
    }
    
    public int toInt() {
        return this.id;
    }
    
    public boolean isDrilldownAction() {
        return this.drilldownAction;
    }
    
}
