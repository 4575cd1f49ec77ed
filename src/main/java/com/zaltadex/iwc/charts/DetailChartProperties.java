/*
 * Describes one detail chart. It fixes the category and series dimensions and the value type from
 * the chart type, sets detail-chart display defaults, and forwards every data-request setting
 * (time range, interval, filters, item count, real-time mode) to a DetailDataRequestImpl it owns.
 * Chart-only flags live here: all time slices, short labels, custom events and the title prefix.
 * getPropertyHash folds them into one string together with the request hash and the chart
 * attributes. The description and toString render the time range through shared date formats.
 */
package com.zaltadex.iwc.charts;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.types.DataDimensionChart;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.DetailDataRequestImpl;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Chart properties used to generate the detail charts. The data
 * request settings are delegated to a DetailDataRequestImpl.
 */
public class DetailChartProperties extends DataDimensionChartProperties implements DetailDataRequest {

    /**
     * Receives every data-request call below; created in the constructor and set whenever the
     * constructor returns normally.
     */
    private DetailDataRequestImpl dataRequest;
    private DetailChart chartType;
    /**
     * Display-only flags kept here rather than in the request; all three feed getPropertyHash.
     */
    private boolean showAllTimeslices = true;
    private boolean shortTimesliceLabels = true;
    private boolean showCustomEvents = false;
    
    /**
     * Null means no prefix, and then it adds nothing after the last separator in getPropertyHash.
     */
    private String systemGeneratedTitlePrefix = null;
    
    public DetailChartProperties(Repository repository, MonitoredDatabase database, DetailChart chartType)
    {
        // The ternaries are needed because the super call must come first, before the null check
        // below can run; a null chart type passes null dimensions up and is then rejected.
        super(repository, database,
            (chartType != null ? chartType.getCategoryDimension() : null),
            (chartType != null ? chartType.getSeriesDimension() : null));

        if (chartType != null) {
        	// The request holds the time range, filters and other data settings that the
        	// delegating methods below read and write.
        	dataRequest = new DetailDataRequestImpl(repository, database, 
        			chartType.getCategoryDimension(), chartType.getSeriesDimension(), chartType.getDataValueType());
            this.chartType = chartType;

            // Detail-chart defaults: legend shown, stacked bars, large size.
            this.chartAttributes.setShowLegend(true);
            this.chartAttributes.setDefaultChartStyle(ChartStyle.STACKED_BARS);
            this.chartAttributes.setChartSize(ChartSize.LARGE);

            // Set the value axis orientation based on the category dimension of this chart type
            if (chartType.getCategoryDimension() == DataDimension.TIMESLICE) {
                this.chartAttributes.setValueAxisOrientation(ChartOrientation.VERTICAL);
            } else {
                this.chartAttributes.setValueAxisOrientation(ChartOrientation.HORIZONTAL);
            }

            // Set default click actions for labels, markers and legend items
            this.setCategoryLabelClickAction(ChartItemClickAction.DEFAULT_ACTION);
            this.setChartMarkerClickAction(ChartItemClickAction.DEFAULT_ACTION);
            this.setLegendItemClickAction(ChartItemClickAction.DEFAULT_ACTION);
        } else {
            // Reached only after the superclass constructor has already run with null dimensions.
            throw new IllegalArgumentException("ChartType argument cannot be null");
        }
    }

    /**
     * Read from the chart type; the request was built from the same value in the constructor.
     */
    public DataValueType getDataValueType() {
    	return this.chartType.getDataValueType();
    }
	@Override
    public long getStartTime() {
        return dataRequest.getStartTime();
    }

    @Override
    public long getEndTime() {
        return dataRequest.getEndTime();
    }

