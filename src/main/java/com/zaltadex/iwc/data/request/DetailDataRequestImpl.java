/*
 * Holds the settings of a detail chart data request over a primary and a secondary dimension, and
 * turns them into a cache key. The constructor validates the dimension pair, records when the
 * database's last published time slice ended, and takes the default item count from the database.
 * The time setters then fix startTime, endTime and interval; an endTime of zero or below marks a
 * real-time request. When the unpublished-data flag is on, each time setter re-runs its setter,
 * which drops the flag once published data covers the new end time. getOverrideCache and
 * getRequestHash both read this combined state.
 */
package com.zaltadex.iwc.data.request;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.types.ChartCategory;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.repository.Repository;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class DetailDataRequestImpl extends AbstractDataDimensionDataRequest implements DetailDataRequest {

    /**
     * Start and end times are epoch milliseconds. endTime stays 0, so the request counts as
     * real-time, until a time setter runs. The real-time setter sets it to -1.
     */
    private long startTime;
    private long endTime;
    private TimeSliceInterval interval;
    /**
     * The constructor always replaces this 50 with a maximum taken from the database.
     */
    private int itemsToDisplay = 50;
    private boolean includeUnpublishedData = false;
    private int minutesOfRealTimeData = 0;
    private boolean invertPrimaryDimensionOrder = false;
    private boolean includeIdleTimeslices = true;
    private boolean showAllOthers = false;
    private boolean filterOutExcludedDataDimensionItems = false;
    private BlockingChartFilter blockingFilter = BlockingChartFilter.NONE;

    /**
     * An EnumMap iterates in enum declaration order, so the filter part of the request hash does
     * not depend on the order in which filters were added.
     */
    private Map<DataDimension, List<String>> dimensionFilters = new EnumMap<>(DataDimension.class);

    public DetailDataRequestImpl(Repository repo, MonitoredDatabase db,
            DataDimension primaryDimension, DataDimension secondaryDimension, DataValueType dataValueType) {

        super(repo, db, primaryDimension, secondaryDimension, dataValueType);

        // db must be non-null, because it is dereferenced right after validation.
        validateDimensions(primaryDimension, secondaryDimension);

        TimeSlice tmpTimeSlice = db.getLastPublishedTimeSlice();
        if (tmpTimeSlice != null) {
            setLastDataPublishTime(tmpTimeSlice.getEndTime());
        }

        // TIMESLICE requests use the time-series item limit and invert the primary order by
        // default.
        if (primaryDimension == DataDimension.TIMESLICE) {
            itemsToDisplay = db.getMaximumItemsForTimeSeriesChart();
            invertPrimaryDimensionOrder = true;
        }
        else {
            itemsToDisplay = db.getMaximumItemsForDimensionChart();
        }
    }

    private void validateDimensions(DataDimension primaryDimension, DataDimension secondaryDimension) {

        if (primaryDimension == null || secondaryDimension == null) {
            throw new IllegalArgumentException("Primary and secondary dimensions are requied for detail data requests");
        }

        boolean validCombination;
        // With TIMESLICE as primary, the secondary must be non-virtual, except that BLOCKING_SQL
        // is accepted even if virtual.
        if (primaryDimension == DataDimension.TIMESLICE) {
            validCombination = !secondaryDimension.isVirtualDimension()
                    || secondaryDimension == DataDimension.BLOCKING_SQL;
        } else {
            // With any other primary, both dimensions must be non-virtual and the secondary must
            // be exactly WAIT. Any other secondary fails.
            validCombination = !primaryDimension.isVirtualDimension() && !secondaryDimension.isVirtualDimension();
            if (validCombination) {
                validCombination = secondaryDimension == DataDimension.WAIT;
            }
        }

        if (!validCombination) {
            throw new IllegalArgumentException("Detail data requests are not supported "
                    + "for the specified dimensions [primary=" + primaryDimension.getDescription()
                    + ", secondary=" + secondaryDimension.getDescription() + "]");
        }
    }

    @Override
    public DataDimensionDataSetType getDataSetType() {
        return DataDimensionDataSetType.DETAIL;
    }

    @Override
    public TimeSliceInterval getInterval() {
        return interval;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public void setStartTimeAndInterval(long startTime, TimeSliceInterval interval) {

        this.interval = interval;
        this.startTime = startTime;

        // The else branch dereferences interval, so it must be non-null. For example, start
        // 1,000,000 with a 60,000 ms interval gives an end of 1,060,000.
        if (getPrimaryDimension() == DataDimension.TIMESLICE) {
            this.endTime = DateTimeUtils.addDays(startTime, 1);
        } else {
            this.endTime = startTime + interval.getIntervalInMillis();
        }
        // Passing true again makes the setter re-check against the new endTime. This can only turn
        // the flag off, never on.
        if (getIncludeUnpublishedData()) {
            this.setIncludeUnpublishedData(true);
        }
    }

    @Override
    public void setTimesliceRangeAndInterval(long startTime, long endTime, TimeSliceInterval interval) {

        if (getPrimaryDimension() != DataDimension.TIMESLICE) {
            throw new UnsupportedOperationException("Only supported for timeslice data requests");
        }

        // Equal start and end times are rejected too.
        if (endTime <= startTime) {
            throw new IllegalArgumentException("Start time must be less than end time");
        }

        this.interval = interval;
        this.startTime = startTime;
        this.endTime = endTime;
        if (getIncludeUnpublishedData()) {
            this.setIncludeUnpublishedData(true);
        }
    }

    @Override
    public void setCustomTimeRange(long startTime, long endTime) {

        if (getPrimaryDimension() == DataDimension.TIMESLICE) {
            throw new UnsupportedOperationException("Custom time range is not allowed for timeslice data requests");
        }

        this.startTime = startTime;
        this.endTime = endTime;
        // A null interval leaves the interval segment of the request hash empty. No ordering check
        // is made here, since an end of -1 is how real-time requests are stored.
        this.interval = null;
        if (getIncludeUnpublishedData()) {
            this.setIncludeUnpublishedData(true);
        }
    }

    @Override
    public void setRealTimeDurationInMinutes(int minutesOfRealTimeData) {
        if (getPrimaryDimension() == DataDimension.TIMESLICE) {
            throw new UnsupportedOperationException("Real time duration is not allowed for timeslice data requests");
        }
        this.minutesOfRealTimeData = minutesOfRealTimeData;
        // The 60L makes the product a long, so large minute counts do not overflow an int. For
        // example, 15 minutes gives a start 900,000 ms before now and an end of -1.
        this.setCustomTimeRange(System.currentTimeMillis() - (minutesOfRealTimeData * 60L * 1000), -1);
    }

    @Override
    public int getMinutesOfRealTimeData() {
        return this.minutesOfRealTimeData;
    }

    @Override
    public boolean isRealTimeDataRequest() {
        return endTime <= 0;
    }

    @Override
    public boolean getIncludeIdleTimeSlices() {
        return includeIdleTimeslices;
    }

    @Override
    public void setIncludeIdleTimeSlices(boolean includeIdleTimeslices) {
        this.includeIdleTimeslices = includeIdleTimeslices;
    }

    @Override
    public boolean getIncludeUnpublishedData() {
        return includeUnpublishedData;
    }

    @Override
    public void setIncludeUnpublishedData(boolean includeUnpublishedData) {

        // The check runs only when enabling the flag for a fixed end time. For example, with
        // endTime 5000 and a last published slice ending at 6000, the flag is stored as false.
        // Real-time requests keep true.
        if (includeUnpublishedData && this.getEndTime() > 0) {

            TimeSlice tmpTimeSlice = this.getDatabase().getLastPublishedTimeSlice();
            if (tmpTimeSlice != null && tmpTimeSlice.getEndTime() >= this.getEndTime()) {

                // All of the historical data has been published -
                // set the flag to include unpublished data to false
                this.includeUnpublishedData = false;
                return;
            }
        }
        this.includeUnpublishedData = includeUnpublishedData;

    }

    @Override
    public boolean getShowAllOthers() {
        return showAllOthers;
    }

    @Override
    public void setShowAllOthers(boolean showAllOthers) {
        this.showAllOthers = showAllOthers;
    }

    @Override
    public boolean getFilterOutExcludedDataDimensionItems() {
        return filterOutExcludedDataDimensionItems;
    }

    @Override
    public void setFilterOutExcludedDataDimensionItems(boolean filterOutExcludedDataDimensionItems) {
        this.filterOutExcludedDataDimensionItems = filterOutExcludedDataDimensionItems;
    }

    @Override
    public boolean getOverrideCache() {
        // Real-time requests and requests that include unpublished data always bypass the cache.
        // Otherwise the base rule applies: the explicit flag or IO_PERFORMANCE.
        if (this.isRealTimeDataRequest() || this.getIncludeUnpublishedData()) {
            return true;
        }

        return super.getOverrideCache();
    }

    @Override
    public void addDimensionFilter(DataDimension dimension, List<String> filterValues) {
        // Null or empty lists are stored but skipped when building the request hash.
        dimensionFilters.put(dimension, filterValues);
    }

    @Override
    public void removeDimensionFilter(DataDimension dimension) {
        dimensionFilters.remove(dimension);
    }

    @Override
    public void clearDimensionFilters() {
        dimensionFilters.clear();
    }

    @Override
    public Map<DataDimension, List<String>> getDimensionFilters() {
        // Returns the live map, so changes a caller makes to it change later request hashes.
        return dimensionFilters;
    }

    @Override
    public int getNumberOfItemsToDisplay() {
        return itemsToDisplay;
    }

    @Override
    public void setNumberOfItemsToDisplay(int numberOfItemsToDisplay) {
        this.itemsToDisplay = numberOfItemsToDisplay;
    }

    @Override
    public String getRequestHash() {
        // Builds a pipe-separated key in a fixed field order, and reordering the appends changes
        // every key. invertPrimaryDimensionOrder and minutesOfRealTimeData are not part of it.
        StringBuilder hashString = new StringBuilder();

        hashString.append(ChartCategory.DATA_DIMENSION.getId()).append(ID_DELIMITER);
        // The chart type code is looked up from the primary and secondary dimension pair.
        hashString.append(DetailChart.getType(getPrimaryDimension(), getSecondaryDimension()).toInt()).append(ID_DELIMITER);

        hashString.append(getDatabaseId()).append(ID_DELIMITER);
        hashString.append(getStartTime()).append(ID_DELIMITER);
        hashString.append(getEndTime()).append(ID_DELIMITER);
        hashString.append(getDataSetType().toInt()).append(ID_DELIMITER);
        if (getInterval() != null) {
            hashString.append(getInterval().getIntervalInSeconds());
        }
        // The delimiter is appended even without an interval, which keeps later fields at fixed
        // positions.
        hashString.append(ID_DELIMITER);

        hashString.append(getIncludeUnpublishedData()).append(ID_DELIMITER);
        hashString.append(getIncludeIdleTimeSlices()).append(ID_DELIMITER);
        hashString.append(getShowAllOthers()).append(ID_DELIMITER);
        hashString.append(getFilterOutExcludedDataDimensionItems()).append(ID_DELIMITER);

        for (Map.Entry<DataDimension, List<String>> dimensionFilter : getDimensionFilters().entrySet()) {

            DataDimension dimension = dimensionFilter.getKey();
            List<String> filterValues = dimensionFilter.getValue();

            if (filterValues == null || filterValues.isEmpty()) {
                continue;
            }

            // A dimension whose toInt is 3, with values a and b, appends "3~a~b|".
            hashString.append(dimension.toInt()).append(FILTER_DELIMITER);
            String sep = "";
            for (String filterValue : filterValues) {
                hashString.append(sep).append(filterValue);
                sep = FILTER_DELIMITER;
            }
            hashString.append(ID_DELIMITER);
        }

        hashString.append(getNumberOfItemsToDisplay()).append(ID_DELIMITER);
        hashString.append(getShowSQLNames());
        hashString.append(ID_DELIMITER).append(blockingFilter.getId());

        return hashString.toString();
    }

    @Override
    public void setInvertPrimaryDimensionOrder(boolean invertPrimaryDimensionOrder) {
        this.invertPrimaryDimensionOrder = invertPrimaryDimensionOrder;
    }

    @Override
    public boolean getInvertPrimaryDimensionOrder() {
        return invertPrimaryDimensionOrder;
    }

    @Override
    public long getDuration() {
        // For real-time requests the duration runs from the start time up to now.
        if (this.isRealTimeDataRequest()) {
            return System.currentTimeMillis() - getStartTime();
        }
        return getEndTime() - getStartTime();
    }

    @Override
    public void setBlockingChartFilter(BlockingChartFilter blockingFilter) {
        this.blockingFilter = blockingFilter;
    }

    @Override
    public BlockingChartFilter getBlockingChartFilter() {
        return blockingFilter;
    }
}
