/*
 * Prepares the model for the advanced report editing page. handleRequest reads the report and
 * trend parameters, checks the user and the license state, and then takes one of two paths. It
 * either loads a saved report or starts from a database and a chart type. Either way it fills
 * lists of granularities, durations, data-range messages and, for resource-metric charts, the
 * available metrics. Repository, security and other failures each render the "error" view with
 * their own message. The private helpers build the user-defined parameter string, the sorted
 * metric list and the date-range text that handleRequest puts into the model.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.DataRange;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.TrendDataRange;
import com.zaltadex.iwc.metrics.domain.Metric;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractChartController;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class ReportAdvancedController extends AbstractChartController
{

    /**
     * The comparator used by the list of metric names.
     */
    private final Comparator<Metric> metricComparator = new Comparator<Metric>()
    {
        @Override
        public int compare(Metric arg1, Metric arg2)
        {
            return arg1.getDisplayName().compareToIgnoreCase(arg2.getDisplayName());
        }
    };
    /**
     * Must be injected before any resource-metric request, because addMetricList calls it without
     * a null check.
     */
    private MetricDataProviderService metricDataProvider;


    public void setMetricDataProvider(MetricDataProviderService metricDataProvider)
    {
        this.metricDataProvider = metricDataProvider;
    }


    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
                                      HttpServletResponse response)
            throws Exception
    {
        // A null id here, together with a non-blank rptId, selects the saved-report path below.
        Integer databaseId = getDatabaseId(request, "db_id");
        String type = request.getParameter("type");
        String sql = request.getParameter("sql");
        String plan = request.getParameter("plan");
        String wait = request.getParameter("wait");
        String metricHash = request.getParameter("metricHash");
        String name = request.getParameter("rptName");
        String title = request.getParameter("rptTitle");
        String description = request.getParameter("rptDesc");
        String nTop = request.getParameter("topN");
        String waitType = request.getParameter("racWaits");
        String userParams = request.getParameter("ud");
        String id = request.getParameter("rptId");

        //Trend report params
        String tsDurationParam = request.getParameter("ts");
        String granularityParam = request.getParameter("granularity");
        String resolutionParam = request.getParameter("resolution");
        String customStartHourParam = request.getParameter("startHour");
        String customEndHourParam = request.getParameter("endHour");
        String weekDaysParam = request.getParameter("weekDays");
        String customStartDateParam = request.getParameter("startDate");
        String customEndDateParam = request.getParameter("endDate");
        String lastNParam = request.getParameter("lastN");
        String daysEndingParam = request.getParameter("daysEnding");
        String specificDateParam = request.getParameter("specificDate");
        String specificMonthParam = request.getParameter("specificMonth");
        String specificYearParam = request.getParameter("specificYear");
        String specificQuarterParam = request.getParameter("specificQuarter");

        if (logger.isDebugEnabled())
        {
            logger.debug("Database Id {}", databaseId);
            logger.debug("ReportType {}", type);
            logger.debug("SQL hash: {}", sql);
            logger.debug("Plan hash: {}", plan);
            logger.debug("Wait Event: {}", wait);
            logger.debug("Metric hash: {}", metricHash);
            logger.debug("Report Name: {}", name);
            logger.debug("Report Title: {}", title);
            logger.debug("Report Desc: {}", description);
            logger.debug("topN: [{}]", nTop);
            logger.debug("racWaits: [{}]", waitType);
            logger.debug("userDefined: [{}]", userParams);
            logger.debug("TimeSpan: [{}]", tsDurationParam);
            logger.debug("Granularity: [{}]", granularityParam);
            logger.debug("Resolution: [{}]", resolutionParam);
            logger.debug("Custom StartHour: [{}] EndHour: [{}]", customStartHourParam, customEndHourParam);
            logger.debug("Custom StartDate: [{}] EndDate: [{}]", customStartDateParam, customEndDateParam);
            logger.debug("weekDays: [{}]", weekDaysParam);
            logger.debug("Last N Days: [{}] Days Ending: [{}]", lastNParam, daysEndingParam);
            logger.debug("Specific Date: [{}]", specificDateParam);
            logger.debug("Specific Month: [{}]", specificMonthParam);
            logger.debug("Specific Year: [{}]", specificYearParam);
            logger.debug("Specific Quarter: [{}]", specificQuarterParam);
            logger.debug("Report ID: [{}]", id);
        }

        IgniteUserDetails userDetails = getIgniteUserDetails();
        Map<String, Object> model = getModelMap(request, response);

        // These lists go into the model before the user check; the no-user branch returns a
        // different ModelAndView that does not use this model.
        model.put("startTimes", startTimes);
        model.put("endTimes", endTimes);
        model.put("weekDaysList", weekDaysList);

        if (userDetails != null)
        {
            final String vw = "reportAdvanced";
            model.put("user", userDetails.getUsername());
            model.put("type", type);
            model.put("resolutionList", MetricResolution.getResolutions());

            Repository repo = null;
            Report report = null;

            try
            {
                repo = getRepository();
                model.put("repo", repo);

                // License overallocation ends the request before any report data is loaded.
                if (getLicenseStateService().getLicenseOverallocationExists())
                {
                    setOverallocationMessage(getMessage("main.error.title"), model);
                    return new ModelAndView("error", model);
                }

                boolean isMetricChart = false;

                // A saved report is loaded only when rptId has text and db_id is absent. Every
                // other combination, including both being present, builds the page from databaseId
                // and the type parameter.
                if (StringUtils.hasText(id) && (databaseId == null))
                {
                    // In this path the report's own chart type and database drive the lists;
                    // request values such as rptName or topN are not copied into the model.
                    report = getReportById(request, model, true);

                    model.put("reportType", report.getTrendChartType());
                    model.put("granularityList", TrendDataGranularity.getGranularitiesForCustomReports(report.getTrendChartType()));

                    // Only resource-metric charts get a metric list and metric data ranges; every
                    // other type shows trend data ranges.
                    if (report.getTrendChartType() == TrendChart.RESOURCE_METRIC)
                    {
                        addMetricList(report.getTrendChartType(), report.getDatabase(), model);
                        isMetricChart = true;
                    }

                    setDataRangeMessage(repo, report.getDatabase(), model, isMetricChart);

                    model.put("tsList", TrendDataDuration.getDurations(report.getTrendChartType()));
                }
                else
                {
                    MonitoredDatabase database = getMonitoredDatabase(repo, databaseId);
                    TrendChart reportType = TrendChart.fromString(type);

                    if (reportType == TrendChart.RESOURCE_METRIC)
                    {
                        addMetricList(reportType, database, model);
                        isMetricChart = true;
                    }

                    setDataRangeMessage(repo, database, model, isMetricChart);
                    model.put("db", database);
                    model.put("reportType", reportType);

                    model.put("granularityList", TrendDataGranularity.getGranularitiesForCustomReports(reportType));
                    model.put("tsList", TrendDataDuration.getDurations(reportType));

                    model.put("rptId", id);
                    model.put("rptName", name);
                    model.put("rptTitle", title);
                    model.put("rptDesc", description);
                    model.put("sql", sql);
                    model.put("plan", plan);

                    // The wait's display name is looked up only when a wait id is given, so "wait"
                    // and "waitName" are absent otherwise.
                    if (StringUtils.hasText(wait))
                    {
                        model.put("wait", wait);
                        model.put("waitName", searchService.getParameterName(database, DataDimension.WAIT, wait));
                    }

                    model.put("metricHash", metricHash);

                    // Only a missing parameter gets the database's default item count; an empty
                    // string is passed through unchanged.
                    if (nTop == null)
                    {
                        nTop = String.valueOf(database.getMaximumItemsForTimeSeriesChart());
                    }

                    model.put("topN", nTop);

                    // The raw "ud" value is replaced by id and name pairs built by
                    // getUserDefinedParams.
                    model.put("ud", getUserDefinedParams(userParams, database));
                    model.put("racWaits", waitType);

                    //Trend report params
                    model.put("ts", tsDurationParam);
                    model.put("granularity", granularityParam);
                    model.put("resolution", resolutionParam);
                    model.put("startHour", customStartHourParam);
                    model.put("endHour", customEndHourParam);
                    model.put("weekDays", weekDaysParam);
                    model.put("startDate", customStartDateParam);
                    model.put("endDate", customEndDateParam);
                    model.put("lastN", lastNParam);
                    model.put("daysEnding", daysEndingParam);
                    model.put("specificDate", specificDateParam);
                    model.put("specificMonth", specificMonthParam);
                    model.put("specificYear", specificYearParam);
                    model.put("specificQuarter", specificQuarterParam);
                }
            }
            catch (RepositoryAccessException rae)
            {
                String errText = rae.getMessage();

                logger.error(errText);
                model.put("error_title", getMessage("main.error.title"));
                model.put("error_desc", errText);

                // For bad credentials the model keeps the same message and adds a help hint after
                // it.
                if (rae instanceof InvalidRepositoryCredentialsException)
                {
                    model.put("error_desc", errText + " " + getMessage("error.xi.wrong.credentials.help"));
                }

                return new ModelAndView("error", model);
            }
            catch (IgniteSecurityException ise) {
                String errText = "You do not have permission to view reports.";
                logger.error(errText);
                model.put("error_title", getMessage("main.error.title"));
                model.put("error_desc", errText.trim());

                return new ModelAndView("error", model);
            } 
            catch (Exception e)
            {
                // The text includes the exception's toString, and a cause, when present, is
                // formatted through the "err.caused.by" message as a separate "error_desc2" entry.
                String errText = "Unable to get the report information: " + e;
                String causeErrText = "";

                if (e.getCause() != null)
                {
                    causeErrText = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                }

                logger.error("{} {}", errText, causeErrText, e);
                model.put("error_title", getMessage("main.error.title"));
                model.put("error_desc", errText.trim());
                model.put("error_desc2", causeErrText.trim());
                return new ModelAndView("error", model);
            }

            // The view reads everything through the single "model" attribute rather than through
            // separate top-level entries.
            return new ModelAndView(vw, "model", model);
        }
        else
        {
            return getNoUserModelAndView();
        }
    }

    /**
     * Decodes the "ud" parameter, where "!99" separates a leading numeric type from the ids that
     * follow. Each id whose name can be found becomes "id;99name", and these entries are joined
     * with "!99". For example, "3!99A!99B" with names X and Y gives "A;99X!99B;99Y".
     */
    private String getUserDefinedParams(String userDefined, MonitoredDatabase database)
    {
        String userParams = "";
        String values[] = StringUtils.delimitedListToStringArray(userDefined, "!99");
        // Stays -1 when the first element is missing or not numeric; a null parameter yields no
        // elements, so the loop below never runs and the result is empty.
        int type = -1;

        try
        {
            type = Integer.parseInt(values[0]);
        }
        catch (Exception e)
        {
            // type stays -1 when missing or not a number
        }

        // Starts at 1 because element 0 holds the type, not an id.
        for (int i = 1; i < values.length; i++)
        {
            String searchName = getParameterName(type, values[i], database);

            // Ids with no name are dropped, with a warning, so the result can hold fewer entries
            // than the input.
            if (StringUtils.hasText(searchName))
            {
                logger.debug("Add user defined parameter id: {} name: {}", values[i], searchName);

                // The separator goes only between entries, never before the first one.
                if (StringUtils.hasText(userParams))
                {
                    userParams += "!99" + values[i] + ";99" + searchName;
                }
                else
                {
                    userParams = values[i] + ";99" + searchName;
                }
            }
            else
            {
                logger.warn("Unable to get the search name for {}", values[i]);
            }
        }

        logger.debug("User Defined Params are: {}", userParams);

        return userParams;
    }

    private void addMetricList(TrendChart reportType, MonitoredDatabase database, Map<String, Object> model)
    {
        // Nothing is added for a null database or a non-metric chart, so "metricList" is then
        // absent from the model.
        if ((database != null) && (reportType == TrendChart.RESOURCE_METRIC))
        {
            MetricInstance metricProperties[] = metricDataProvider.getMetricProperties(database);

            // Sorts the provider's array in place before it is stored.
            Arrays.sort(metricProperties, metricComparator);
            model.put("metricList", metricProperties);
        }
    }

    /**
     * Generates messages showing the date ranges of the available metric or
     * trend data.
     *
     * @param repo
     * @param database
     * @param model
     * @param isMetricChart
     */
    private void setDataRangeMessage(Repository repo, MonitoredDatabase database, Map<String, Object> model, boolean isMetricChart)
    {
        // If any argument is null, "availableDataDateRanges" is not set at all.
        if ((repo != null) && (database != null) && (model != null))
        {
            List<String> message = new ArrayList<>();
            // Gives the full month name, an unpadded day and a four-digit year.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMM d, yyyy");

            if (isMetricChart)
            {
                DataRange dataRange = database.getMetricDataRange();

                // The detail range is always listed when metric data exists; each coarser range is
                // listed only if its start time is above zero, so an interval starting at zero
                // millis counts as empty.
                if (dataRange.getDataExists())
                {
                    ZonedInterval interval = dataRange.getDetailDataRange();
                    message.add("Detail: " + formatter.format(interval.getStartTime()) + " - " + formatter.format(interval.getEndTime()));

                    interval = dataRange.getTenMinuteDataRange();

                    if (interval.getStartTimeMillis() > 0)
                    {
                        message.add("Ten Minute: " + formatter.format(interval.getStartTime()) + " - " + formatter.format(interval.getEndTime()));
                    }

                    interval = dataRange.getHourlyDataRange();

                    if (interval.getStartTimeMillis() > 0)
                    {
                        message.add("Hourly: " + formatter.format(interval.getStartTime()) + " - " + formatter.format(interval.getEndTime()));
                    }

                    interval = dataRange.getDailyDataRange();

                    if (interval.getStartTimeMillis() > 0)
                    {
                        message.add("Daily: " + formatter.format(interval.getStartTime()) + " - " + formatter.format(interval.getEndTime()));
                    }
                }
                else
                {
                    message.add("Metric data not yet available");
                }
            }
            else
            {
                TrendDataRange dateRanges = database.getTrendDataDateRanges();

                if (dateRanges.getTrendDataExists())
                {
                    long start = dateRanges.getOldestHourlyData();
                    long end = dateRanges.getLatestHourlyData();
                    long oldestDaily = dateRanges.getOldestDailyData();

                    // The "Hourly: " label is used only when daily data exists (oldestDaily above
                    // zero); with hourly data alone the single line has no label.
                    String prefix = "";

                    if (oldestDaily > 0)
                    {
                        prefix = "Hourly: ";
                    }

                    message.add(prefix + formatter.format(DateTimeUtils.zdtFromMillis(start)) + " - " + formatter.format(DateTimeUtils.zdtFromMillis(end)));

                    if (oldestDaily > 0)
                    {
                        // The daily range ends at the last trend publish time rather than at the
                        // latest hourly data.
                        end = dateRanges.getLastTrendPublishTime();
                        message.add("Daily: " + formatter.format(DateTimeUtils.zdtFromMillis(oldestDaily)) + " - " +
                                     formatter.format(DateTimeUtils.zdtFromMillis(end)));
                    }
                }
                else
                {
                    // The message list always has at least one line, so the view never receives an
                    // empty list for a known database.
                    message.add("Trend data not yet available");
                }
            }

            model.put("availableDataDateRanges", message);
        }
    }
}
