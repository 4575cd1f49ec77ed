package com.zaltadex.iwc.charts;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.database.waits.DatabaseWaitCategory;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.reports.MetricReport;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Static methods which build the titles for charts.
 *
 */
public class ChartTitleBuilder {
	
    private static final int TITLE_LINE_MAX_LENGTH_LARGE = 125;
    private static final int TITLE_LINE_MAX_LENGTH_SMALL = 75;
    public static final String NEW_LINE_TITLE_LINE_DELIMITER = "\n";
    private static final String PIPE_TITLE_LINE_DELIMITER = "  |  ";
    
    ////  Dimension Caveats  ////
    private static final String PLAN_CAVEAT_LINE = "(only active time for cached plans)";
    private static final String OBJECT_CAVEAT_LINE = "(only time spent on objects)";
    private static final String FILE_CAVEAT_LINE = "(only time spent on file access)";
    private static final String OPERATION_CAVEAT_LINE = "(only time spent within wait instrumented components of MySQL)";
    private static final String WAIT_INSTRUMENT_CAVEAT_LINE = "(only time spent within wait instrumented components of MySQL)";
    private static final String OPERATION_MARIADB_CAVEAT_LINE = "(only time spent within wait instrumented components of MariaDB)";
    private static final String WAIT_INSTRUMENT_MARIADB_CAVEAT_LINE = "(only time spent within wait instrumented components of MariaDB)";
    private static final String PROGRAMS_MYSQL_CAVEAT_LINE = "(client name is substituted when program name is not available)";

    /**
     * The default title for one of the file detail charts.  The title describes what kind of data
     * is depicted in the chart and the database file, if the {@link IOFileDetailChartProperties#getShowFileNameInTitle() }
     * option is true.  The date range that the chart data depicts is added as a line on its own
     * if {@link IOFileDetailChartProperties#getShowDateRangeInTitle() } is true.
     *
     * @param properties The chart properties
     * @param databaseFile The database file
     */
    public static void addTitle(IOFileDetailChartProperties properties, DatabaseFile databaseFile) {
        ChartTitle title = properties.getChartAttributes().getChartTitle();
        String titleLine1 = null;
        String operation = (properties.getIoProcess() == IOProcess.READ ? "Read" : "Write");
        switch (properties.getChartType()) {
            case FILE_COMPARISON_AGGREGATE:
                titleLine1 = operation + " Latency Compared to File Averages";
                break;
            case FILE_COMPARISON_DRIVE:
                titleLine1 = operation + " Latency Compared to Top Files on Drive";
                break;
            case FILE_COMPARISON_INSTANCE:
                titleLine1 = operation + " Latency Compared to Top Files in Instance";
                break;
            case LATENCY_SCORE:
                titleLine1 = operation + " Performance for File";
                break;
            case THROUGHPUT_ANALYSIS:
                titleLine1 = operation + " Throughput vs Latency";
                break;
            case TYPICAL_HOUR:
                titleLine1 = operation + " Latency: Actual vs Typical";
                break;
            default:
        }

        // Chart types not listed above leave the first line out rather than adding an empty line.
        if (titleLine1 != null) {
            title.addLine(titleLine1);
        }
        // The file name line needs both a file and the option set; a null file just omits it.
        if (databaseFile != null && properties.getShowFileNameInTitle()) {
            title.addLine(databaseFile.getName());
        }
        if (properties.getShowDateRangeInTitle()) {
            DateFormat hourDayFormat = DateFormatFactory.getShortHourDayFormat();
            DateFormat timeSliceFormat = DateFormatFactory.getLongTimeSliceFormat();
            Date startDate = new Date(properties.getStartTime());
            Date endDate = new Date(properties.getEndTime());
            // The date is taken from the start only. A range that crosses midnight shows the start
            // date with the end time alone.
            String dateRangeLine = hourDayFormat.format(startDate) + " - "
                    + timeSliceFormat.format(startDate) + " to "
                    + timeSliceFormat.format(endDate);
            title.addLine(dateRangeLine);

        }
    }

    /**
     * The default title for a metric report chart.  The title describes the metric, the database
     * and the date range of the report.
     *
     * @param metricReport The report that is having a chart built for it
     */
    public static void addTitle(MetricReport metricReport) {
        ChartTitle title = metricReport.getChartProperties().getChartAttributes().getChartTitle();
        configureTitleLines(title,
                metricReport.getChartProperties().getChartAttributes().getChartSize().getWidth(),
                true,
                metricReport.getMetricInstance().getDisplayName(), //line 1
                metricReport.getDatabase().getName(), // line 2
                getDateRangeLine(metricReport.getTemporalProperties())); // line 3

        // The VM line is added only for vSphere VM metrics, and always after the three standard
        // lines.
        if (metricReport.getMetricInstance().getMetricSource() == MetricSource.VSPHERE
                && metricReport.getMetricInstance().getMonitoredEntityType() == MonitoredEntityType.VSPHERE_VM) {
            //for vSphere VMs also show the virtual machine name
            title.addLine("VM: " + metricReport.getDatabase().getVirtualMachineName());
        }
    }