    @Override
    public String getChartDescription() {
    	// Builds "<type description> for <database name> (<day of start> <start time>-<end
    	// time>)". Only the start's date is shown, so a range crossing midnight shows just the
    	// first day. Any exception while building, such as from a null database, falls back to the
    	// bare chart type description.
    	try {
    		long start = getStartTime();
    		long end = getEndTime();
	        String datePart = DateFormatFactory.getMediumDayFormat().format(new Date(start));
	        SimpleDateFormat modernFormat = DateFormatFactory.getShortTimeSliceMinuteFormat();
			String startTimePart = modernFormat.format(new Date(start));
	        String endTimePart = modernFormat.format(new Date(end));
	        StringBuilder sb = new StringBuilder(this.chartType.getDescription());
	        sb.append(" for ").append(getDatabase().getName());
	        sb.append(" (").append(datePart);
	        sb.append(" ").append(startTimePart);
	        sb.append("-").append(endTimePart);
	        sb.append(")");
	        return sb.toString();
    	} catch (Exception e) {
    		return this.chartType.getDescription();
    	}
    }

    @Override
    public DataDimensionChart getDataDimensionChartType() {
        return chartType;
    }

    /**
     * Always false for detail charts.
     */
    @Override
    public boolean valueIsAverage() {
        return false;
    }

    /**
     * Returns the same object as getDataDimensionChartType, typed as the narrower DetailChart.
     */
    public DetailChart getDetailChartType() {
        return chartType;
    }

    /**
     * Reads the category dimension held by the superclass, which the constructor took from the
     * chart type.
     */
    public boolean isTimesliceChart() {
        return (this.getCategoryDimension() == DataDimension.TIMESLICE);
    }

    /**
     * Same value as getLastDataPublishTime; both read the request.
     */
    public long getTimeOfLastDataPublish() {
        return dataRequest.getLastDataPublishTime();
    }

    /**
     * Always DETAIL, whatever the chart type.
     */
    public DataDimensionChartFamily getChartFamily() {
        return DataDimensionChartFamily.DETAIL;
    }
    
    public String getSystemGeneratedTitlePrefix() {
        return systemGeneratedTitlePrefix;
    }

    public void setSystemGeneratedTitlePrefix(String systemGeneratedTitlePrefix) {
        this.systemGeneratedTitlePrefix = systemGeneratedTitlePrefix;
    }

