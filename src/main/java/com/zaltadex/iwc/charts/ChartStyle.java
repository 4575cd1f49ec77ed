/*
 * Enumerates drawing styles for chart series, each with an integer id and a default-3D flag that
 * is false for every constant here. fromInt maps an id back to its constant.
 */
package com.zaltadex.iwc.charts;

public enum ChartStyle
{
    
    LINES_AND_MARKERS(0, false),
    STACKED_BARS(1, false),
    NONSTACKED_BARS(2, false),
    LINES_ONLY(3, false),
    MARKERS_ONLY(4, false),
    SHADED_AREA(5, false),
    SHADED_DIFFERENCE(6, false);
    
    private final int id;
    private final boolean defaultTo3d;
    
    private ChartStyle(final int id, final boolean defaultTo3d)
    {
        this.id = id;
        this.defaultTo3d = defaultTo3d;
    }
    
    public int getId()
    {
        return this.id;
    }
    
    public int toInt()
    {
        return this.id;
    }
    
    public boolean is3dByDefault()
    {
        return this.defaultTo3d;
    }
    
    /**
     * Scans values() linearly and compares ids. An id that no constant has, such as 7, throws
     * IllegalArgumentException rather than returning null.
     */
    public static ChartStyle fromInt(int id)
    {
        ChartStyle[] vals = ChartStyle.values();
        for (ChartStyle val : vals)
        {
            if (val.getId() == id)
            {
                return val;
            }
        }
        throw new IllegalArgumentException("Invalid ChartStyle ID [" + id + "]");
    }
}