    /**
     * Generates a title with description, database and date range, each on its own line.
     *
     * @param trendChartProperties The chart properties
     */
    public static void addTitle(TrendChartProperties trendChartProperties) {
        //simply delegate
        addTitle(trendChartProperties, true, trendChartProperties.getIncludeDateRangeInTitle(), true);
    }

    /**
     * Generates a title with database name and date range.
     *
     * @param properties The chart properties
     * @param includeDatabaseName true if the database name should be included in the title.
     * @param includeDateRange true if date range should be included in the title.
     * @param useNewLineDelimiter true if the title lines (description, database, date range) are to be
     * added as separate lines instead of being joined with the pipe delimiter.
     */
    public static void addTitle(TrendChartProperties properties, boolean includeDatabaseName, boolean includeDateRange,
            boolean useNewLineDelimiter) {
        ChartTitle title = properties.getChartAttributes().getChartTitle();
        String descriptionLine = getTitleDescriptionLine(properties);
        String databaseNameLine = null;
        // The database name is skipped when it is not requested or when there is no database. The
        // detail overload below has no null check.
        if (includeDatabaseName && properties.getDatabase() != null) {
            databaseNameLine = properties.getDatabase().getName();
        }
        String dateRangeLine = (includeDateRange ? getDateRangeLine(properties.getTemporalProperties()) : null);
        configureTitleLines(title, properties.getChartAttributes().getChartSize().getWidth(),
                useNewLineDelimiter, descriptionLine, databaseNameLine, dateRangeLine);

        //add dimension caveat line
        String dimensionCaveatLine = getDimensionCaveatLine(properties);
        if (dimensionCaveatLine != null) {
            title.addLine(dimensionCaveatLine);
        }

        //add temporal data portion of chart title
        TrendDataTemporalProperties aTemporalProperties = properties.getTemporalProperties();
        StringBuilder sb = new StringBuilder();
        // Weekday names are joined by commas with no spaces. A single day uses the singular
        // "Selected Day: ".
        if (aTemporalProperties.dataIsLimitedByWeekdays()) {
            int[] weekdays = aTemporalProperties.getWeekdaysToReport();
            sb.append("Selected Day").append((weekdays.length > 1 ? "s: " : ": "));
            // The weekday limit implies at least one entry; an empty array would throw here.
            sb.append(DateTimeUtils.getWeekdayName(weekdays[0]));
            for (int i = 1; i < weekdays.length; i++) {
                sb.append(",").append(DateTimeUtils.getWeekdayName(weekdays[i]));
            }
        }
        // Hourly distribution charts already spread data across the hours of the day, so no daily
        // time range is added for them.
        if (!properties.getTrendChartType().isHourlyDistribution()) {
            if (aTemporalProperties.dataIsLimitedByHours()) {
                if (aTemporalProperties.dataIsLimitedByWeekdays()) {
                    // The spacing separates the weekday list from the hour range when both are on
                    // the same line.
                    sb.append("     ");
                }
                sb.append("Daily Time Range: ");
                sb.append(DateTimeUtils.formatHourNumber(aTemporalProperties.getStartHour()));
                // The end hour is inclusive, so one is added to show the end of the range. For
                // example, hours 9 to 17 display as 9-18.
                sb.append("-").append(DateTimeUtils.formatHourNumber(aTemporalProperties.getEndHour() + 1));
            }

        }
        // A line is added only when weekdays or hours actually limit the data.
        if (sb.length() > 0) {
            title.addLine(sb.toString());
        }
    }

    /**
     * Generates a title with description, database and, if requested, date range.
     *
     * @param properties The chart properties
     */
    public static void addTitle(DetailChartProperties properties) {
        ChartTitle title = properties.getChartAttributes().getChartTitle();
        // The system-generated prefix, if any, is added before the description and becomes the
        // first title line.
        if (StringUtils.hasText(properties.getSystemGeneratedTitlePrefix())) {
            title.addLine(properties.getSystemGeneratedTitlePrefix());
        }
        String descriptionLine = getTitleDescriptionLine(properties);
        String dateRangeLine = null;
        if (properties.getIncludeDateRangeInTitle()) {
            dateRangeLine = getDateRangeLine(properties);
        }
        configureTitleLines(title, properties.getChartAttributes().getChartSize().getWidth(),
                true, descriptionLine, properties.getDatabase().getName(), dateRangeLine);

        //add dimension caveat line
        String dimensionCaveatLine = getDimensionCaveatLine(properties);
        if (dimensionCaveatLine != null) {
            title.addLine(dimensionCaveatLine);
        }
    }

