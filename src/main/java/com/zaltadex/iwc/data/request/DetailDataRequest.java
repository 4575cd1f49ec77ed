/*
 * Extends the base request contract for detail charts with a time window, an interval, a real-time
 * duration, display limits and per-dimension filter lists. Callers pick the window through one of
 * the time setters. In DetailDataRequestImpl these setters also derive the end time and decide
 * whether the request counts as real-time.
 */
package com.zaltadex.iwc.data.request;

import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.util.List;
import java.util.Map;

public interface DetailDataRequest extends DataDimensionDataRequest {

    @Override
    DataDimensionDataSetType getDataSetType();

    /**
     * Returns the interval for history and detail chart types
     */
    TimeSliceInterval getInterval();

    /**
     * Returns the request start time for history and detail chart types
     */
    @Override
    long getStartTime();

    /**
     * Returns the request end time for history and detail chart types
     */
    @Override
    long getEndTime();

    /**
     * In DetailDataRequestImpl the end time is derived from the start time. It is one day after
     * the start for TIMESLICE requests, and start plus one interval otherwise.
     */
    void setStartTimeAndInterval(long startTime, TimeSliceInterval interval);

    void setTimesliceRangeAndInterval(long startTime, long endTime, TimeSliceInterval interval);

    /**
     * DetailDataRequestImpl rejects both this setter and setRealTimeDurationInMinutes for
     * TIMESLICE primary dimensions. This setter also clears the interval.
     */
    void setCustomTimeRange(long startTime, long endTime);

    void setRealTimeDurationInMinutes(int minutes);

    int getMinutesOfRealTimeData();

    boolean isRealTimeDataRequest();

    boolean getIncludeIdleTimeSlices();

    void setIncludeIdleTimeSlices(boolean includeIdleTimeSlices);

    boolean getIncludeUnpublishedData();

    void setIncludeUnpublishedData(boolean includeUnpublishedData);

    boolean getShowAllOthers();

    void setShowAllOthers(boolean showAllOthers);

    boolean getFilterOutExcludedDataDimensionItems();

    void setFilterOutExcludedDataDimensionItems(boolean showExcludedDataDimensionItems);

    @Override
    boolean getOverrideCache();

    /**
     * A later call for the same dimension replaces the earlier filter values.
     */
    void addDimensionFilter(DataDimension dimension, List<String> filterValues);

    void removeDimensionFilter(DataDimension dimension);

    void clearDimensionFilters();

    Map<DataDimension, List<String>> getDimensionFilters();

    int getNumberOfItemsToDisplay();

    void setNumberOfItemsToDisplay(int numberOfItemsToDisplay);

    @Override
    String getRequestHash();

    void setInvertPrimaryDimensionOrder(boolean invertPrimaryDimensionOrder);

    boolean getInvertPrimaryDimensionOrder();

    long getDuration();

    void setBlockingChartFilter(BlockingChartFilter blockingFilter);

    BlockingChartFilter getBlockingChartFilter();

}
