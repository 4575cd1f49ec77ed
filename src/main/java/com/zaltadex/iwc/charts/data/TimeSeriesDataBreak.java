/*
 * Break point with a fixed value of 0 whose isDataBreakDataPoint returns true, marking a gap.
 */
package com.zaltadex.iwc.charts.data;

public class TimeSeriesDataBreak extends TimeSeriesDataPoint
{

    public TimeSeriesDataBreak(long time)
    {
        super(time, 0d);
    }

    @Override
    public boolean isDataBreakDataPoint()
    {
        return true;
    }
}