    /**
     * Configure the lines for the chart title by analyzing the amount of information to include
     * and the width of the chart to create the title lines.
     *
     * @param title The complete chart title that is being modified.
     * @param chartWidthCols The width of the chart where width >= ChartSize.REPORT_LARGE.getWidth()
     * indicates to use full size and width < that to use small size
     * @param useNewLine whether or not to use multiple lines
     * @param descriptionLine the part of title that describes the chart.  Always included.
     * @param databaseNameLine the part of title that names the database.  May be null.
     * @param dateRangeLine the part of title that indicates the date range of the chart data.
     * May be null.
     */
    private static void configureTitleLines(ChartTitle title, int chartWidthCols, boolean useNewLine,
            String descriptionLine, String databaseNameLine, String dateRangeLine) {
        //build the title lines
        if (useNewLine) {
            // In newline mode each non-null part gets its own line and the width is ignored.
            title.addLine(descriptionLine);
            if (databaseNameLine != null) {
                title.addLine(databaseNameLine);
            }
            if (dateRangeLine != null) {
                title.addLine(dateRangeLine);
            }
        } else {
            int titleLineSize;

            // The description is required here. A null description would make this constructor
            // throw, unlike the optional database and date lines.
            StringBuilder descriptionBuffer = new StringBuilder(descriptionLine);
            if (databaseNameLine != null) {
                descriptionBuffer.append(PIPE_TITLE_LINE_DELIMITER).append(databaseNameLine);
            }
            if (dateRangeLine != null) {
                //depending on large or small chart size, use one or two lines
                if (chartWidthCols >= ChartSize.REPORT_LARGE.getWidth()) {
                    titleLineSize = TITLE_LINE_MAX_LENGTH_LARGE;
                } else {
                    titleLineSize = TITLE_LINE_MAX_LENGTH_SMALL;
                }
                // The delimiter length is counted because the date range would be joined with it.
                // For example, on a small chart a 40-character description plus 5 plus a
                // 30-character date is exactly 75, which still fits on one line. 76 or more splits
                // it.
                if (descriptionBuffer.length() + PIPE_TITLE_LINE_DELIMITER.length()
                        + dateRangeLine.length() > titleLineSize) {
                    //put it on a new line
                    title.addLine(descriptionBuffer.toString());
                    title.addLine(dateRangeLine);
                } else {
                    descriptionBuffer.append(PIPE_TITLE_LINE_DELIMITER).append(dateRangeLine);
                    title.addLine(descriptionBuffer.toString());
                }
            } else {
                //just the line with the description and database name
                title.addLine(descriptionBuffer.toString());
            }
        }
    }

    /**
     * Specialized method to handle 2-line title when not enough room on single line of text.
     *
     * @param trendChartProperties The chart properties
     * @param dbCluster The database group to have its name shown
     */
    public static void addTitleToRACOverheadReport(TrendChartProperties trendChartProperties, DatabaseGroup dbCluster) {
        ChartTitle title = trendChartProperties.getChartAttributes().getChartTitle();
        StringBuilder line1 = new StringBuilder();
        line1.append("RAC vs Non-RAC Event Report").append(PIPE_TITLE_LINE_DELIMITER);
        line1.append("RAC: ").append(dbCluster.getName());
        if (trendChartProperties.getIncludeDateRangeInTitle()) {
            String dateRangeTitleLine = getDateRangeLine(trendChartProperties.getTemporalProperties());
            int maxLength;
            if (trendChartProperties.getChartAttributes().getChartSize().getWidth() >= ChartSize.REPORT_LARGE.getWidth()) {
                maxLength = TITLE_LINE_MAX_LENGTH_LARGE;
            } else {
                maxLength = TITLE_LINE_MAX_LENGTH_SMALL;
            }
            // The fit check here counts only the two parts and not the delimiter added between
            // them. A joined line can therefore come out up to 5 characters over the limit.
            if (line1.length() + dateRangeTitleLine.length() > maxLength) {
                title.addLine(line1.toString());
                title.addLine(dateRangeTitleLine);
            } else {
                line1.append(PIPE_TITLE_LINE_DELIMITER);
                line1.append(dateRangeTitleLine);
                title.addLine(line1.toString());
            }
        } else {
            title.addLine(line1.toString());
        }
    }

