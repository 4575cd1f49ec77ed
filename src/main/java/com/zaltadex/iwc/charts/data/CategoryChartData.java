/*
 * Holds the data for a category chart: a grid of values by series and category, category labels
 * and ids, an optional baseline, secondary data sets with their colors, and category markers.
 * Secondary data sets and their colors are kept in two parallel lists, so the index that
 * addSecondaryData returns addresses both. Their chart indices decide how many charts are drawn.
 * addEventAnnotations matches each custom event to a category by comparing its time with the
 * numeric category ids, groups events by category, and adds one clickable marker per group.
 * Subclasses supply the trend flag and database id, and may override the tooltip and URL hooks,
 * which return empty strings here.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.markers.CategoryChartMarker;
import com.zaltadex.iwc.charts.markers.CategoryEventChartMarker;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventCollection;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.events.annotations.CustomEventAnnotationGroup;
import com.zaltadex.iwc.events.annotations.EventAnnotationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CategoryChartData extends ChartData {
    // ====================================================================================================
    // STATIC FIELD VARIABLES
    // ====================================================================================================
    private static final Logger LOGGER = LoggerFactory.getLogger(CategoryChartData.class);

    /**
     * A group with more events than this gets its tooltip built with the last flag false instead
     * of true.
     */
    private static final int MAX_EVENTS_IN_TOOLTIP = 25;

    // ====================================================================================================
    // INSTANCE FIELD VARIABLES
    // ====================================================================================================
    private int maximumNumberOfCategoryLabelLines = 1;

    private boolean hyperlinkCategoryLabels = false;

    private boolean showCategoryLabelToolTips = false;

    private String[] seriesIds;

    /**
     * Parsed as long millisecond times when placing events. For non-trend charts they are offsets
     * from the chart start; for trend charts they are absolute times. They must be ascending and
     * line up index for index with categories.
     */
    private String[] categoryIds;

    /**
     * Display labels. They also key the event groups, so two categories with the same label share
     * one group.
     */
    private String[] categories;

    /**
     * Indexed [series][category].
     */
    private Float[][] values;

    private float baseLineValue = 0f;

    private String baseLineDescription = "";

    /**
     * Parallel to secondaryDataSetColors: both lists grow together only through addSecondaryData.
     */
    private List<SecondaryChartData> secondaryData = new ArrayList<SecondaryChartData>();

    private List<ChartColor> secondaryDataSetColors = new ArrayList<ChartColor>();

    private String categoryDescription;

    /**
     * Stays null until the first marker is added; hasChartMarkers and getCategoryMarkers treat
     * null as empty.
     */
    private List<CategoryChartMarker> categoryMarkers = null;

    /**
     * Set by addEventAnnotations even when it is null or has no events.
     */
    CustomEventCollection customEvents = null;

    // ====================================================================================================
    // CONSTRUCTORS
    // ====================================================================================================
    CategoryChartData(ChartAttributes chartAttributes) {
        super(chartAttributes);
    }

    // ====================================================================================================
    // CLASS METHODS
    // ====================================================================================================
    public ChartStyle getDefaultChartStyle() {
        return ChartStyle.STACKED_BARS;
    }

    public String getCategoryDescription() {
        return categoryDescription;
    }

    public void setCategoryDescription(String categoryDescription) {
        this.categoryDescription = categoryDescription;
    }

    public String[] getSeriesIds() {
        return seriesIds;
    }

    public void setSeriesIds(String[] seriesIds) {
        this.seriesIds = seriesIds;
    }

    public String[] getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String[] categoryIds) {
        this.categoryIds = categoryIds;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public String getCategory(int categoryIndex) {
        return categories[categoryIndex];
    }

    public Float getValue(int categoryIndex, int seriesIndex) {
      // The arguments are category first, but the array is read series first.
      return values[seriesIndex][categoryIndex];
    }

    public Float[][] getValues() {
        return values;
    }

    public void setValues(Float[][] values) {
        this.values = values;
    }

    public boolean containsSecondaryDataSets() {
        return !secondaryData.isEmpty();
    }

    public int getNumberOfSecondaryDataSets() {
        return secondaryData.size();
    }

    public SecondaryChartData getSecondaryChartData(int secondaryDataSetIndex) {
        SecondaryChartData secondaryDataSet = null;

        // An out-of-range index returns null instead of throwing.
        if (secondaryDataSetIndex >= 0 && secondaryDataSetIndex < secondaryData.size()) {
            secondaryDataSet = secondaryData.get(secondaryDataSetIndex);
        }
        return secondaryDataSet;
    }

    public SecondaryChartData[] getSecondaryChartDataArray() {
        SecondaryChartData[] secondaryDataArray;
        if (containsSecondaryDataSets()) {
            secondaryDataArray = secondaryData.toArray(new SecondaryChartData[secondaryData.size()]);
        } else {
            secondaryDataArray = new SecondaryChartData[0];
        }
        return secondaryDataArray;
    }

    public int addSecondaryData(SecondaryChartData secondaryChartData, ChartColor chartColor) {
        // The index is the size before adding, so the first set gets 0. The same index reaches its
        // color in the parallel list.
        int secondaryDataIndex = secondaryData.size();
        secondaryData.add(secondaryChartData);
        secondaryDataSetColors.add(chartColor);
        return secondaryDataIndex;
    }

    public ChartColor getSecondaryDataSetChartColor(int dataSetIndex) {
        // Black is the fallback for an index with no stored color.
        ChartColor dataSetColor = ChartColor.BLACK;
        if (dataSetIndex >= 0 && dataSetIndex < secondaryDataSetColors.size()) {
            dataSetColor = secondaryDataSetColors.get(dataSetIndex);
        }
        return dataSetColor;
    }

    public int getNumberOfCharts() {
        // The primary data always counts as chart 0, so the result is at least 1. Otherwise it is
        // the highest secondary chart index plus one; for example, chart indices 0 and 2 give 3.
        int numberOfCharts = 1;
        SecondaryChartData[] secondaryDataArray = getSecondaryChartDataArray();

        for (int i = 0; i < secondaryDataArray.length; i++) {
            int chartIndex = secondaryDataArray[i].getChartIndex() + 1;
            numberOfCharts = (numberOfCharts < chartIndex) ? chartIndex : numberOfCharts;
        }
        return numberOfCharts;
    }

    public int getNumberOfDataSetsInChart(int chartIndex) {
        int numberOfDataSets = 0;
        // The primary data set lives only in chart 0, so it adds one there and nowhere else.
        if (chartIndex == 0) {
            numberOfDataSets++;
        }

        SecondaryChartData[] secondaryDataArray = getSecondaryChartDataArray();
        for (int i = 0; i < secondaryDataArray.length; i++) {
            if (secondaryDataArray[i].getChartIndex() == chartIndex) {
                numberOfDataSets++;
            }
        }
        return numberOfDataSets;
    }

    public void setBaseLine(String description, float baseLineValue) {
        this.baseLineDescription = description;
        this.baseLineValue = baseLineValue;
    }

    public boolean hasBaseLine() {
        // Only a positive value counts as a baseline. A baseline set to zero or a negative value
        // reports false, although its description is still stored.
        return baseLineValue > 0f;
    }

    public float getBaseLineValue() {
        return baseLineValue;
    }

    public String getBaseLineDescription() {
        return baseLineDescription;
    }

    public String getBaseLineToolTip() {
        return null;
    }

    public String getSecondaryDataSetMarkerTooltip(int chartIndex, int categoryIndex, int dataSetIndex) {
        return "";
    }

    public boolean getShowCategoryLabelsAsHyperlinks() {
        return hyperlinkCategoryLabels;
    }

    public void setShowCategoryLabelsAsHyperlinks(boolean hyperlinkCategoryLabels) {
        this.hyperlinkCategoryLabels = hyperlinkCategoryLabels;
    }

    public boolean getShowCategoryLabelToolTips() {
        return showCategoryLabelToolTips;
    }

    public void setShowCategoryLabelToolTips(boolean showCategoryLabelToolTips) {
        this.showCategoryLabelToolTips = showCategoryLabelToolTips;
    }

    public String getDataPointToolTip(int categoryIndex, int seriesIndex) {
        return "";
    }

    public String getDataPointURL(int categoryIndex, int seriesIndex) {
        return "";
    }

    public String getCategoryLabelToolTip(int labelIndex) {
        return "";
    }

    public String getCategoryLabelURL(int labelIndex) {
        return "";
    }

    public void setMaximumNumberOfCategoryAxisLabelLines(int maximumNumberOfCategoryLabelLines) {
        this.maximumNumberOfCategoryLabelLines = maximumNumberOfCategoryLabelLines;
    }

    public int getMaximumNumberOfCategoryAxisLabelLines() {
        return maximumNumberOfCategoryLabelLines;
    }

    /**
     * Places each event in the category it falls in, then turns each group into a marker. The
     * marker carries an HTML tooltip and a javascript: URL that passes the group's time bounds.
     * This needs categories and categoryIds to be filled and of equal length first.
     */
    public void addEventAnnotations(CustomEventCollection customEvents) {
        this.customEvents = customEvents;
        if (customEvents == null || customEvents.getEventCount() < 1) {
            return;
        }

        long startOfFirstTimeSlice = 0;
        String databaseId;
        CategoryEventChartMarker chartMarker;
        String eventTooltipHTML;
        String eventPopupURL;
        long[] eventCategoryTimeBeginAndEndTimes;

        long chartStartTime = customEvents.getStartTime();
        startOfFirstTimeSlice = customEvents.getStartOfFirstTimeSlice();
        // An earlier first time slice moves the start back. For example, a start of 10000 and a
        // slice of 9000 give 9000; a slice of 0 is ignored.
        if (startOfFirstTimeSlice > 0 && startOfFirstTimeSlice < chartStartTime) {
            chartStartTime = startOfFirstTimeSlice;
        }

        List<CustomEvent> customEventList = customEvents.getEvents();
        CustomEvent customEvent;
        String categoryDescription;
        String categoryId;

        // Loop through the list of events and group them by category.
        Map<String, CustomEventAnnotationGroup> groupedCustomEvents = new LinkedHashMap<String, CustomEventAnnotationGroup>();
        for (int i = 0; i < customEventList.size(); i++) {
            customEvent = customEventList.get(i);

            // Events before every category land in category 0, because findCategory starts from
            // index 0.
            int category = findCategory(customEvent.getEventTime(), chartStartTime, isTrendChart());
            categoryDescription = categories[category];
            categoryId = categoryIds[category];

            // Keyed by label. LinkedHashMap keeps groups in the order their first event was seen,
            // so markers are added in that order.
            CustomEventAnnotationGroup eventAnnotationGroup = groupedCustomEvents.get(categoryDescription);
            if (null == eventAnnotationGroup) {
                eventAnnotationGroup = new CustomEventAnnotationGroup(categoryDescription, categoryId, category);
                groupedCustomEvents.put(categoryDescription, eventAnnotationGroup);
            }

            eventAnnotationGroup.addEvent(customEvent);
        }

        // Loop through the grouped events and add them to the graph as descriptive markers
        databaseId = getDatabaseId();
        for (CustomEventAnnotationGroup group : groupedCustomEvents.values()) {
            // A null database id skips every group, so no markers are added at all.
            if (group.getEventCount() == 0 || databaseId == null) {
                continue;
            }

            chartMarker = new CategoryEventChartMarker(group.getCategory());
            if (group.getEventCount() > MAX_EVENTS_IN_TOOLTIP) {
                eventTooltipHTML = EventAnnotationUtils.buildEventAnnotationTooltipHTML(group,
                    EventRequestType.CUSTOM, false);
            } else {
                eventTooltipHTML = EventAnnotationUtils.buildEventAnnotationTooltipHTML(group,
                    EventRequestType.CUSTOM, true);
            }

            // The bounds come from the group's first event time. The last category ends at the
            // collection's end time.
            eventCategoryTimeBeginAndEndTimes = findCategoryBeginAndEnd(
                group.getFirstEventTime(), chartStartTime, customEvents.getEndTime(), isTrendChart());
            // Only the category label sits inside quotes, so it is the only value escaped. The
            // database id and the two times are inserted bare.
            eventPopupURL = "javascript:buildEventAnnotationDialog(" + databaseId + ","
                + eventCategoryTimeBeginAndEndTimes[0] + "," + eventCategoryTimeBeginAndEndTimes[1]
                + ",'" + EventRequestType.CUSTOM + "','" + escapeJavaScriptString(group.getCategory()) + "')";

            chartMarker.setTooltipText(eventTooltipHTML);
            chartMarker.setUrl(eventPopupURL);
            chartMarker.setShowMarkerIcon(true);

            addCategoryMarker(chartMarker);
        }
    }

    // Escapes backslashes and single quotes so the value stays inside a single-quoted JavaScript string.
    private static String escapeJavaScriptString(String value) {
        // Null is passed through; concatenating it writes the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Decides whether category ids are absolute times (true) or offsets added to the chart start
     * (false).
     */
    protected abstract boolean isTrendChart();

    /**
     * A null return makes addEventAnnotations add no markers.
     */
    public abstract String getDatabaseId();

    public CustomEventCollection getCustomEventCollection() {
        return customEvents;
    }

    // ====================================================================================================
    // Markers Methods
    // ====================================================================================================
    public boolean hasChartMarkers() {
        return categoryMarkers != null && !categoryMarkers.isEmpty();
    }

    public void addCategoryMarker(CategoryChartMarker categoryMarker) {
        if (categoryMarkers == null) {
            categoryMarkers = new ArrayList<CategoryChartMarker>();
        }
        categoryMarkers.add(categoryMarker);
    }

    public List<CategoryChartMarker> getCategoryMarkers() {
        if (categoryMarkers != null) {
            // The view is read-only but not a copy, so markers added later show through it.
            return Collections.unmodifiableList(categoryMarkers);
        }
        return Collections.emptyList();
    }

    /**
     * Scans the ids in order and keeps the last index whose time is not after the event, stopping
     * at the first later one. Example for a non-trend chart: ids 0, 3600000 and 7200000 with a
     * start of 1000000 give times 1000000, 4600000 and 8200000. An event at 4700000 lands in index
     * 1. A non-numeric id throws NumberFormatException.
     */
    private int findCategory(long markerTime, long chartStartTime, boolean isTrendChart) {
        int returnCategory = 0;
        long categoryTime;
        for (int i = 0; i < categoryIds.length; i++) {
            categoryTime = Long.parseLong(categoryIds[i]);
            if (!isTrendChart) {
                categoryTime += chartStartTime;
            }
            if (categoryTime > markerTime) {
                break;
            } else {
                returnCategory = i;
            }
        }
        LOGGER.debug("The annotation event {}ms belongs in category [{}] for chart beginning at {}ms.",
            markerTime, returnCategory, chartStartTime);

        return returnCategory;
    }

    /**
     * Uses the same scan as findCategory. The begin is the last category time not after the event,
     * or the chart start if there is none. The end is the next category time, or the chart end
     * when the event is in the last category. With the ids from findCategory's example, an event
     * at 4700000 gives [4600000, 8200000], and an event at 9000000 gives [8200000, chartEndTime].
     */
    private long[] findCategoryBeginAndEnd(long markerTime, long chartStartTime, long chartEndTime,
            boolean isTrendChart) {
        long categoryBegin = chartStartTime;
        long categoryEnd = 0;
        long categoryTime;
        for (int i = 0; i < categoryIds.length; i++) {
            categoryTime = Long.parseLong(categoryIds[i]);
            if (!isTrendChart) {
                categoryTime += chartStartTime;
            }
            if (categoryTime > markerTime) {
                categoryEnd = categoryTime;
                break;
            }
            categoryBegin = categoryTime;
        }
        // Zero marks that no later category was found.
        if (categoryEnd == 0) {
            categoryEnd = chartEndTime;
        }
        LOGGER.debug("The annotation event {}ms belongs in category which begins at {}ms and ends at {}ms for chart beginning at {}ms.",
            markerTime, categoryBegin, categoryEnd, chartStartTime);

        return new long[] {categoryBegin, categoryEnd };
    }

}
