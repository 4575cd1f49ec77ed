/*
 * Enumerates the reasons a chart may or may not have data, pairing each reason with an integer id
 * and a readable sentence. getId and toInt both return the id; getDescription and toString both
 * return the sentence, so printing a constant shows the sentence rather than the constant name.
 */
package com.zaltadex.iwc.charts;

public enum ChartDataStatus
{
    
    DATA_EXISTS(0, "Data exists for chart"),
    DATABASE_IDLE_OR_DATA_FILTERED(1, "Database was idle or chart properties filtered any available data"),
    NO_MONITORING_IN_TIME_FRAME(2, "No monitoring occurred within the time frame of the chart"),
    CHART_TIME_FRAME_IN_FUTURE(3, "Time frame of chart is in the future"),
    TIME_FRAME_NOT_PUBLISHED(4, "No data has been published within the time frame of the chart"),
    TIME_FRAME_NOT_COMPLETE(5, "No data has been published within the time frame of the chart because the time frame has not ended");
    
    /**
     * Ids run 0 to 5 in declaration order, so here the id matches ordinal(), but the id is stored
     * as a separate value.
     */
    private final int id;
    private final String desc;
    
    private ChartDataStatus(final int id, final String desc)
    {
        this.id = id;
        this.desc = desc;
    }
    
    
    /**
     * @return the id
     */
    public int getId()
    {
        return this.id;
    }
    
    public int toInt()
    {
        return this.id;
    }
    
    /**
     * @return the desc
     */
    public String getDescription()
    {
        return this.desc;
    }
    
    /**
     * @return the desc
     */
    @Override
    public String toString()
    {
        return this.desc;
    }
    
}