    /**
     * Specialized method to handle 2-line title when not enough room on single line of text.
     *
     * @param properties The chart properties
     * @param group The database group whose name shall be shown
     */
    public static void addTitleToDatabaseGroupReport(TrendChartProperties properties, DatabaseGroup group) {
        ChartTitle title = properties.getChartAttributes().getChartTitle();
        StringBuilder line1 = new StringBuilder();
        // The top-N count and the series description are inserted as is; the "s" is appended to
        // pluralise the description.
        line1.append("Top ").append(properties.getTopN()).append(" ");
        line1.append(properties.getSeriesDimension().getDescription());
        line1.append("s by Total Wait across Instances");

        line1.append(PIPE_TITLE_LINE_DELIMITER);

        // The prefix is chosen by group type: RAC, CDB, and anything else falls back to "Group: ".
        if (group.getGroupType() == DatabaseGroupType.RAC) {
            line1.append("RAC: ");
        } else if (group.getGroupType() == DatabaseGroupType.CDB) {
            line1.append("CDB Group: ");
        } else {
            line1.append("Group: ");
        }
        // The group name is HTML-escaped here, so the title text may hold entities rather than the
        // raw name. The RAC overhead report appends its name unescaped.
        line1.append(StringUtils.escapeHTML(group.getName()));

        if (properties.getIncludeDateRangeInTitle()) {
            String dateRangeTitleLine = getDateRangeLine(properties.getTemporalProperties());
            int maxLength;
            if (properties.getChartAttributes().getChartSize().getWidth() >= ChartSize.REPORT_LARGE.getWidth()) {
                maxLength = TITLE_LINE_MAX_LENGTH_LARGE;
            } else {
                maxLength = TITLE_LINE_MAX_LENGTH_SMALL;
            }
            // Same fit test as the RAC report: line length plus date length against the
            // width-based limit, with the delimiter not counted.
            if (line1.length() + dateRangeTitleLine.length() > maxLength) {
                title.addLine(line1.toString());
                title.addLine(dateRangeTitleLine);
            } else {
                line1.append(PIPE_TITLE_LINE_DELIMITER);
                line1.append(dateRangeTitleLine);
                title.addLine(line1.toString());
            }
        } else {
            title.addLine(line1.toString());
        }
    }

    /**
     * Specialized method to handle 2-line title when not enough room on single line of text.
     *
     * @param trendChartProperties The chart properties
     * @param group The group whose name shall be shown
     */
    public static void addTitleToBalanceReport(TrendChartProperties trendChartProperties, DatabaseGroup group) {
        ChartTitle title = trendChartProperties.getChartAttributes().getChartTitle();
        StringBuilder line1 = new StringBuilder();

        if (trendChartProperties.getTrendChartType() == TrendChart.TOP_INSTANCES_BY_RAC_WAIT) {
            line1.append("Balance Report (RAC Events)").append(PIPE_TITLE_LINE_DELIMITER);
            // Only the RAC wait chart type gets the "RAC Events" wording. Every other chart type
            // is labelled as all events with a generic group prefix.
            line1.append("RAC: ").append(StringUtils.escapeHTML(group.getName()));
        } else {
            line1.append("Balance Report (All Events)").append(PIPE_TITLE_LINE_DELIMITER);
            line1.append("Group: ").append(StringUtils.escapeHTML(group.getName()));
        }
        if (trendChartProperties.getIncludeDateRangeInTitle()) {
            String dateRangeTitleLine = getDateRangeLine(trendChartProperties.getTemporalProperties());
            int maxLength;
            if (trendChartProperties.getChartAttributes().getChartSize().getWidth() >= ChartSize.REPORT_LARGE.getWidth()) {
                maxLength = TITLE_LINE_MAX_LENGTH_LARGE;
            } else {
                maxLength = TITLE_LINE_MAX_LENGTH_SMALL;
            }
            // Same fit test as the other group reports. An over-long result puts the date range on
            // a second line.
            if (line1.length() + dateRangeTitleLine.length() > maxLength) {
                title.addLine(line1.toString());
                title.addLine(dateRangeTitleLine);
            } else {
                line1.append(PIPE_TITLE_LINE_DELIMITER);
                line1.append(dateRangeTitleLine);
                title.addLine(line1.toString());
            }
        } else {
            title.addLine(line1.toString());
        }
    }

