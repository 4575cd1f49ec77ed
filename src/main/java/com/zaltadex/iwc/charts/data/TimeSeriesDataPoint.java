package com.zaltadex.iwc.charts.data;

/**
 * One value of a time series at a point in time (epoch milliseconds).
 */
public class TimeSeriesDataPoint
{
    private final long time;
    private final double value;

    public TimeSeriesDataPoint(long time, double value)
    {
        this.time = time;
        this.value = value;
    }

    public long getTime()
    {
        return time;
    }

    public double getValue()
    {
        return value;
    }

    /**
     * A data break marks a gap in the series rather than a value.
     */
    public boolean isDataBreakDataPoint()
    {
        // Always false for this class; only an overriding subclass can mark a gap in the series.
        return false;
    }

    @Override
    public String toString()
    {
        return "TimeSeriesDataPoint [time=" + time + ", value=" + value + "]";
    }
}
