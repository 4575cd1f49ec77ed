/*
 * Holds the data and display state of a category chart split by two data dimensions, and turns
 * each category, series and data point into click links and tooltip argument strings for the
 * page's JavaScript. The constructor reads the chart properties once and takes a trend path or a
 * detail path. The trend path fills granularity and fixed-parameter fields; the detail path fills
 * the time slice interval. It also picks the wait-time label from the value type and blocking
 * filter. Callers then supply categories, series, totals, formatted values, percentages and
 * per-point details through the setters, and the URL and tooltip methods index those arrays as
 * [series][category]. Drilldown links share helpers that encode dimension id, value and displayed
 * name with fixed separators. Database ids come from one helper that prefers a comma-joined
 * multi-database list.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.anomaly.AnomalyAlarmLevel;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartUtils;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataPointDetail;
import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.units.TimeUnit;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.NumberUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.collections.bag.HashBag;
import org.apache.cxf.jaxrs.utils.HttpUtils;

public class DataDimensionChartData extends CategoryChartData {
    /**
     * Maximum length passed to FileUtils.getShortenedFile when FILE dimension names are shortened
     * for axis labels and legend entries; the full path is kept separately for tooltips.
     */
    private static final int FILE_NAME_LENGTH = 30;
    /**
     * Separates the fields of one drilldown parameter string: dimension id, value and displayed
     * name, plus the extra date fields that hourly trend categories add.
     */
    private static final String DRILLDOWN_FIELD_SEP = "!99";
    /**
     * Joins a category parameter string and a series parameter string when a data point drills
     * down by both category and series.
     */
    private static final String DRILLDOWN_PATH_SEP = ";99";
    /**
     * Prepended to tooltips whose SQL id parses to a number at or below -10.
     */
    private static final String HIDDEN_SQL_TOOLTIP_NOTE = "This is not a reportable SQL statement and is not displayed<br>on instance-wide charts.";
    /**
     * Used in place of the hidden-SQL note when a blocking chart's id matches the idle-blocker
     * hash (see isBlockingChartAndIdleHash).
     */
    private static final String IDLE_BLOCKER_TOOLTIP_NOTE = "This Idle Blockers bar represents 1 or more sessions that are<br>not running a SQL statement (i.e. they are idle), but hold locks<br>that block other sessions.";
    /**
     * The three drill hints are chosen in getWaitTimeDataPointToolTip by whether the marker
     * action, the category label action or both are drilldown actions.
     */
    private static final String TOOLTIP_CLICK_INSTRUCTION_BAR_AXIS = "Click the bar or axis label to drill";
    private static final String TOOLTIP_CLICK_INSTRUCTION_BAR = "Click the bar to drill";
    private static final String TOOLTIP_CLICK_INSTRUCTION_AXIS = "Click the axis label to drill";
    private static final String TOOLTIP_QUERY_ANALYIS_PAGE = "Click to see analysis of this SQL statement";
    /**
     * Read once, when the class loads, from the boolean system property. In classic mode SQL
     * tooltips promise a properties dialog or a data view; otherwise both point to the query
     * analysis page, matching getShowSQLPropsOrQpaCall and getDrillToCategoryCall.
     */
    private static final String TOOLTIP_CLICK_INSTRUCTION_NAME_SQL = Boolean.getBoolean("com.zaltadex.dpa.classic") ? "Click to set properties for this SQL Statement" : TOOLTIP_QUERY_ANALYIS_PAGE;
    private static final String TOOLTIP_CLICK_INSTRUCTION_VIEW_SQLDATA = Boolean.getBoolean("com.zaltadex.dpa.classic") ? "Click to view data for this SQL Statement" : TOOLTIP_QUERY_ANALYIS_PAGE;

    private DataValueType dataValueType;
    private DataDimension categoryDimension;
    private DataDimension seriesDimension;
    private DataDimension fixedParameterDimension;
    /**
     * Id and name of the fixed dimension value on trend charts; set only when the trend properties
     * carry a fixed dimension, and used in wait-time tooltips when that dimension is SQL.
     */
    private String fixedParameterId;
    private String fixedParameterName;

    private MonitoredDatabase database;
    /**
     * Stays "0" when the properties carry no database.
     */
    private String databaseId = "0";
    /**
     * Comma-joined ids of several databases. It is non-null only for a trend chart that has no
     * single database, whose chart type supports multiple databases and which lists at least one
     * id. While set, it replaces databaseId in JavaScript calls and makes getDatabaseId return
     * null.
     */
    private String databaseIds;

    // for displaying details
    private long lastPublishedTimeSliceStart;
    /**
     * Category label used in tooltips: the trend granularity's description, or, on detail charts,
     * a fixed text or the dimension's description.
     */
    private String categoryDescription;
    /**
     * Row label for the point value in wait-time tooltips; the constructor changes it for averaged
     * values and again for blocking filters.
     */
    private String toolTipWaitTimeLabel = "Wait Time";
    /**
     * Controls the total row in wait-time tooltips; averaged values turn it off.
     */
    private boolean showTotalWaitTimeToolTip = true;
    /**
     * True only for the one-SQL average trend chart; its tooltips show per-wait and all-wait
     * averages plus executions taken from the point details.
     */
    private boolean isAverageWaitForSqlChart;
    private BlockingChartFilter bcFilter;
    private DataDimensionChartFamily chartFamily;
    private TrendDataGranularity trendGranularity;
    private ChartItemClickAction categoryLabelClickAction = ChartItemClickAction.NO_ACTION;
    private ChartItemClickAction chartMarkerClickAction = ChartItemClickAction.NO_ACTION;
    private ChartItemClickAction legendItemClickAction = ChartItemClickAction.NO_ACTION;
    /**
     * Per-index flags telling whether a SQL category or series name arrived with the SQLID~
     * prefix; allocated only when that dimension is SQL, so they stay null otherwise.
     */
    private boolean[] categoryNameIsSqlId;
    private boolean[] seriesNameIsSqlId;
    /**
     * Full names kept for tooltips when the series dimension is FILE, parallel to the shortened
     * series names.
     */
    private String[] toolTipSeries;
    private float[] categoryTotals;
    private float[] seriesTotals;
    /**
     * Formatted values and percentages are indexed [series][category], like dataPointDetails;
     * formatted category totals are indexed by category only.
     */
    private String[][] formattedValues;
    private String[] formattedCategoryTotals;
    private String[][] formattedCategoryPercentages;
    private String[][] formattedSeriesPercentages;
    /**
     * Tooltip text per category: full file paths for FILE categories, otherwise the same array as
     * shortCategories unless a caller sets it.
     */
    private String[] toolTipCategories;
    private String[] shortCategories;
    private DataPointDetails[][] dataPointDetails;
    /**
     * Unit the chart values are expressed in; getBaseLineToolTip multiplies the baseline by its
     * length in seconds.
     */
    private TimeUnit scaleUnit = TimeUnit.SECONDS;

    // for drilling into details
    private long startTime;
    private long endTime;
    private TimeSliceInterval timeSliceInterval;
    /**
     * Start of the time slice containing startTime; TIMESLICE category ids are millisecond offsets
     * from it.
     */
    private long startOfFirstTimeSlice;
    /**
     * Same system property as the classic-mode tooltip texts, read per instance; it decides
     * between the SQL properties dialog and the query analysis page.
     */
    private final boolean isClassic = Boolean.getBoolean("com.zaltadex.dpa.classic");

    /**
     * Later rendering depends on which branch runs here. Properties must be TrendChartProperties
     * when the family is TREND and DetailChartProperties otherwise, or the casts throw
     * ClassCastException.
     */
    public DataDimensionChartData(DataDimensionChartProperties props) {
        super(props.getChartAttributes());

        dataValueType = props.getDataValueType();
        categoryDimension = props.getCategoryDimension();
        seriesDimension = props.getSeriesDimension();
        chartFamily = props.getChartFamily();

        // With a single database, its id is used for all calls, and the last published slice start
        // is recorded for the timeslice drill; without one, that start stays 0.
        if (props.getDatabase() != null) {
            this.database = props.getDatabase();
            this.databaseId = props.getDatabase().getId().toString();

            TimeSlice lastPublishedTimeSlice = database.getLastPublishedTimeSlice();
            if (lastPublishedTimeSlice != null) {
                lastPublishedTimeSliceStart = lastPublishedTimeSlice.getStartTime();
            }
        } else if (chartFamily == DataDimensionChartFamily.TREND) {
            TrendChartProperties trendProps = (TrendChartProperties) props;
            if (trendProps.getTrendChartType().supportsMultipleDatabases()) {
                String[] databaseIds = trendProps.getDatabaseIds();
                if (databaseIds.length > 0) {
                    this.databaseIds = ArrayUtils.delimit(databaseIds, ",");
                }
            }
        }

        // Trend charts take the fixed parameter, the average flag and the granularity; detail
        // charts take the time slice interval. trendGranularity therefore stays null on detail
        // charts, and timeSliceInterval stays null on trend charts.
        if (this.chartFamily == DataDimensionChartFamily.TREND) {
            TrendChartProperties trendProps = (TrendChartProperties) props;
            this.fixedParameterDimension = trendProps.getFixedDimension();
            if (this.fixedParameterDimension != null) {
                this.fixedParameterId = trendProps.getFixedParameterId();
                this.fixedParameterName = trendProps.getFixedParameterName();
            }
            isAverageWaitForSqlChart = trendProps.getTrendChartType() == TrendChart.ONE_SQL_AVERAGE;
            trendGranularity = trendProps.getGranularity();
            categoryDescription = trendGranularity.getDescription();
        } else {
            timeSliceInterval = ((DetailChartProperties) props).getInterval();
            if (categoryDimension == DataDimension.SQL) {
                categoryDescription = "SQL";
            } else if (categoryDimension == DataDimension.TIMESLICE) {
                categoryDescription = "Time Period";
            } else {
                categoryDescription = categoryDimension.getDescription();
            }
        }

        // Averaged values relabel the tooltip and hide the total row; the blocking-filter checks
        // below may replace the label again but never bring the total row back.
        if (props.valueIsAverage()) {
            toolTipWaitTimeLabel = "Average Wait Time";
            showTotalWaitTimeToolTip = false;
        }

        bcFilter = props.getBlockingChartFilter();
        // At most one relabel applies: BLOCKEE first, then the BLOCKER variants, then the
        // ROOT_BLOCKER variants; any other filter keeps the earlier label.
        if (this.waitingChart()) {
            toolTipWaitTimeLabel = "Waiting Time";
        } else if (this.blockingChart()) {
            toolTipWaitTimeLabel = "Blocking Time";
        } else if (this.rootBlockerChart()) {
            toolTipWaitTimeLabel = "Wait Time Impact on All Blocked Sessions";
        }

        this.startTime = props.getStartTime();
        this.endTime = props.getEndTime();

        // Only TIMESLICE categories need the first slice start, since their ids are offsets from
        // it; this reads timeSliceInterval, which only the detail branch sets.
        if (this.categoryDimension == DataDimension.TIMESLICE) {
            this.startOfFirstTimeSlice = timeSliceInterval.getTimeSliceStart(startTime);
        }
    }

    /**
     * Zero unless the category dimension is TIMESLICE.
     */
    public long getStartOfFirstTimeSlice() {
        return startOfFirstTimeSlice;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public TimeSliceInterval getTimeSliceInterval() {
        return timeSliceInterval;
    }

    public DataValueType getDataValueType() {
        return dataValueType;
    }

    public DataDimension getCategoryDimension() {
        return this.categoryDimension;
    }

    public DataDimension getSeriesDimension() {
        return this.seriesDimension;
    }

    public void setScaleUnit(TimeUnit scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public TimeUnit getScaleUnit() {
        return this.scaleUnit;
    }

    /**
     * Indexed [series][category]; entries may be null, and the tooltip builders then skip the
     * detail rows.
     */
    public DataPointDetails[][] getDataPointDetails() {
        return dataPointDetails;
    }

    public void setDataPointDetails(DataPointDetails[][] dataPointDetails) {
        this.dataPointDetails = dataPointDetails;
    }

    public void setCategoryLabelClickAction(ChartItemClickAction categoryLabelClickAction) {
        this.categoryLabelClickAction = categoryLabelClickAction;
    }

    public void setChartMarkerClickAction(ChartItemClickAction chartMarkerClickAction) {
        this.chartMarkerClickAction = chartMarkerClickAction;
    }

    public void setLegendItemClickAction(ChartItemClickAction legendItemClickAction) {
        this.legendItemClickAction = legendItemClickAction;
    }

    @Override
    public void setCategories(String[] categories) {
        String[] shortCategories = categories;
        // Only SQL and FILE categories are rewritten; any other dimension passes the array through
        // unchanged.
        if (categoryDimension == DataDimension.SQL || categoryDimension == DataDimension.FILE) {
            HashBag allExistingCats = null;
            if (categoryDimension == DataDimension.SQL) {
                categoryNameIsSqlId = new boolean[categories.length];
            } else if (categoryDimension == DataDimension.FILE) {
                toolTipCategories = new String[categories.length];
                allExistingCats = new HashBag();

            }
            shortCategories = new String[categories.length];
            for (int ii = 0; ii < categories.length; ++ii) {
                // A leading SQLID~ (6 characters) is dropped and flagged, so "SQLID~abc" shows as
                // "abc" with categoryNameIsSqlId true. SQL names without the prefix stay as given.
                if (categoryDimension == DataDimension.SQL && categories[ii].startsWith("SQLID~")) {
                    shortCategories[ii] = categories[ii].substring(6);
                    categoryNameIsSqlId[ii] = true;
                } else if (categoryDimension == DataDimension.FILE) {
                    toolTipCategories[ii] = categories[ii];
                    String shortened = FileUtils.getShortenedFile(categories[ii], FILE_NAME_LENGTH);
                    // HashBag.add returns false when the shortened name is already present, and
                    // getCount then includes this copy. The first occurrence keeps the plain name,
                    // the second becomes "name (2)" and the third "name (3)".
                    if (allExistingCats != null && !allExistingCats.add(shortened)) {
                        shortened += " (" + allExistingCats.getCount(shortened) + ")";
                    }
                    shortCategories[ii] = shortened;
                } else {
                    shortCategories[ii] = categories[ii];
                }
            }
        }
        super.setCategories(shortCategories);
        // Kept here as well as in the base class because drilldown strings take the displayed name
        // from shortCategories.
        this.shortCategories = shortCategories;
        // Keeps tooltip names already set by a FILE pass or by setToolTipCategories; otherwise
        // tooltips show the same text as the axis.
        if (toolTipCategories == null) {
            toolTipCategories = shortCategories;
        }
    }

    public String[] getShortCategories() {
        return shortCategories;
    }

    public void setShortCategories(String[] shortCategories) {
        this.shortCategories = shortCategories;
    }

    public void setToolTipCategories(String[] toolTipCategories) {
        this.toolTipCategories = toolTipCategories;
    }

    public void setSeries(String[] series) {
        HashBag allExistingSeries = null;
        if (seriesDimension == DataDimension.SQL) {
            seriesNameIsSqlId = new boolean[series.length];
        }
        if (seriesDimension == DataDimension.FILE) {
            toolTipSeries = new String[series.length];
            allExistingSeries = new HashBag();
        }
        String nextSeries;
        for (int ii = 0; ii < series.length; ++ii) {
            nextSeries = series[ii];
            // SQL series drop the SQLID~ prefix and set their flag; FILE series get the same
            // shortening and duplicate numbering as FILE categories; every DEADLOCK series is
            // shown as "deadlock count".
            if (seriesDimension == DataDimension.SQL) {
                if (nextSeries.startsWith("SQLID~")) {
                    seriesNameIsSqlId[ii] = true;
                    nextSeries = nextSeries.substring(6);
                }
            } else if (seriesDimension == DataDimension.FILE) {
                toolTipSeries[ii] = nextSeries;
                String shortened = FileUtils.getShortenedFile(nextSeries, FILE_NAME_LENGTH);
                if (allExistingSeries != null && !allExistingSeries.add(shortened)) {
                    shortened += " (" + allExistingSeries.getCount(shortened) + ")";
                }
                nextSeries = shortened;
            } else if (seriesDimension == DataDimension.DEADLOCK) {
                nextSeries = "deadlock count";
            }
            this.addSeries(nextSeries);
            // The color is looked up by the final displayed text, after prefix removal, shortening
            // or renaming, not by index.
            this.setSeriesColor(ii, ChartColorProvider.getColor(nextSeries));
        }
    }

    public float[] getCategoryTotals() {
        return categoryTotals;
    }

    public void setCategoryTotals(float[] categoryTotals) {
        this.categoryTotals = categoryTotals;
    }

    public float[] getSeriesTotals() {
        return seriesTotals;
    }

    public void setSeriesTotals(float[] seriesTotals) {
        this.seriesTotals = seriesTotals;
    }

    public void setFormattedValues(String[][] formattedValues) {
        this.formattedValues = formattedValues;
    }

    public void setFormattedCategoryTotals(String[] formattedCategoryTotals) {
        this.formattedCategoryTotals = formattedCategoryTotals;
    }

    public void setFormattedSeriesPercentages(String[][] formattedSeriesPercentages) {
        this.formattedSeriesPercentages = formattedSeriesPercentages;
    }

    public void setFormattedCategoryPercentages(String[][] formattedCategoryPercentages) {
        this.formattedCategoryPercentages = formattedCategoryPercentages;
    }

    /**
     * Prefers the comma-joined multi-database list and falls back to the single id; a comma in the
     * result is how getShowSQLPropsOrQpaCall detects several databases.
     */
    private String getDatabaseIdForJavaScriptCall() {
        String dbId = this.databaseIds;
        if (dbId == null) {
            dbId = this.databaseId;
        }
        return dbId;
    }

    @Override
    public String getDatabaseId() {
        // Returns null for multi-database charts, so callers of this override never receive the
        // joined list.
        return this.databaseIds == null ? this.databaseId : null;
    }

    /**
     * Builds "<dimension id>!99<value>!99<name>" for a category, with extra fields for hourly
     * trends and an optional timeslice-tab suffix. Example: a TIMESLICE category with id "300000"
     * and startOfFirstTimeSlice 1000000 gives the value 1300000, because the right-hand side is
     * summed as longs before the string append.
     */
    private String getCategoryParameterString(int categoryIdx) {
        String catTrendDimensionString = null;
        int trendDimensionId;
        // Hourly trend categories drill into time slices. The TIMESLICE id replaces TIME_PERIOD,
        // and the category's day is appended twice: as the millisecond value from
        // getTimeAtMidnight and as "MMM d" text.
        if (categoryDimension == DataDimension.TIME_PERIOD && trendGranularity == TrendDataGranularity.HOUR) {//special handling for the HOUR granularity, it requires a time slice dimension
            trendDimensionId = DataDimension.TIMESLICE.getId();
            long dropDownDate = DateTimeUtils.getTimeAtMidnight(Long.parseLong(this.getCategoryIds()[categoryIdx]));
            // SimpleDateFormat built this way uses the JVM's default time zone and locale.
            SimpleDateFormat sdFormatter = new SimpleDateFormat("MMM d");
            String stringDropDownDate = sdFormatter.format(new Date(dropDownDate));
            catTrendDimensionString = DRILLDOWN_FIELD_SEP + dropDownDate + DRILLDOWN_FIELD_SEP + stringDropDownDate;
        } else {
            trendDimensionId = this.categoryDimension.getId();
        }

        //<dimension id>!99<dimension value>!99<dimension name as displayed on chart>
        String categoryParameterString = trendDimensionId + DRILLDOWN_FIELD_SEP;
        if (this.categoryDimension == DataDimension.TIMESLICE) {
            categoryParameterString += this.startOfFirstTimeSlice + Long.parseLong(this.getCategoryIds()[categoryIdx]);
        } else {
            categoryParameterString += this.getCategoryIds()[categoryIdx];
        }
        // The name is escaped because the whole string ends up inside a single-quoted JavaScript
        // argument.
        categoryParameterString += DRILLDOWN_FIELD_SEP + StringUtils.escapeBackslashAndQuotes(this.shortCategories[categoryIdx]);
        if (catTrendDimensionString != null) {
            categoryParameterString += catTrendDimensionString;
        }
        // The "^99tst" suffix goes after every other field, only when activateTimesliceTab holds.
        if (this.activateTimesliceTab()) {
            categoryParameterString += "^99tst";
        }
        return categoryParameterString;
    }

    private String getSeriesParameterString(int seriesIdx) {
        // Series counterpart of the category string: dimension id from toInt(), series id and
        // escaped displayed name, with no timeslice offset or date fields.
        return this.seriesDimension.toInt() + DRILLDOWN_FIELD_SEP + this.getSeriesIds()[seriesIdx] + DRILLDOWN_FIELD_SEP + StringUtils.escapeBackslashAndQuotes(this.getSeriesName(seriesIdx));
    }

    private String getShowDescriptionWindowCall(int seriesIdx) {
        // Legend version of showDescWin: only the database id(s) and the escaped series name are
        // filled, and the category and value arguments are left empty.
        StringBuilder sb = new StringBuilder("javascript:showDescWin('");
        sb.append(this.getDatabaseIdForJavaScriptCall()).append("','','");
        sb.append(StringUtils.escapeBackslashAndQuotes(this.getSeriesName(seriesIdx)));
        sb.append("','','','')");
        return sb.toString();
    }

    /**
     * Full showDescWin call for a data point: database id(s), category parameters, series name,
     * then the formatted value and both percentages for that cell. formattedValues and both
     * percentage arrays must therefore cover [seriesIdx][categoryIdx].
     */
    private String getShowDescriptionWindowCall(int categoryIdx, int seriesIdx) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:showDescWin('");
        sb.append(this.getDatabaseIdForJavaScriptCall()).append("','");
        // WAIT and TIMESLICE categories pass an empty category argument.
        if (this.categoryDimension != DataDimension.WAIT && this.categoryDimension != DataDimension.TIMESLICE) {
            sb.append(this.getCategoryParameterString(categoryIdx));
        }
        sb.append("','").append(StringUtils.escapeBackslashAndQuotes(this.getSeriesName(seriesIdx))).append("'");
        sb.append(",'").append(this.formattedValues[seriesIdx][categoryIdx]).append("'");
        sb.append(",'").append(this.formattedCategoryPercentages[seriesIdx][categoryIdx]).append("'");
        sb.append(",'").append(this.formattedSeriesPercentages[seriesIdx][categoryIdx]).append("');");
        return sb.toString();
    }

    private String getDatabaseCall(int seriesIdx) {
        // The series id is used as the database id in this call.
        return "javascript:goToDatabase('" + this.getSeriesIds()[seriesIdx] + "');";
    }

    /**
     * A comma in the id list means several databases. Either that or classic mode selects the SQL
     * properties dialog: showSQLProps2 with 'false' when read-only, showSQLProps otherwise. A
     * single database outside classic mode gets a query analysis page link.
     */
    private String getShowSQLPropsOrQpaCall(String sqlHash, boolean isReadOnly) {
        String idListForJS = this.getDatabaseIdForJavaScriptCall();
        if (idListForJS.contains(",") || isClassic) {
            if (isReadOnly) {
                return "javascript:showSQLProps2('" + idListForJS + "','" + sqlHash + "','false')";
            }
            return "javascript:showSQLProps('" + idListForJS + "','" + sqlHash + "')";
        }

        return this.getQpaCall(sqlHash);
    }

    private String getQpaCall(String sqlHash) {
        String dbId = this.getDatabaseIdForJavaScriptCall();
        // The chart's start and end are first adjusted by HybridDataUtils against the dimension
        // data granularity limits with a one-hour slice, so the link's range can differ from the
        // chart's own range.
        ZonedInterval adjusted = HybridDataUtils.getAdjustedInterval(DateTimeUtils.zdtFromMillis(this.getStartTime()),
                                                          DateTimeUtils.zdtFromMillis(this.getEndTime()),
                                                          DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT.getLimits(),
                                                          TimeSliceInterval.ONE_HOUR);

        String startTime = DateTimeUtils.zdtToIsoOffsetString(adjusted.getStartTime());
        String endTime = DateTimeUtils.zdtToIsoOffsetString(adjusted.getEndTime());

        StringBuilder call = new StringBuilder("ng/qpa?db_id=");
        call.append(dbId).append("&sqlHash=").append(sqlHash);
        // Query-encoding keeps characters of the offset timestamps, such as '+' and ':', from
        // being altered when the query string is decoded.
        call.append("&startTime=").append(HttpUtils.queryEncode(startTime));
        call.append("&endTime=").append(HttpUtils.queryEncode(endTime));
        return call.toString();
    }

    private String getDrillToSqlCategoryCall() {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:goToPage('");
        sb.append(getCategoryParameterString(DataDimension.SQL.getId()));
        sb.append("');");
        return sb.toString();
    }

    private String getDrillToCategoryCall(int categoryIdx) {
        // Outside classic mode a SQL category links straight to the query analysis page, with its
        // category id as the hash; every other case uses goToPage with the category parameter
        // string.
        if (this.categoryDimension == DataDimension.SQL && !isClassic) {
            return this.getQpaCall(this.getCategoryIds()[categoryIdx]);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:goToPage('");
        sb.append(getCategoryParameterString(categoryIdx));
        sb.append("');");
        return sb.toString();
    }

    private String getShowPlanTextCall(String sqlHash) {
        StringBuilder sb = new StringBuilder();
        // The item id is passed as the plan hash without escaping.
        sb.append("javascript:showPlanText('").append(this.getDatabaseIdForJavaScriptCall()).append("'");
        sb.append(",'").append(sqlHash).append("')");
        return sb.toString();
    }

    /**
     * Turns a TIMESLICE category into the day, offset within the day and interval that
     * goToTimeslice takes. Example: if the slice start is 5,400,000 ms past the value from
     * getTimeAtMidnight, the offset argument is 5400000. The last flag is "1" when the slice
     * starts at or before the last published slice start, which stays 0 without a database.
     */
    private String getDrillToTimesliceCall(int categoryIdx) {
        long categoryTimeSliceStart = Long.parseLong(this.getCategoryIds()[categoryIdx]);
        long timeSliceStartInMillis = startOfFirstTimeSlice + categoryTimeSliceStart;
        long dayStartInMillis = DateTimeUtils.getTimeAtMidnight(timeSliceStartInMillis);
        long timeSliceOffset = timeSliceStartInMillis - dayStartInMillis;
        long timeSliceIntervalInMillis = this.timeSliceInterval.getIntervalInMillis();
        boolean isBeforeLastPublishedTimeSlice = timeSliceStartInMillis <= lastPublishedTimeSliceStart;

        return "javascript:goToTimeslice('"
                + dayStartInMillis
                + "','"
                + timeSliceOffset
                + "','"
                + timeSliceIntervalInMillis
                + "','"
                + (isBeforeLastPublishedTimeSlice ? "1" : "0")
                + "')";
    }

    @Override
    public String getDataPointURL(int categoryIdx, int seriesIdx) {
        Float dataPointValue = this.getValue(categoryIdx, seriesIdx);
        // Null or zero points never link, whatever the click actions are.
        if (dataPointValue == null || dataPointValue.floatValue() == 0) {
            return "";
        }
        if (this.chartMarkerClickAction == ChartItemClickAction.NO_ACTION) {
            return "";
        }
        if (this.chartMarkerClickAction == ChartItemClickAction.SHOW_EVENT_DESCRIPTION) {
            return getShowDescriptionWindowCall(categoryIdx, seriesIdx);
        }
        if (this.chartMarkerClickAction == ChartItemClickAction.DRILLDOWN_TO_CATEGORY) {
            return getDrillToCategoryCall(categoryIdx);
        }
        // Category-and-series drilldown joins both parameter strings with ;99 into one goToPage
        // argument.
        if (this.chartMarkerClickAction == ChartItemClickAction.DRILLDOWN_TO_CATEGORY_SERIES) {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:goToPage('");
            sb.append(getCategoryParameterString(categoryIdx));
            sb.append(DRILLDOWN_PATH_SEP);
            sb.append(getSeriesParameterString(seriesIdx));
            sb.append("');");
            return sb.toString();
        }
        if (this.chartMarkerClickAction == ChartItemClickAction.DRILLDOWN_TO_DATABASE) {
            return getDatabaseCall(seriesIdx);
        }
        if (this.chartMarkerClickAction == ChartItemClickAction.DRILLDOWN_TO_TIMESLICE) {
            return getDrillToTimesliceCall(categoryIdx);
        }
        // When the marker action matches none of the cases above, the legend action's SQL
        // properties settings still decide the link, with the series id as the SQL hash.
        if (this.legendItemClickAction == ChartItemClickAction.SHOW_SQL_PROPERTIES_EDITABLE) {
            return this.getShowSQLPropsOrQpaCall(this.getSeriesIds()[seriesIdx], false);
        }
        if (this.legendItemClickAction == ChartItemClickAction.SHOW_SQL_PROPERTIES_READ_ONLY) {
            return this.getShowSQLPropsOrQpaCall(this.getSeriesIds()[seriesIdx], true);
        }
        return "";
    }

    @Override
    public String getCategoryLabelURL(int categoryIdx) {
        // Axis label links depend only on the label action, not on any point value.
        if (this.categoryLabelClickAction == ChartItemClickAction.SHOW_EVENT_DESCRIPTION) {
            return getShowDescriptionWindowCall(categoryIdx, categoryIdx);
        }
        if (this.categoryLabelClickAction == ChartItemClickAction.DRILLDOWN_TO_CATEGORY) {
            return getDrillToCategoryCall(categoryIdx);
        }
        if (this.categoryLabelClickAction == ChartItemClickAction.SHOW_SQL_PROPERTIES_EDITABLE) {
            return this.getShowSQLPropsOrQpaCall(this.getCategoryIds()[categoryIdx], false);
        }
        if (this.categoryLabelClickAction == ChartItemClickAction.SHOW_SQL_PROPERTIES_READ_ONLY) {
            return this.getShowSQLPropsOrQpaCall(this.getCategoryIds()[categoryIdx], true);
        }
        if (this.categoryLabelClickAction == ChartItemClickAction.DRILLDOWN_TO_TIMESLICE) {
            return getDrillToTimesliceCall(categoryIdx);
        }
        return "";
    }

    @Override
    public String getLegendItemURL(int seriesIdx) {
        // Idle-blocker entries on blocking charts get no link; otherwise the series id serves as
        // SQL hash, database id or plan hash depending on the legend action.
        String itemId = this.getSeriesIds()[seriesIdx];
        if (isBlockingChartAndIdleHash(itemId)) {
            return "";
        }
        if (this.legendItemClickAction == ChartItemClickAction.SHOW_SQL_PROPERTIES_EDITABLE) {
            return this.getShowSQLPropsOrQpaCall(itemId, false);
        }
        if (this.legendItemClickAction == ChartItemClickAction.SHOW_SQL_PROPERTIES_READ_ONLY) {
            return this.getShowSQLPropsOrQpaCall(itemId, true);
        }
        if (this.legendItemClickAction == ChartItemClickAction.SHOW_EVENT_DESCRIPTION) {
            return this.getShowDescriptionWindowCall(seriesIdx);
        }
        if (this.legendItemClickAction == ChartItemClickAction.DRILLDOWN_TO_DATABASE) {
            return this.getDatabaseCall(seriesIdx);
        }
        if (this.legendItemClickAction == ChartItemClickAction.SHOW_PLAN_PROPERTIES) {
            return this.getShowPlanTextCall(itemId);
        }
        return "";
    }

    @Override
    public String getCategoryLabelToolTip(int categoryIdx) {
        // Returns a single-quoted argument list that starts with the database id(s) and a code, or
        // "" when no case applies. SQL categories always get a tooltip, whatever the label action.
        if (this.categoryDimension == DataDimension.SQL) {
            // for SQL Dimension Charts, the category is the SQL Hash, the series is the dimension
            String sqlId = this.getCategoryIds()[categoryIdx];
            String instruction = this.TOOLTIP_CLICK_INSTRUCTION_VIEW_SQLDATA;
            try {
                // The idle-blocker note takes precedence over the hidden-SQL note; a non-numeric
                // id throws inside the try and leaves the instruction unchanged.
                if (isBlockingChartAndIdleHash(sqlId)) {
                    instruction = this.IDLE_BLOCKER_TOOLTIP_NOTE + "<br><br>" + instruction;
                } else if (Long.parseLong(sqlId) <= -10) {
                    instruction = this.HIDDEN_SQL_TOOLTIP_NOTE + "<br><br>" + instruction;
                }
            } catch (Exception ex) { } // just in case the sqlId can't be parsed into long
            StringBuilder sb = new StringBuilder();
            sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','4'");
            sb.append(",'','").append(sqlId).append("'");
            sb.append(",'").append(StringUtils.escapeTooltipValue(this.getCategory(categoryIdx))).append("'");
            sb.append(",'").append(instruction).append("'");
            // categoryNameIsSqlId is filled by setCategories for SQL categories, so categories
            // must be set before tooltips are built.
            if (this.categoryNameIsSqlId[categoryIdx]) {
                sb.append(",true");//append this only to show mouse-over message; false not needed
            }
            return sb.toString();
        }
        if (this.categoryLabelClickAction == ChartItemClickAction.SHOW_EVENT_DESCRIPTION) {
            StringBuilder sb = new StringBuilder();
            sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
            sb.append(",'<div>Click to view description of <b>").append(StringUtils.escapeTooltipValue(this.getCategory(categoryIdx))).append("</b></div>'");
            return sb.toString();
        }
        if (this.categoryLabelClickAction == ChartItemClickAction.DRILLDOWN_TO_CATEGORY) {
            StringBuilder sb = new StringBuilder();
            if (this.chartFamily == DataDimensionChartFamily.DETAIL) {
                if (this.getCategoryDimension() == DataDimension.TIMESLICE) {
                    sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
                    sb.append(",'<div>Click to drill down into this time period</div>'");
                } else {
                    sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
                    sb.append(",'<div>Click to drill down into <b>");
                    // FILE categories show the full path from toolTipCategories; other dimensions
                    // show the axis label.
                    if (this.getCategoryDimension() == DataDimension.FILE) {
                        sb.append(StringUtils.escapeTooltipValue(this.toolTipCategories[categoryIdx]));
                    } else {
                        sb.append(StringUtils.escapeTooltipValue(this.getCategory(categoryIdx)));
                    }
                    sb.append("</b></div>'");
                }
            } else {
                // Trend charts word the instruction by granularity: hour, day or a day in the
                // week, with a generic text for any other granularity or none.
                String tooltipInstruction = null;
                if (this.trendGranularity != null) {
                    if (this.trendGranularity == TrendDataGranularity.HOUR) {
                        tooltipInstruction = "Click to view data for this hour";
                    } else if (this.trendGranularity == TrendDataGranularity.DAY) {
                        tooltipInstruction = "Click to view data for this day";
                    } else if (this.trendGranularity == TrendDataGranularity.WEEK) {
                        tooltipInstruction = "Click to view data for a day in this week";
                    } else {
                        tooltipInstruction = "Click to view data for this time period";
                    }
                } else {
                    tooltipInstruction = "Click to view data for this time period";
                }
                sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
                sb.append(",'<div>").append(tooltipInstruction).append("</div>'");
            }
            return sb.toString();
        }
        if (this.categoryLabelClickAction == ChartItemClickAction.DRILLDOWN_TO_TIMESLICE) {
            StringBuilder sb = new StringBuilder();
            sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
            sb.append(",'<div>Click to view data for this time period</div>'");
            return sb.toString();
        }
        return "";
    }

    @Override
    public String getLegendItemToolTip(int seriesIdx) {
        // Returns an empty string for idle-blocker items and for series dimensions other than SQL,
        // WAIT and FILE.
        StringBuilder sb = new StringBuilder(128);
        String itemId = this.getSeriesIds()[seriesIdx];
        if (isBlockingChartAndIdleHash(itemId)) {
            return sb.toString();
        }
        if (this.seriesDimension == DataDimension.SQL) {
            // for SQL Dimension Charts, the series is the SQL Hash, the category is the dimension
            String instruction = this.TOOLTIP_CLICK_INSTRUCTION_NAME_SQL;
            try {
                // Same hidden-SQL rule as category labels, without the idle-blocker note, since
                // idle-blocker items have already returned empty.
                if (Long.parseLong(itemId) <= -10) {
                    instruction = this.HIDDEN_SQL_TOOLTIP_NOTE + "<br><br>" + instruction;
                }
            } catch (Exception ex) { } // just in case the sqlId can't be parsed into long
            sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','3'");
            sb.append(",'','").append(itemId).append("'");
            sb.append(",'").append(StringUtils.escapeTooltipValue(this.getSeriesName(seriesIdx))).append("'");
            sb.append(",'").append(instruction).append("'");
            if (this.seriesNameIsSqlId[seriesIdx]) {
                sb.append(",true");//append this only to show legend mouse-over message; false not needed
            }
        } else if (this.seriesDimension == DataDimension.WAIT) {
            sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
            sb.append(",'<b>Click to view description of this Wait</b>'");
        } else if (this.seriesDimension == DataDimension.FILE) {
            // FILE legends show the full path when setSeries recorded it, otherwise the series
            // name.
            String tooltip = this.toolTipSeries == null ? this.getSeriesName(seriesIdx) : this.toolTipSeries[seriesIdx];
            sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
            sb.append(",'<b>").append(StringUtils.escapeTooltipValue(tooltip)).append("</b>'");
        }
        return sb.toString();
    }

    @Override
    public String getDataPointToolTip(int categoryIdx, int seriesIdx) {
        // Dispatches by value type after dropping null and zero points, so each builder can rely
        // on a non-null, non-zero value; unknown types get an empty tooltip.
        Float dataPointValue = this.getValue(categoryIdx, seriesIdx);
        if (dataPointValue == null || dataPointValue.floatValue() == 0) {
            return "";
        }
        if (dataValueType == DataValueType.WAIT_TIME || dataValueType == DataValueType.SQL_STATISTIC) {
            return getWaitTimeDataPointToolTip(categoryIdx, seriesIdx);
        }
        if (dataValueType == DataValueType.IO_PERFORMANCE) {
            return this.getIOPerformanceDataPointToolTip(categoryIdx, seriesIdx);
        }
        if (dataValueType == DataValueType.DEADLOCK_COUNTS) {
            return this.getDeadlockDataPointToolTip(categoryIdx, seriesIdx);
        }
        if (dataValueType == DataValueType.ANOMALY_DAILY || dataValueType == DataValueType.ANOMALY_HOURLY) {
            return this.getAnomalyDataPointToolTip(categoryIdx, seriesIdx);
        }
        return "";
    }

    private String getAnomalyDataPointToolTip(int categoryIdx, int seriesIdx) {
        // Builds an HTML table of alarm-level rows from the point's details. The \\' sequences
        // become \' in the output, which keeps the quotes inside the single-quoted JavaScript
        // argument.
        StringBuilder sb = new StringBuilder();
        var details = this.dataPointDetails[seriesIdx][categoryIdx];
        String tooltipTitle = "";
        if (details != null) {
            // The title comes from a RollingPrediction detail when one exists: AnomalyDataUtils
            // combines the category's tooltip text with that detail's value. Without one, the
            // tooltip category text is used; with no details at all, the title is empty.
            Optional<DataPointDetail> dataPointDetail =
                    details.getDataPointDetails().stream().filter(
                            (Predicate<DataPointDetail>) detail -> "RollingPrediction".equalsIgnoreCase(detail.getName())).findAny();
            String tps = toolTipCategories[categoryIdx];
            if (dataPointDetail.isPresent()) {
                tps = dataPointDetail.map(detail -> AnomalyDataUtils.getTimeRangeForHourlyTooltip(toolTipCategories[categoryIdx], detail.getValue())).orElse(toolTipCategories[categoryIdx]);
            }
            tooltipTitle = tps;
        }

        sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
        sb.append(",'<table class=\\'amomaly-tip-table\\'><tr><td colspan=2><p>");
        sb.append("<b>").append(StringUtils.escapeTooltipValue(tooltipTitle)).append("</b>");
        sb.append("</p></td></tr>");

        if (details != null) {
            sb.append("<tr><td><b>Wait Time Delta</b></td></tr>");
            sb.append("<tr style=\\'height: 5px;\\'></tr>");
            final List<DataPointDetail> dataPointDetails = details.getDataPointDetails();
            // NORMAL rows are shown unless the chart attribute ANOMALY_INCLUDE_NORMAL_BARS turns
            // them off; it defaults to true.
            var showAlllabels = this.getChartAttributes().getAdditionalAttribute("ANOMALY_INCLUDE_NORMAL_BARS", true);

            // Details are ordered by the rank of the alarm level parsed from each name. The
            // RollingPrediction entry is skipped inside the loop, so it only feeds the title.
            dataPointDetails.stream().sorted(Comparator.comparing(detail -> {
                AnomalyAlarmLevel alarmLevel = AnomalyAlarmLevel.fromString(detail.getName());
                return alarmLevel.getRank();
            })).forEach(detail -> {
                if ("RollingPrediction".equalsIgnoreCase(detail.getName())) return;
                String label =  "";
                String className =  "";
                AnomalyAlarmLevel alarmLevel = AnomalyAlarmLevel.fromString(detail.getName());
                switch (alarmLevel) {
                    case CRITICAL -> {
                        label = AnomalyAlarmLevel.CRITICAL.getDisplay();
                        className =  "class=\\'status-CRITICAL anomaly-tip-icon\\'";
                    }
                    case WARNING -> {
                        label = AnomalyAlarmLevel.WARNING.getDisplay();
                        className =  "class=\\'status-WARNING anomaly-tip-icon\\'";
                    }
                    case NORMAL -> {
                        label = AnomalyAlarmLevel.NORMAL.getDisplay();
                        className =  "class=\\'status-NORMAL anomaly-tip-icon\\'";
                    }
                }

                if(showAlllabels || alarmLevel != AnomalyAlarmLevel.NORMAL) {
                    sb.append("<tr>")
                            .append("<td align=left>")
                            .append("<span>")
                            .append("<b>")
                            .append(label)
                            .append("</b>")
                            .append("</span>")
                            .append("</td>")
                            .append("<td align=right>")
                            .append("<span ")
                            .append(className)
                            .append("></span>")
                            .append("<span>")
                            .append(detail.getValue())
                            .append("</span></td>")
                            .append("</tr>");
                }
            });
            // The drill hint appears only when details exist and markers drill to a category.
            if (this.chartMarkerClickAction == ChartItemClickAction.DRILLDOWN_TO_CATEGORY) {
                sb.append("<tr>").append("<td colspan=2>").append("<br><b>").append(this.TOOLTIP_CLICK_INSTRUCTION_BAR_AXIS).append("</b></td>").append("</tr>");
            }
        }
        sb.append("</table>'");
        return sb.toString();
    }

    private String getIOPerformanceDataPointToolTip(int categoryIdx, int seriesIdx) {
        // I/O tooltips show the category and series names, a help line and, for category-drilling
        // markers, a drill hint; the point value itself is not shown.
        String seriesName = getSeriesName(seriesIdx);
        if (this.seriesDimension == DataDimension.FILE) {
            seriesName = this.toolTipSeries == null ? seriesName : toolTipSeries[seriesIdx];
        }
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
        sb.append(",'<table style=text-align:left>");
        sb.append("<tr>").append("<td>").append("<b>").append(StringUtils.escapeTooltipValue(this.toolTipCategories[categoryIdx])).append("</b>").append("</td>").append("</tr>");
        sb.append("<tr>").append("<td>").append("<b>").append(StringUtils.escapeTooltipValue(seriesName)).append("</b>").append("</td>").append("</tr>");
        sb.append("<tr>").append("<td>").append("<br>Click Help for more information").append("</td>").append("</tr>");
        if (this.chartMarkerClickAction == ChartItemClickAction.DRILLDOWN_TO_CATEGORY) {
            sb.append("<tr>").append("<td>").append("Click bar to drill into time slice").append("</td>").append("</tr>");
        }
        sb.append("</table>'");
        return sb.toString();
    }

    private String getDeadlockDataPointToolTip(int categoryIdx, int seriesIdx) {
        StringBuilder sb = new StringBuilder();
        // Shown through intValue, which drops any fraction, so 3.0 shows as 3; getDataPointToolTip
        // has already ensured the value is non-null.
        Float value = getValue(categoryIdx, seriesIdx);
        sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("','0'");
        sb.append(",'<table style=text-align:left>");
        sb.append("<tr>").append("<td colspan=2 align=left>").append("<b>").append(StringUtils.escapeTooltipValue(this.toolTipCategories[categoryIdx])).append("</b>").append("<br><br>").append("</td>").append("</tr>");
        sb.append("<tr>").append("<td>").append("&nbsp;").append("</td>").append("<td>").append("</td>").append("</tr>");
        sb.append("<tr>");
        sb.append("<td>").append("<b>").append("Deadlocks").append("</b>").append("</td>");
        sb.append("<td>").append(value.intValue()).append("</td>");
        sb.append("</tr>");
        if (this.chartMarkerClickAction == ChartItemClickAction.DRILLDOWN_TO_CATEGORY) {
            sb.append("<tr>").append("<td colspan=2>").append("<br><b>").append(this.TOOLTIP_CLICK_INSTRUCTION_BAR_AXIS).append("</b></td>").append("</tr>");
        }
        sb.append("</table>'");
        return sb.toString();
    }

    /**
     * Builds a comma-separated argument list: database id(s), an icon code, an HTML table, the SQL
     * id and name for the point, and optionally a note. Table rows depend on whether the chart is
     * the average-per-SQL chart, a SQL statistic chart, or a wait chart with totals, percentages
     * and details.
     */
    private String getWaitTimeDataPointToolTip(int categoryIdx, int seriesIdx) {
        String showIcon = "'0'";
        String dimensionId = "";
        String dimensionName = "";
        // The point's SQL comes from the category, then the series, then a fixed SQL parameter
        // (not for SQL_STATISTIC series). Any of these switches the icon code from '0' to '2';
        // none leaves the id and name empty.
        if (this.categoryDimension == DataDimension.SQL) {
            dimensionId = this.getCategoryIds()[categoryIdx];
            dimensionName = this.getCategories()[categoryIdx];
            showIcon = "'2'";
        } else if (this.seriesDimension == DataDimension.SQL) {
            dimensionId = this.getSeriesIds()[seriesIdx];
            dimensionName = this.getSeriesName(seriesIdx);
            showIcon = "'2'";
        } else if (this.fixedParameterDimension == DataDimension.SQL && seriesDimension != DataDimension.SQL_STATISTIC) {
            dimensionId = this.fixedParameterId;
            dimensionName = this.fixedParameterName;
            showIcon = "'2'";
        }
        boolean isHiddenSql = false;
        // Only category or series SQL ids are tested for the hidden range, so a fixed SQL
        // parameter never triggers the note. A non-numeric id counts as not hidden.
        if (this.categoryDimension == DataDimension.SQL || this.seriesDimension == DataDimension.SQL) {
            try {
                isHiddenSql = Long.parseLong(dimensionId) <= -10;
            } catch (Exception ex) { } // just in case the dimensionId can't be parsed into long
        }

        boolean categoryDimensionEqualsSeriesDimension = this.categoryDimension == this.seriesDimension;
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(this.getDatabaseIdForJavaScriptCall()).append("',");
        sb.append(showIcon).append(",'<table>");
        // When category and series share a dimension, the heading row would repeat the series row,
        // so it is skipped.
        if (!categoryDimensionEqualsSeriesDimension) {
            sb.append("<tr>").append("<td colspan=2 align=left>").append("<b>");
            // Detail charts prefix the heading with its kind: SQL Hash when the id equals the
            // shown name, SQL ID when the name came from the SQLID~ prefix, otherwise SQL Name, or
            // else the category description. TIMESLICE and trend headings show only the value.
            if (this.chartFamily == DataDimensionChartFamily.DETAIL && this.getCategoryDimension() != DataDimension.TIMESLICE) {
                if (this.getCategoryDimension() == DataDimension.SQL) {
                    if (this.getCategoryIds()[categoryIdx].equals(this.getCategory(categoryIdx))) {
                        sb.append("SQL Hash");
                    } else if (this.categoryNameIsSqlId[categoryIdx]) {
                        sb.append("SQL ID");
                    } else {
                        sb.append("SQL Name");
                    }
                } else {
                    sb.append(this.categoryDescription);
                }
                sb.append(":&nbsp;");
            }
            sb.append(StringUtils.escapeTooltipValue(this.toolTipCategories[categoryIdx]));
            sb.append("</b><br><br></td>").append("</tr>");
        }
        // SQL_STATISTIC series skip this row because their branch below prints the statistic name
        // with its value.
        if (this.seriesDimension != DataDimension.SQL_STATISTIC) {
            sb.append("<tr>").append("<td align=left>").append("<b>");
            if (this.getSeriesDimension() == DataDimension.SQL) {
                // Same Hash, ID or Name choice as the category heading, using the series flags.
                if (this.getSeriesIds()[seriesIdx].equals(this.getSeriesName(seriesIdx))) {
                    sb.append("SQL Hash");
                } else if (this.seriesNameIsSqlId[seriesIdx]) {
                    sb.append("SQL ID");
                } else {
                    sb.append("SQL Name");
                }
            } else {
                sb.append(this.getSeriesDescription());
            }
            sb.append("</b>&nbsp;&nbsp;&nbsp;");
            sb.append("</td>");
            sb.append("<td align=right>").append(StringUtils.escapeTooltipValue(this.toolTipSeries == null ? this.getSeriesName(seriesIdx) : this.toolTipSeries[seriesIdx])).append("</td>");
            sb.append("</tr>");
        }
        // The average-per-SQL chart reads fixed detail positions: index 1 holds the all-waits
        // average, parsed as a float and formatted by DateTimeUtils.formatTime, and index 0 the
        // execution count. A missing or unparseable index 1 only omits that row.
        if (isAverageWaitForSqlChart) {
            sb.append("<tr>");
            sb.append("<td align=left>").append("<b>").append("Average Time (This Wait)").append("</b>&nbsp;&nbsp;&nbsp;").append("</td>");
            sb.append("<td align=right>").append(this.formattedValues[seriesIdx][categoryIdx]).append("</td>");
            sb.append("</tr>");
            DataPointDetails details = this.dataPointDetails[seriesIdx][categoryIdx];
            if (details != null) {
                try {
                    String averageForAllWaits = DateTimeUtils.formatTime(Float.valueOf(details.getDataPointDetails().get(1).getValue()).floatValue());
                    sb.append("<tr>");
                    sb.append("<td align=left>").append("<b>").append("Average Time (All Waits)").append("</b>&nbsp;&nbsp;&nbsp;").append("</td>");
                    sb.append("<td align=right>").append(averageForAllWaits).append("</td>");
                    sb.append("</tr>");
                } catch (Exception e) {

                }
            }
            sb.append("<tr>");
            sb.append("<td align=left>").append("<b>").append("Contribution of This Wait").append("</b>&nbsp;&nbsp;&nbsp;").append("</td>");
            sb.append("<td align=right>").append(this.formattedCategoryPercentages[seriesIdx][categoryIdx]).append("</td>");
            sb.append("</tr>");
            // The execution row needs at least one detail, since it reads index 0.
            if (details != null && details.getNumberOfDetails() > 0) {
                sb.append("<tr>");
                sb.append("<td align=left>").append("<b>").append("SQL Executions").append("</b>&nbsp;&nbsp;&nbsp;").append("</td>");
                sb.append("<td align=right>").append(details.getDataPointDetails().get(0).getValue()).append("</td>");
                sb.append("</tr>");
            }
        } else if (this.seriesDimension == DataDimension.SQL_STATISTIC) {
            sb.append("<tr>").append("<td align=left>").append(StringUtils.escapeTooltipValue(this.getSeriesName(seriesIdx))).append("&nbsp;&nbsp;&nbsp;").append("</td>");
            sb.append("<td align=right>").append(this.formattedValues[seriesIdx][categoryIdx]).append("</td>");
            sb.append("</tr>");
        } else {
            // Root blocker charts list their details before the main value, each parsed as a float
            // and formatted with ChartUtils.formatCategoryTotal; other charts list raw detail
            // values after the totals.
            if (this.rootBlockerChart()) {
                DataPointDetails details = this.dataPointDetails[seriesIdx][categoryIdx];
                if (details != null) {
                    sb.append("<tr></tr>"); //add a blank row
                    for (DataPointDetail detail : details.getDataPointDetails()) {
                        sb.append("<tr>");
                        sb.append("<td align=left>").append("<b>").append(detail.getName()).append("</b>&nbsp;&nbsp;&nbsp;").append("</td>");
                        float detailValue = Float.parseFloat(detail.getValue());
                        sb.append("<td align=right>").append(ChartUtils.formatCategoryTotal(detailValue)).append("</td>");
                        sb.append("</tr>");
                    }
                }
            }
            sb.append("<tr>");
            sb.append("<td align=left>").append("<b>").append(this.toolTipWaitTimeLabel).append("</b>&nbsp;&nbsp;&nbsp;").append("</td>");
            sb.append("<td align=right>").append(formattedValues[seriesIdx][categoryIdx]).append("</td>");
            sb.append("</tr>");
            // Totals and percentages appear only when category and series differ; the total row
            // also needs showTotalWaitTimeToolTip, which averaged charts turn off.
            if (!categoryDimensionEqualsSeriesDimension) {
                if (this.showTotalWaitTimeToolTip) {
                    String totalWaitTimeLabel;
                    // Labels follow the filter: NONE says Wait and root blocker filters say
                    // Impact, while any other filter uses its own description, as in "% of Total
                    // <description> Wait Time".
                    if (this.bcFilter == BlockingChartFilter.NONE) {
                        totalWaitTimeLabel = "Wait";
                    } else if(this.rootBlockerChart()) {
                        totalWaitTimeLabel = "Impact";
                    } else {
                        totalWaitTimeLabel = this.bcFilter.getDescription();
                    }
                    sb.append("<tr>");
                    sb.append("<td align=left>").append("<b>").append("Total ").append(totalWaitTimeLabel).append(" Time for ").append(this.categoryDescription).append("</b>&nbsp;&nbsp;&nbsp;").append("</td>");
                    sb.append("<td align=right>").append(this.formattedCategoryTotals[categoryIdx]).append("</td>");
                    sb.append("</tr>");
                }
                String percentageTotalLabel = null;
                if (this.bcFilter == BlockingChartFilter.NONE) {
                    percentageTotalLabel = "% of Total Wait Time";
                } else if(this.rootBlockerChart()){
                    percentageTotalLabel = "% of Total Impact";
                } else {
                    percentageTotalLabel = "% of Total " + this.bcFilter.getDescription() + " Wait Time";
                }
                sb.append("<tr>");
                sb.append("<td align=left>").append("<b>" + percentageTotalLabel + "</b>&nbsp;&nbsp;&nbsp;").append("</td>");
                sb.append("<td align=right>").append(this.formattedCategoryPercentages[seriesIdx][categoryIdx]).append("</td>");
                sb.append("</tr>");
            }
            if (!this.rootBlockerChart()) {
                DataPointDetails details = this.dataPointDetails[seriesIdx][categoryIdx];
                if (details != null) {
                    sb.append("<tr></tr>"); //add a blank row
                    for (DataPointDetail detail : details.getDataPointDetails()) {
                        sb.append("<tr>");
                        sb.append("<td align=left>").append("<b>").append(detail.getName()).append("</b>&nbsp;&nbsp;&nbsp;").append("</td>");

                        String detailsValue = detail.getValue();
                        sb.append("<td align=right>").append(detailsValue).append("</td>");
                        sb.append("</tr>");
                    }
                }
            }
        }
        sb.append("</table>'");

        // After the table come the point's SQL id and escaped name, both empty when no SQL
        // dimension applies.
        sb.append(",'");
        sb.append(dimensionId).append("','").append(StringUtils.escapeTooltipValue(dimensionName)).append("'");

        String drilldownInstruction = null;
        // The drill hint reflects which of marker and axis label drill: both, bar only or axis
        // only; neither leaves it out.
        boolean isDrilldownCategory = this.chartMarkerClickAction.isDrilldownAction();
        boolean isDrilldownLabel = this.categoryLabelClickAction.isDrilldownAction();
        if (isDrilldownCategory && isDrilldownLabel) {
            drilldownInstruction = this.TOOLTIP_CLICK_INSTRUCTION_BAR_AXIS;
        } else if (isDrilldownCategory) {
            drilldownInstruction = this.TOOLTIP_CLICK_INSTRUCTION_BAR;
        } else if (isDrilldownLabel) {
            drilldownInstruction = this.TOOLTIP_CLICK_INSTRUCTION_AXIS;
        }
        // The last argument is added only when there is a note or a hint. The idle-blocker note
        // replaces the hidden-SQL note, and a blank line separates note and hint when both appear.
        if (isHiddenSql || drilldownInstruction != null) {
            sb.append(",'");
            if (isHiddenSql) {
                if (this.isBlockingChartAndIdleHash(dimensionId)) {
                    sb.append(this.IDLE_BLOCKER_TOOLTIP_NOTE);
                } else {
                    sb.append(this.HIDDEN_SQL_TOOLTIP_NOTE);
                }
            }
            if (drilldownInstruction != null) {
                if (isHiddenSql) {
                    sb.append("<br><br>");
                }
                sb.append(drilldownInstruction);
            }
            sb.append("'");
        }
        return sb.toString();
    }

    @Override
    public String getBaseLineToolTip() {
        if (this.hasBaseLine() && this.getBaseLineDescription() != null) {
            // The baseline is converted to seconds by the scale unit before formatting; for a unit
            // of 60 seconds, a baseline of 2.5 becomes 150 seconds. The formatted time then
            // replaces each BASELINE_PLACEHOLDER, and this tooltip uses the single databaseId
            // rather than the multi-database list.
            String baseLineStr = DateTimeUtils.formatTime(this.getBaseLineValue() * scaleUnit.getIntervalInSeconds());
            StringBuilder sb = new StringBuilder();
            sb.append("'").append(this.databaseId).append("','0'");
            sb.append(",'<table><tr><td>").append(this.getBaseLineDescription().replaceAll("BASELINE_PLACEHOLDER", baseLineStr)).append("</td></tr></table>'");
            return sb.toString();
        }
        return null;
    }

    @Override
    public String getSecondaryDataSetMarkerTooltip(int chartIdx, int categoryIdx, int dataSetIdx) {
        SecondaryChartData secondaryChartData = getSecondaryChartData(chartIdx);
        if (secondaryChartData == null) {
            return "";
        }
        Float value = secondaryChartData.getValues()[categoryIdx];
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(this.databaseId).append("','0'");
        sb.append(",'<table>");
        sb.append("<tr>").append("<td colspan=2 align=left>").append("<b>").append(StringUtils.escapeTooltipValue(this.toolTipCategories[categoryIdx])).append("</b>").append("</td>").append("</tr>");
        sb.append("<tr></tr>"); //add a blank row
        sb.append("<tr>").append("<td>").append(secondaryChartData.getName()).append("&nbsp;&nbsp;&nbsp;").append("</td>");
        sb.append("<td align=right>").append(NumberUtils.formatNumber(value.doubleValue(), true)).append("</td>").append("</tr>");
        sb.append("</table>'");
        return sb.toString();
    }

    @Override
    public boolean getShowCategoryLabelsAsHyperlinks() {
        // Any action other than NO_ACTION makes category labels render as hyperlinks.
        return this.categoryLabelClickAction == ChartItemClickAction.NO_ACTION ? false : true;
    }

    @Override
    public boolean getShowLegendItemsAsHyperlinks() {
        return this.legendItemClickAction == ChartItemClickAction.NO_ACTION ? false : true;
    }

    @Override
    protected boolean isTrendChart() {
        return DataDimensionChartFamily.TREND == this.chartFamily;
    }

    private boolean blockingChart() {
        // BLOCKER and BLOCKER_WITH_IDLE both count, so the idle variant gets the same tooltip
        // label.
        return this.bcFilter == BlockingChartFilter.BLOCKER || this.bcFilter == BlockingChartFilter.BLOCKER_WITH_IDLE;
    }

    private boolean waitingChart() {
        return this.bcFilter == BlockingChartFilter.BLOCKEE;
    }

    private boolean rootBlockerChart() {
        // Both root blocker variants count; this switches labels to Impact and moves detail rows
        // above the value in wait-time tooltips.
        return this.bcFilter == BlockingChartFilter.ROOT_BLOCKER || this.bcFilter == BlockingChartFilter.ROOT_BLOCKER_WITH_IDLE;
    }

    /**
     * Returns false for charts without a blocking filter and for ids that do not parse as a long,
     * so only a numeric id equal to the idle-blocker hash matches.
     */
    private boolean isBlockingChartAndIdleHash(String itemId) {
        if (BlockingChartFilter.NONE == this.bcFilter) {
            return false;
        }
        try {
            return BlockingDimensionType.IDLE_BLOCKER.getHashCode() == Long.parseLong(itemId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for blocking or deadlock data at one hour or finer. The hour check uses the granularity
     * on trend charts and the slice interval on detail charts. getCategoryParameterString then
     * appends the timeslice-tab marker.
     */
    private boolean activateTimesliceTab() {

        if ((this.bcFilter.isBlockingChart() || DataValueType.DEADLOCK_COUNTS == this.dataValueType)
                && ((this.trendGranularity != null
                        && this.trendGranularity.getIntervalInMillis() <= TrendDataGranularity.HOUR.getIntervalInMillis())
                    || (this.timeSliceInterval != null
                            && this.timeSliceInterval.getIntervalInMillis() <= TimeSliceInterval.ONE_HOUR.getIntervalInMillis()))) {
            return true;
        }
        return false;
    }
}