    /**
     * Gets the primary title part that describes the type of data shown.
     *
     * @param detailProperties The chart properties
     * @return Descriptive title line to add to the chart
     */
    private static String getTitleDescriptionLine(DetailChartProperties detailProperties) {
        DataDimension categoryDimension = detailProperties.getCategoryDimension();
        DataDimension seriesDimension = detailProperties.getSeriesDimension();
        DatabaseWaitCategory waitCategory = null;
        //there is some additional information to display for Waits if a single wait category is filtered for
        List waitTypes = detailProperties.getDimensionFilters().get(DataDimension.WAIT_TYPE);
        // Only the first wait-type filter is used, and only if it parses as an integer. Several
        // filters or a non-numeric one leave the wait category null, and no category name is
        // shown.
        if (waitTypes != null && !waitTypes.isEmpty() && StringUtils.isInteger((String) waitTypes.get(0))) {
            waitCategory = DatabaseWaitCategory.fromId(Integer.parseInt((String) waitTypes.get(0)));
        }

        //real time and time series charts are simpler
        if (categoryDimension == DataDimension.TIMESLICE) {
            //build: "Top Wait[ CPU] Events By Database"
            String r = "";
            // The wait category name is only inserted when waits are the series dimension. A
            // wait-type filter on other dimensions does not change the title.
            if (seriesDimension == DataDimension.WAIT && waitCategory != null) {
                r = waitCategory.getDisplayName() + " ";
            }
            String seriesDescription = detailProperties.getSeriesDimension().getDescription() + "s";
            // MySQL and MariaDB label waits as "Waits (States)" instead of the generic plural.
            if ((DatabaseType.MYSQL == detailProperties.getDatabaseType()
                    || DatabaseType.MARIADB == detailProperties.getDatabaseType())
                    && seriesDimension == DataDimension.WAIT) {
                seriesDescription = "Waits (States)";
            }
            //need "Blocking Sessions" for Blocking session time series chart and "Root Blockers"
            //for Root Blockers time series chart.
            String filterDescription = "";
            if (detailProperties.getBlockingChartFilter().isBlockingChart()) {
                filterDescription = detailProperties.getBlockingChartFilter().getDescription() + " ";
                // A root-blocker chart returns only the filter description with a trailing space,
                // and no "Top" or series text.
                if (detailProperties.getBlockingChartFilter().isRootBlockingChart()) {
                    //note that the word Top is omitted
                    return filterDescription;
                }
            }
            //just assume Top event types, not specified general statements
            return "Top " + filterDescription + r + seriesDescription;
        } else {
            // Real-time requests are handled before the SQL and blocking checks, so they always
            // get the "in last N minutes" form.
            if (detailProperties.isRealTimeDataRequest()) {
                return "Top " + categoryDimension.getDescription() + "s in last "
                        + detailProperties.getMinutesOfRealTimeData() + " minutes";
            }
            if (categoryDimension == DataDimension.SQL  ) {
                List blockingSessionFilters = detailProperties.getDimensionFilters().get(DataDimension.BLOCKING_SESSION);
                // Only the first blocking-session filter value appears in the title.
                if (blockingSessionFilters != null && !blockingSessionFilters.isEmpty()) {
                    //special title for category dimension of SQL and series dimension of BLOCKING_SESSION as
                    // this is showing all SQL executed by the blocking session during them holding the lock
                    return "SQL Statements Executed by Blocking Session " + (String) blockingSessionFilters.get(0)
                            + " while Holding the Lock";
                }
            }
            //build: "Top Wait[ CPU] Events"
            String r = "";
            // For non-timeslice charts, the wait category applies when waits are the category
            // dimension rather than the series.
            if (categoryDimension == DataDimension.WAIT && waitCategory != null) {
                r = waitCategory.getDisplayName() + " ";
            }
            String categoryDescription = categoryDimension.getDescription() + "s";
            if ((DatabaseType.MYSQL == detailProperties.getDatabaseType()
                    || DatabaseType.MARIADB == detailProperties.getDatabaseType())
                    && categoryDimension == DataDimension.WAIT) {
                categoryDescription = "Waits (States)";
            }
            return "Top " + r + categoryDescription;
        }
    }