    @Override
    public String getPropertyHash() {
        // Joins the request hash and each display setting with "|", so a change to size, style,
        // legend, title, click actions or the three flags changes the string. A system-generated
        // title, or one for which hasText is false, contributes 0, so only a user title adds its
        // String.hashCode. The show-title flag and this number form one field, e.g. "T0".
        StringBuilder sb = new StringBuilder();

        sb.append(getRequestHash());
        // Add chart attribute properties
        sb.append("|").append(chartAttributes.getChartSize().getWidth());
        sb.append("|").append(chartAttributes.getChartSize().getHeight());
        sb.append("|").append(chartAttributes.getDefaultChartStyle().getId());
        sb.append("|").append(chartAttributes.getShowLegend());

        int nameHash = 0;
        if (!getTitleIsSystemGenerated()) {
            String name = chartAttributes.getChartTitle().getTitleText();
            nameHash = (StringUtils.hasText(name) ? name.hashCode() : 0);
        }
        sb.append("|").append(chartAttributes.getShowTitle() ? "T" : "F").append(nameHash);

        sb.append("|").append(this.getCategoryLabelClickAction().toInt());
        sb.append("|").append(this.getChartMarkerClickAction().toInt());
        sb.append("|").append(this.getLegendItemClickAction().toInt());

        sb.append("|").append(showAllTimeslices);
        sb.append("|").append(shortTimesliceLabels);
        sb.append("|").append(showCustomEvents);

        // The trailing separator is always written, so the field count is the same with or without
        // a prefix; e.g. no prefix ends the string with "|true|true|false|".
        sb.append("|");
        if (systemGeneratedTitlePrefix != null) {
            int titleHash = systemGeneratedTitlePrefix.hashCode();
            sb.append(titleHash);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // An end time of zero or less is treated as absent, and the real-time flag is printed
        // instead of an end date; a null interval prints "N/A".
        SimpleDateFormat modernFormat = DateFormatFactory.getOracleLongDateFormat();
        String startDateString = modernFormat.format(new Date(this.getStartTime()));
        String endDateString = (this.getEndTime() > 0 ? modernFormat.format(new Date(this.getEndTime())) : null);

        StringBuilder sb = new StringBuilder();
        sb.append("DetailChartProperties [repository=").append(getRepository().getName());
        sb.append(", database=").append(getDatabase().getName());
        sb.append(", category=").append(this.getCategoryDimension().getDescription());
        sb.append(", series=").append(this.getSeriesDimension().getDescription());
        sb.append(", startDate=").append(startDateString);
        if (endDateString != null) {
            sb.append(", endDate=").append(endDateString);
        } else {
            sb.append(", realTime=").append(dataRequest.isRealTimeDataRequest());
        }
        sb.append(", intervalInSeconds=");
        if (dataRequest.getInterval() != null) {
            sb.append(dataRequest.getInterval().getIntervalInSeconds());
        } else {
            sb.append("N/A");
        }
        sb.append(", filters=[");
        Map<DataDimension, List<String>> filters = dataRequest.getDimensionFilters();
        // Only dimensions whose value list is non-empty are printed, values joined by "|" and each
        // entry followed by a comma, e.g. "filters=[<desc>=a|b,]".
        if (filters.isEmpty()) {
            sb.append("none");
        } else {
            for (DataDimension f : filters.keySet()) {
                List<String> values = filters.get(f);
                if (values != null && !values.isEmpty()){
                    sb.append(f.getDescription()).append("=");
                    String delim = "";
                    for (String s : values) {
                        sb.append(delim).append(s);
                        delim = "|";
                    }
                    sb.append(",");
                }
            }
        }
        sb.append("]");
        sb.append(", maxItems=").append(dataRequest.getNumberOfItemsToDisplay());
        sb.append("]");
        return sb.toString();
    }
 
    public boolean isBlockerChart() {
        // True when any filter is registered on the blocking-session dimension, even one with a
        // null or empty value list.
        return dataRequest.getDimensionFilters().containsKey(DataDimension.BLOCKING_SESSION);
    }
    
    public boolean getShowAllTimeslices() {
        return showAllTimeslices;
    }

    public void setShowAllTimeslices(boolean showAllTimeslices) {
        this.showAllTimeslices = showAllTimeslices;
    }

    public boolean getUseShortTimesliceLabels() {
        return shortTimesliceLabels;
    }

    public void setUseShortTimesliceLabels(boolean useTimeLabels) {
        this.shortTimesliceLabels = useTimeLabels;
    }

    @Override
    public DataDimension getPrimaryDimension() {
        return dataRequest.getPrimaryDimension();
    }

    @Override
    public DataDimension getSecondaryDimension() {
        return dataRequest.getSecondaryDimension();
    }

    @Override
    public String getDatabaseId() {
        return dataRequest.getDatabaseId();
    }

    @Override
    public DatabaseType getDatabaseType() {
        return dataRequest.getDatabaseType();
    }

    @Override
    public long getLastDataPublishTime() {
        return dataRequest.getLastDataPublishTime();
    }

    @Override
    public void setShowSQLNames(boolean showSQLNames) {
        dataRequest.setShowSQLNames(showSQLNames);
    }

    @Override
    public boolean getShowSQLNames() {
        return dataRequest.getShowSQLNames();
    }

    @Override
    public DataDimensionDataSetType getDataSetType() {
        return dataRequest.getDataSetType();
    }

    @Override
    public boolean getOverrideCache() {
        // Real-time requests and requests that include unpublished data always bypass the cache;
        // otherwise the superclass decides.
        return ((this.isRealTimeDataRequest() || this.getIncludeUnpublishedData()) ? true : super.getOverrideCache());
    }

    @Override
    public TimeSliceInterval getInterval() {
        return dataRequest.getInterval();
    }
    
    @Override
    public void setStartTimeAndInterval(long startTime, TimeSliceInterval interval) {
        dataRequest.setStartTimeAndInterval(startTime, interval);
    }

    @Override
    public void setTimesliceRangeAndInterval(long endTime, long timeSliceCount, TimeSliceInterval interval) {
        dataRequest.setTimesliceRangeAndInterval(endTime, timeSliceCount, interval);
    }

    @Override
    public void setCustomTimeRange(long startTime, long endTime) {
        dataRequest.setCustomTimeRange(startTime, endTime);
    }

    @Override
    public void setRealTimeDurationInMinutes(int minutes) {
        dataRequest.setRealTimeDurationInMinutes(minutes);
    }
    
    @Override
    public int getMinutesOfRealTimeData() {
        return dataRequest.getMinutesOfRealTimeData();
    }

    @Override
    public boolean isRealTimeDataRequest() {
        return dataRequest.isRealTimeDataRequest();
    }

    @Override
    public boolean getIncludeIdleTimeSlices() {
        return dataRequest.getIncludeIdleTimeSlices();
    }

    @Override
    public void setIncludeIdleTimeSlices(boolean include) {
        dataRequest.setIncludeIdleTimeSlices(include);
    }

    @Override
    public boolean getIncludeUnpublishedData() {
        return dataRequest.getIncludeUnpublishedData();
    }
    
    @Override
    public boolean getShowAllOthers() {
    	return dataRequest.getShowAllOthers();
    }
    
    @Override
    public void setShowAllOthers(boolean showAllOthers) {
    	dataRequest.setShowAllOthers(showAllOthers);
    }
    
    @Override
    public boolean getFilterOutExcludedDataDimensionItems() {
    	return dataRequest.getFilterOutExcludedDataDimensionItems();
    }
    
    @Override
    public void setFilterOutExcludedDataDimensionItems(boolean filterOutExcludedDataDimensionItems) {
    	dataRequest.setFilterOutExcludedDataDimensionItems(filterOutExcludedDataDimensionItems);
    }

    @Override
    public void setIncludeUnpublishedData(boolean includeUnpublishedData) {
        dataRequest.setIncludeUnpublishedData(includeUnpublishedData);
    }
    
    /**
     * Filters are stored only in the request; toString and isBlockerChart read them back through
     * getDimensionFilters.
     */
    @Override
    public void addDimensionFilter(DataDimension filterDimension, List<String> filterValue) {
        dataRequest.addDimensionFilter(filterDimension, filterValue);
    }

    @Override
    public void removeDimensionFilter(DataDimension filterDimension) {
        dataRequest.removeDimensionFilter(filterDimension);
    }

    @Override
    public void clearDimensionFilters() {
        dataRequest.clearDimensionFilters();
    }

    @Override
    public Map<DataDimension, List<String>> getDimensionFilters() {
        return dataRequest.getDimensionFilters();
    }

    @Override
    public int getNumberOfItemsToDisplay() {
        return dataRequest.getNumberOfItemsToDisplay();
    }

    @Override
    public void setNumberOfItemsToDisplay(int count) {
        dataRequest.setNumberOfItemsToDisplay(count);
    }

    @Override
    public String getRequestHash() {
        // getPropertyHash begins with this value, so whatever the request puts into its hash also
        // changes the property hash.
        return dataRequest.getRequestHash();
    }

    @Override
    public void setInvertPrimaryDimensionOrder(boolean invertPrimaryDimensionOrder) {
        dataRequest.setInvertPrimaryDimensionOrder(invertPrimaryDimensionOrder);
    }

    @Override
    public boolean getInvertPrimaryDimensionOrder() {
        return dataRequest.getInvertPrimaryDimensionOrder();
    }
    
    @Override
    public long getDuration() {
    	return dataRequest.getDuration();
    }
    
    @Override
    public boolean getShowCustomEvents() {
        return showCustomEvents;
    }
    
    @Override
    public void setShowCustomEvents(boolean showEvents) {
        // Changes the flag only when the chart type supports custom events; otherwise the call is
        // ignored and the flag keeps its current value, false by default.
        if (chartType.supportsCustomEvents()) {
            this.showCustomEvents = showEvents;
        }
    }
    
    @Override
	public void setBlockingChartFilter(BlockingChartFilter blockingChartFilter) {
		dataRequest.setBlockingChartFilter(blockingChartFilter);
	}
	
    @Override
	public BlockingChartFilter getBlockingChartFilter() {
		return dataRequest.getBlockingChartFilter();
	}
}
