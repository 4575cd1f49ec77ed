/*
 * Identifies chart text elements by integer id. The ids do not follow declaration order: SUBTITLE
 * is 7 while LEGEND_ITEM is 1.
 */
package com.zaltadex.iwc.charts;

public enum ChartTextEntity
{
    TITLE(0),
    SUBTITLE(7), LEGEND_ITEM(1), LEGEND_TITLE(2), VALUE_AXIS_LABEL(3), VALUE_AXIS_TICK_LABEL(4),
    NONVALUE_AXIS_LABEL(5), NONVALUE_AXIS_TICK_LABEL(6);
    
    private final int id;
    
    private ChartTextEntity(final int id)
    {
        this.id = id;
    }
    
    public int toInt()
    {
        return this.id;
    }
    
    /**
     * Scans every constant for a matching id and returns null, not an exception, when none
     * matches, for example for 8.
     */
    public static ChartTextEntity fromInt(int val)
    {
        for (ChartTextEntity entry : values())
        {
            if (entry.toInt() == val)
            {
                return entry;
            }
        }
        return null;
    }
}