    /**
     * Gets the primary title part that describes the type of data shown.
     *
     * @param trendProperties The chart properties
     * @return Descriptive title line to add to the chart
     */
    public static String getTitleDescriptionLine(TrendChartProperties trendProperties) {
        StringBuilder sb = new StringBuilder();
        TrendChart trendChartType = trendProperties.getTrendChartType();
        if (trendChartType == TrendChart.TOP_FILES_BY_READ_SCORE) {
            sb.append("Read Performance by File");
        } else if (trendChartType == TrendChart.TOP_FILES_BY_WRITE_SCORE) {
            sb.append("Write Performance by File");
        } else if (trendChartType == TrendChart.TOP_INSTANCES) {
            sb.append("Total Wait by Database Instance");
        } else if (trendChartType.isDistributionChart()) {
            // Hourly distributions are a subset of distribution charts. They get the "Typical Day
            // of" prefix ahead of the wait wording.
            if (trendChartType.isHourlyDistribution()) {
                sb.append("Typical Day of ");
            }
            if (trendChartType == TrendChart.WAIT_DISTRIBUTION_FOR_INSTANCE
                    || trendChartType == TrendChart.WAIT_DISTRIBUTION_FOR_SQL) {
                sb.append("Wait");
            } else if (trendChartType == TrendChart.SQL_DISTRIBUTION_FOR_INSTANCE
                    || trendChartType == TrendChart.SQL_DISTRIBUTION_FOR_WAIT) {
                sb.append("SQL Wait");
            } else {
                // Distribution charts other than the four named wait/SQL ones take their wording
                // from the secondary dimension. That dimension must be set for those types.
                sb.append(trendProperties.getSecondaryDimension().getDescription()).append(" Wait");
            }

            if (trendProperties.getFixedDimension() != null) {
                sb.append(" for ");
                // A fixed wait dimension is named by the parameter alone, so the title reads "for
                // <wait>" rather than "for Wait <wait>".
                if (trendProperties.getFixedDimension() != DataDimension.WAIT) {
                    sb.append(trendProperties.getFixedDimension().getDescription()).append(" ");
                }
                sb.append(trendProperties.getFixedParameterName());
            }
        } else if (trendChartType == TrendChart.TOP_WAITS_FOR_SQL) {
            sb.append("Total Wait Time for SQL ").append(trendProperties.getFixedParameterName());
        } else if (trendChartType == TrendChart.ONE_SQL_AVERAGE) {
            sb.append("Average Wait Time per Execution for SQL ");
            sb.append(trendProperties.getFixedParameterName());
        } else if (trendChartType == TrendChart.ONE_SQL_STATISTIC) {
            sb.append(trendProperties.getSQLStatisticType().getName())
                    .append(" for SQL ").append(trendProperties.getFixedParameterName());
        } else if (trendChartType == TrendChart.ONE_SQL_PER_EXEC_STATISTIC) {
            sb.append(trendProperties.getSQLStatisticType().getName())
                    .append(" per Exececution")
                    .append(" for SQL ").append(trendProperties.getFixedParameterName());
        } else if (trendChartType == TrendChart.ALL_WAITS_IN_CATEGORY) {
            sb.append("Total ").append(trendProperties.getWaitCategory().getDisplayName()).append(" Wait");
        } else if (trendChartType == TrendChart.FILE_VS_OTHER_WAITS) {
            sb.append("File vs. Other Wait");
        } else {
            //DataParameterSelectionMode
            TrendDataParameterSelectionMode mode = trendProperties.getParameterSelectionMode();
            // Selection modes other than the three named ones add no prefix.
            if (mode == TrendDataParameterSelectionMode.TOP_PARAMETERS) {
                sb.append("Top ");
                // The blocking filter description is added only in top-parameter mode; RAC and
                // user-defined modes ignore it.
                if (trendProperties.getBlockingChartFilter() != BlockingChartFilter.NONE) {
                    sb.append(trendProperties.getBlockingChartFilter().getDescription()).append(" ");
                }
            } else if (mode == TrendDataParameterSelectionMode.RAC_EVENTS) {
                sb.append("RAC ");

            } else if (mode == TrendDataParameterSelectionMode.USER_DEFINED) {
                sb.append("Specified ");
            }

            //special wait category phrase for that chart type
            if (trendChartType == TrendChart.TOP_WAITS_IN_CATEGORY) {
                sb.append(trendProperties.getWaitCategory().getDisplayName()).append(" ");
            }

            //wait or SQL or internal stat series description and add "s"
            String seriesDescription = trendProperties.getTrendChartType().getSeriesDescription() + "s";

            // For MySQL and MariaDB this replacement applies only to the top-waits chart type.
            if ((DatabaseType.MYSQL == trendProperties.getDatabaseType()
                    || DatabaseType.MARIADB == trendProperties.getDatabaseType())
                    && trendChartType == TrendChart.TOP_WAITS) {
                seriesDescription = "Waits (States)";
            }

            sb.append(seriesDescription);
            //add ranking metric if applicable
            if (trendProperties.hasFixedDimension()) {
                sb.append(" for ");
                sb.append(trendProperties.getFixedDimension().getDescription()).append(" ");
                sb.append(trendProperties.getFixedParameterName());
            } else if (trendChartType == TrendChart.TOP_SQL_AVERAGE) {
                sb.append(" by Average Wait per Execution");
            }
        }
        return sb.toString();
    }

    /**
     * Gets the date range portion of title for chart.
     *
     * @param temporalProperties Temporal properties specify the date range and categories of
     * dates when the metric report is supposed to be run.
     * @return The Date range portion of chart's title.
     */
    private static String getDateRangeLine(TrendDataTemporalProperties temporalProperties) {
        String dateRangeTitle = null;
        long startTime = temporalProperties.getStartTime();
        long endTime = temporalProperties.getEndTime();

        //year, quarter and month durations get a named title, all others a date range
        TrendDataDuration dataDuration = temporalProperties.getDataDuration();
        if (dataDuration == TrendDataDuration.SPECIFIC_YEAR) {
            //build the year from the date 30 days after the start time
            int[] dateValues = DateTimeUtils.getDateValues(DateTimeUtils.addDays(startTime, 30));
            dateRangeTitle = String.valueOf(dateValues[3]);
        } else if (dataDuration == TrendDataDuration.CURRENT_QUARTER
                || dataDuration == TrendDataDuration.SPECIFIC_QUARTER
                || dataDuration == TrendDataDuration.PREVIOUS_QUARTER) {
            int[] dateValues = DateTimeUtils.getDateValues(startTime);
            // The quarter is read as a zero-based index (0 to 3) from the start time. Any other
            // value leaves the title null, so the generic date range below is used instead.
            switch (dateValues[2]) {
                case 0:
                    dateRangeTitle = "First Quarter " + dateValues[3];
                    break;
                case 1:
                    dateRangeTitle = "Second Quarter " + dateValues[3];
                    break;
                case 2:
                    dateRangeTitle = "Third Quarter " + dateValues[3];
                    break;
                case 3:
                    dateRangeTitle = "Fourth Quarter " + dateValues[3];
                    break;
                default:
                //can't happen
                }
        } else if (dataDuration == TrendDataDuration.CURRENT_MONTH
                || dataDuration == TrendDataDuration.SPECIFIC_MONTH
                || dataDuration == TrendDataDuration.PREVIOUS_MONTH) {
            //15 days after the start time
            Date middleOfAmonth = new Date(startTime + 1296000000L);
            SimpleDateFormat monthSdf = DateFormatFactory.getFullMonthYearFormat();
            dateRangeTitle = monthSdf.format(middleOfAmonth);
        }
        //all other cases
        if (dateRangeTitle == null) {
            SimpleDateFormat dateFormat = DateFormatFactory.getMediumDayFormat();
            String startDateString = dateFormat.format(new Date(startTime));
            String endDateString = dateFormat.format(new Date(endTime));
            dateRangeTitle = startDateString;
            // When both ends format to the same day, only one date is shown rather than "X to X".
            if (!startDateString.equals(endDateString)) {
                dateRangeTitle += " to " + endDateString;
            }
        }
        return dateRangeTitle;
    }

    /**
     * Gets the date range portion of title for chart.
     *
     * @param detailProperties The chart properties
     * @return The Date range portion of chart's title.
     */
    private static String getDateRangeLine(DetailChartProperties detailProperties) {
        String titleLine = null;
        DateFormat dateFormat = null;
        long startTime = detailProperties.getStartTime();
        long endTime = detailProperties.getEndTime();

        if (detailProperties.isTimesliceChart()) {
            //a range of exactly one day starting at midnight shows only the date;
            //otherwise show the start and end times, with the end date too if it differs
            long startTimeMidnight = DateTimeUtils.getTimeAtMidnight(startTime);
            // Both conditions must hold to show just the date: the start is exactly midnight and
            // the span is exactly 86,400,000 ms (24 hours). A span of 24 hours plus one ms gets
            // the full time range.
            if (startTime == startTimeMidnight
                    && endTime - startTime == 86400000L) {
                DateFormat mediumDayFormat = DateFormatFactory.getMediumDayFormat();
                titleLine = mediumDayFormat.format(new Date(startTime));
            } else {
                //ranges of at least one minute use the time slice format
                DateFormat timeSliceFormat;
                // Spans under 60,000 ms (one minute) switch to the long time format. Two ends
                // inside the same minute would otherwise format to the same time slice.
                if (endTime - startTime >= 60000L) {
                    timeSliceFormat = DateFormatFactory.getLongTimeSliceFormat();
                } else {
                    timeSliceFormat = DateFormatFactory.getLongTimeFormat();
                }
                // The end's midnight is compared with the start's midnight. If they match, the
                // date is printed once and only the times differ.
                if (DateTimeUtils.getTimeAtMidnight(endTime) == startTimeMidnight) {
                    //same date
                    DateFormat mediumDayFormat = DateFormatFactory.getMediumDayFormat();
                    titleLine = mediumDayFormat.format(new Date(startTime)) + " - "
                            + timeSliceFormat.format(new Date(startTime)) + " to ";
                    Date endDate = new Date(endTime);
                    // With unpublished data included, the end may lie in the future. It is clamped
                    // to the current time so the title does not claim data that does not exist
                    // yet.
                    if (detailProperties.getIncludeUnpublishedData()) {
                        long nowTime = System.currentTimeMillis();
                        // The clamp only ever pulls the end earlier; an end in the past is kept as
                        // is.
                        if (endTime > nowTime) {
                            endDate = new Date(nowTime);
                        }
                    }
                    titleLine += timeSliceFormat.format(endDate);
                } else {
                    DateFormat hourDayFormat = DateFormatFactory.getShortHourDayFormat();
                    titleLine = hourDayFormat.format(new Date(startTime)) + " "
                            + timeSliceFormat.format(new Date(startTime)) + " to ";
                    Date endDate = new Date(endTime);
                    if (detailProperties.getIncludeUnpublishedData()) {
                        long nowTime = System.currentTimeMillis();
                        if (endTime > nowTime) {
                            endDate = new Date(nowTime);
                        }
                    }
                    // On a different-day range, both ends carry their own date plus time.
                    titleLine += hourDayFormat.format(endDate) + " " + timeSliceFormat.format(endDate);
                }
            }
        }
        //Real Time Data - show the time of the last refresh
        else if (detailProperties.isRealTimeDataRequest()) {
            dateFormat = DateFormatFactory.getMediumDayFormat();
            DateFormat timeFormat = DateFormatFactory.getLongTimeSliceFormat();
            Date startDate = new Date(detailProperties.getStartTime());
            // Real-time charts show only the start time as "As of"; the end time is not used here.
            titleLine = "As of " +  dateFormat.format(startDate) + " - " + timeFormat.format(startDate);
        } else {
            // The day test and the minute test both use the unclamped end time. Clamping happens
            // only after the formats are chosen, so a clamped end never changes which format is
            // used.
            boolean sameDay = DateTimeUtils.inSameDay(startTime, endTime);
            DateFormat dateFomat2;
            if (sameDay) {
                dateFomat2 = DateFormatFactory.getMediumDayFormat();
            } else {
                dateFomat2 = DateFormatFactory.getShortHourDayFormat();
            }
            //ranges of at least one minute use the time slice format
            DateFormat timeFormat;

            if (endTime - startTime >= 60000L) {
                timeFormat = DateFormatFactory.getLongTimeSliceFormat();
            } else {
                timeFormat = DateFormatFactory.getLongTimeFormat();
            }

            // The clamp changes the local endTime only. The properties object keeps its original
            // end time.
            if (detailProperties.getIncludeUnpublishedData()) {
                //for case including real time data, finalize the range
                long nowTime = System.currentTimeMillis();
                if (endTime > nowTime) {
                    endTime = nowTime;
                }
            }
            Date startDate = new Date(startTime);
            Date endDate = new Date(endTime);
            if (sameDay) {
                titleLine = dateFomat2.format(startDate) + " - " + timeFormat.format(startDate)
                        + " to " + timeFormat.format(endDate);
            } else {
                titleLine = dateFomat2.format(startDate) + " " + timeFormat.format(startDate)
                        + " to " + dateFomat2.format(endDate) + " " + timeFormat.format(endDate);
            }
        }
        return titleLine;
    }

    /**
     * If the report has a dimension that represents waits, then an additional note could be added
     * under the title to clarify the meaning of 'wait' in that report.
     *
     * @param properties The chart properties
     * @return Add a caveat for the reader to consider to help interpret the wait data.
     */
    private static String getDimensionCaveatLine(DataDimensionChartProperties properties) {
        //only charts whose data value type is wait time get a caveat
        if (properties.getDataValueType() == DataValueType.WAIT_TIME) {
            if (properties.getCategoryDimension() == DataDimension.PLAN
                    || properties.getSeriesDimension() == DataDimension.PLAN) {
                return PLAN_CAVEAT_LINE;
            } else if (properties.getCategoryDimension() == DataDimension.OBJECT
                    || properties.getSeriesDimension() == DataDimension.OBJECT) {
                return OBJECT_CAVEAT_LINE;
            } else if (properties.getCategoryDimension() == DataDimension.FILE
                    || properties.getSeriesDimension() == DataDimension.FILE
                    || properties.getCategoryDimension() == DataDimension.DRIVE
                    || properties.getSeriesDimension() == DataDimension.DRIVE) {
                return FILE_CAVEAT_LINE;
            } else if (properties.getCategoryDimension() == DataDimension.WAIT_INSTRUMENT
                    || properties.getSeriesDimension() == DataDimension.WAIT_INSTRUMENT) {
                // MariaDB gets its own wording; every other database type gets the MySQL text.
                if (DatabaseType.MARIADB == properties.getDatabaseType()) {
                    return WAIT_INSTRUMENT_MARIADB_CAVEAT_LINE;
                }
                return WAIT_INSTRUMENT_CAVEAT_LINE; // MySQL
            } else if (properties.getCategoryDimension() == DataDimension.OPERATION
                    || properties.getSeriesDimension() == DataDimension.OPERATION) {
                if (DatabaseType.MARIADB == properties.getDatabaseType()) {
                    return OPERATION_MARIADB_CAVEAT_LINE;
                }
                return OPERATION_CAVEAT_LINE; // MySQL
            } else if ((DatabaseType.MYSQL == properties.getDatabaseType()
                    || DatabaseType.MARIADB == properties.getDatabaseType())
                    && (properties.getCategoryDimension() == DataDimension.PROGRAM
                    || properties.getSeriesDimension() == DataDimension.PROGRAM)) {
                return PROGRAMS_MYSQL_CAVEAT_LINE;
            }
        }
        // Null means no caveat line, and callers skip adding one.
        return null;
    }
}
