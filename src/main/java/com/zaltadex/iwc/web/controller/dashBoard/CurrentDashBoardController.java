/*
 * Serves the live dashboard for one monitored database. The request handler reads the action, tab,
 * time window and last-published time, fills a model map, and either names a page view or hands
 * the model to one of three inner views that write text fragments. The query-tab action builds a
 * response-time chart or a top-25 SQL list, the resource action builds one chart per dashboard
 * metric, and the session action returns live session counts with alarm levels. Handler and views
 * must agree on model keys such as error_desc, tab, chartResult and chartResults, and the views
 * separate fields with the literal |99.
 */
package com.zaltadex.iwc.web.controller.dashBoard;

import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartOrientation;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.ChartTextEntity;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.metrics.MetricDashboardChartProperties;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartResult;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.services.RealTimeService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SqlExecutionData;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.supertab.SuperTabInfo;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.awt.Font;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Request handling lives in handleRequest; the inner view classes are non-static so they can call
 * the inherited getMessage when they write error markup.
 */
public class CurrentDashBoardController extends AbstractRepoController {

    /**
     * Threshold lookups for the session action use these names: each fetched metric result decides
     * whether a live count is critical or a warning.
     */
    private static final MetricName METRICS_NAME_ACTIVE_SESSIONS = new MetricName("Active Sessions");
    private static final MetricName METRICS_NAME_BLOCKED_SESSIONS = new MetricName("Blocked Sessions");

    /**
     * Codes compared against the action and tab request parameters. Action 2 selects query tabs, 4
     * resource charts and 5 session data; any other action, or none, falls through to the full
     * page. Tab values 0, 1 and 2 choose the query table content.
     */
    private static final String QUERY_TABS_ACTION = "2";
    private static final String RESOURCE_CHARTS_ACTION = "4";
    private static final String SESSION_DATA_ACTION = "5";
    private static final String QUERY_RESPONSE_TIME_TAB = "0";
    private static final String QUERY_MOST_EXECUTED_TAB = "1";
    private static final String QUERY_LONG_RUNNING_TAB = "2";
    /**
     * Compared with the time parameter; a match widens the window from 60 to 1440 minutes, and on
     * the response-time chart it also switches the slice interval from ten minutes to one hour.
     */
    private static final String LAST_24_HOURS = "2";
    /**
     * Sentinel for a missing or unparsable lastPublishedTime parameter. The query and resource
     * actions test for it and stop early with a data-not-available message.
     */
    private static final int INVALID_PUBLISHED_TIME = -1;
    /**
     * The system property is read as seconds and multiplied by 1000, so "60" gives 60000. With no
     * property set it is 120000, two minutes. A non-numeric property makes class initialization
     * throw.
     */
    private static final int DASHBOARD_REFRESH_TIME_IN_MILLIS = StringUtils
        .hasText(System.getProperty("com.zaltadex.iwc.dashboard.refresh.time.in.seconds"))
            ? Integer.parseInt(System.getProperty("com.zaltadex.iwc.dashboard.refresh.time.in.seconds"))
                    * 1000
            : 120000;

    /**
     * One instance of each view is created per controller and reused across requests; they keep no
     * fields, and everything they write comes from the model passed to render.
     */
    private final QueryTableView queryTableView = new QueryTableView();
    private final ResourceChartView resourceChartView = new ResourceChartView();
    private final SessionDataView sessionDataView = new SessionDataView();
    /**
     * Filled by the setters below before any request arrives; handleRequest uses them without null
     * checks.
     */
    private RealTimeService realTimeService;
    private ChartServices chartServices;
    private SqlStatementService sqlStmtService;
    private MetricDataProviderService metricDataProviderService;
    private RepositoryMonitor repositoryMonitor;

    public void setRealTimeService(RealTimeService realTimeService) {
        this.realTimeService = realTimeService;
    }

    public void setChartServices(ChartServices chartServices) {
        this.chartServices = chartServices;
    }

    public void setSqlStatementService(SqlStatementService svc) {
        this.sqlStmtService = svc;
    }

    public void setMetricDataProviderService(MetricDataProviderService svc) {
        this.metricDataProviderService = svc;
    }

    public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
        this.repositoryMonitor = repositoryMonitor;
    }

    /**
     * Dispatches on the action parameter after common checks: a logged-in user, the refresh flag,
     * a non-null repository and no license overallocation. Each action branch returns its own
     * view; the final return is reached only when no database id is known.
     * RepositoryAccessException, IgniteSecurityException and any other exception are each turned
     * into the error page.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String action = request.getParameter("action");
        String tab = request.getParameter("tab");
        // When db_name is present it replaces this id later, once the repository is loaded.
        Integer db_id = getDatabaseId(request, "db_id");
        String dbName = request.getParameter("db_name");
        String timeInterval = request.getParameter("time");
        String lastPublishedTimeStr = request.getParameter("lastPublishedTime");
        // A value of 1 stores the refresh flag and redirects; any other non-empty value clears it;
        // a missing value leaves the stored flag as it was.
        String refresh = request.getParameter("refresh");
        String includeBaseline = request.getParameter("showBaseline");

        logger.debug("Action is [{}] Tab is [{}] Database Id [{}] Time Interval [{}] Last Published Time [{}] Refresh [{}]",
                action, tab, db_id, timeInterval, lastPublishedTimeStr, refresh);
        HttpSession session = request.getSession();
        // Parsing a null or non-numeric string throws NumberFormatException, so the catch maps
        // both to the -1 sentinel; for example "abc" or an absent parameter both give -1.
        long lastPublishedTime = INVALID_PUBLISHED_TIME;

        try {
            lastPublishedTime = Long.parseLong(lastPublishedTimeStr);

        } catch (Exception e) {
            lastPublishedTime = INVALID_PUBLISHED_TIME;
        }

        IgniteUserDetails igniteUserDetails = getIgniteUserDetails();
        Map<String, Object> model = getModelMap(request, repositoryMonitor, response);

        //Restore the previous tab
        if (!StringUtils.hasText(tab) && !StringUtils.hasText(action)) {
            // Only when both tab and action are missing, which is the full-page load; fragment
            // requests always carry an action and keep their own tab. The value is the one saved
            // by the query-tab branch below.
            tab = (String) session.getAttribute("dashBoardTab");
        }

        // The user check comes after the tab restore but before any refresh redirect or repository
        // access, so anonymous requests never change the user session.
        if (igniteUserDetails != null) {
            model.put("user", igniteUserDetails.getUsername());
        } else {
            return getNoUserModelAndView();
        }

        UserSession userSession = getUserSession(request);

        if (StringUtils.hasText(refresh)) {
            if ("1".equals(refresh)) {
                userSession.setDashBoardRefresh(1);
                // The redirect reloads this same page without the refresh parameter, so the next
                // request falls through to the full-page branch with the new setting stored.
                String redirectUrl = "currentDB.iwc?repo_id=1&db_id=" + db_id;
                return new ModelAndView(new RedirectView(redirectUrl));
            } else {
                userSession.setDashBoardRefresh(0);
            }
        }

        try {

            // A null repository is handled here with its own error message; failures while reading
            // it surface as RepositoryAccessException and go to the catch at the end.
            Repository repository = getRepository();
            if (repository == null) {
                String errorDesc = getMessage("err.repo.null");
                logger.error(errorDesc);
                model.put("error_title", getMessage("main.error.title"));
                model.put("error_desc", errorDesc);
                return new ModelAndView("error", model);
            }

            model.put("repo", repository);
            model.put("tab", tab);
            model.put("topSqlTabId", 31);


            // When overallocation exists every action returns the error page, including fragment
            // requests, before any database data is read.
            boolean overallocationExists = getLicenseStateService().getLicenseOverallocationExists();
            if (overallocationExists) {
                setOverallocationMessage(getMessage("main.error.title"), model);
                return new ModelAndView("error", model);
            }

            if (StringUtils.hasText(dbName)) {
                // The id resolved from the name wins over db_id; if the name resolves to null the
                // method skips every action branch and returns the plain page at the end.
                db_id = getDatabaseIdFromName(dbName, repository);
            }

            if (db_id != null) {
                model.put("db_id", db_id.toString());
                MonitoredDatabase database = repository.getDatabaseById(db_id);
                model.put("database", database);
                model.put("db", database);
                // getDatabaseById is assumed to return a database here; every later branch
                // dereferences it.
                model.put("isStatsCollected", String.valueOf(database.isStatisticsCollected()));
                model.put("ioStatsEnabled", IOStatsUtils.supportedDatabase(database.getDatabaseVersion()));
                IgniteProduct pm = getProductMode(request, repository);

                SuperTabInfo superTabInfo = new SuperTabInfo(database, metricDataProviderService.getMetricAlarmLevel(database, pm), pm, "current");
                model.put("superTabInfo", superTabInfo);

                // Window length in milliseconds is minutes * 60 * 1000: 60 gives 3,600,000 and
                // 1440 gives 86,400,000, both inside int range. With an end time of 10,000,000 and
                // the one-hour window, the start is 6,400,000.
                int minutes = 60;
                if (LAST_24_HOURS.equals(timeInterval)) {
                    minutes = 1440; //last 24 h
                }

                long endTime = lastPublishedTime;
                // These values come from the request parameter; the session and full-page branches
                // recompute both from the database's last time slice, and only the query and
                // resource actions use them as given.
                long startTime = lastPublishedTime - (minutes * 60 * 1000);

                boolean baselineEnabled = getIgniteParameterService().getDatabaseParameterValue(db_id, Parameter.METRICS_BASELINE_ENABLED).getBoolean();
                // The button simply mirrors the baseline parameter; demo mode then overrides it to
                // hidden and forces includeBaseline to "true".
                boolean enableBaselineButton = false;
                if (baselineEnabled) {
                    enableBaselineButton = true;
                }
                if (repository.isDemoMode()) {
                    includeBaseline = "true";
                    enableBaselineButton = false;
                }
                model.put("showBaselineBtn", enableBaselineButton);

                if (QUERY_TABS_ACTION.equals(action)) {
                    SqlExecutionData[] sqlExecutionData = null;
                    // Saving the tab here is what lets a later request with neither tab nor action
                    // reopen the same query tab.
                    session.setAttribute("dashBoardTab", tab);
                    // Without a valid end time the window would be meaningless, so the view is
                    // asked to print the not-available error instead of running a query.
                    if (INVALID_PUBLISHED_TIME == lastPublishedTime) {
                        model.put("error_desc",
                                getMessage("dashboard.data.not.available"));
                        return new ModelAndView(queryTableView, model);
                    }
                    if (QUERY_RESPONSE_TIME_TAB.equals(tab)) {
                        DetailChartProperties chartProps = new DetailChartProperties(repository,
                                database, DetailChart.REALTIME_TIMESLICE_SQL);

                        // Ten-minute slices over the one-hour window, one-hour slices over the
                        // 24-hour window.
                        TimeSliceInterval interval = TimeSliceInterval.TEN_MINUTES;
                        if (LAST_24_HOURS.equals(timeInterval)) {
                            interval = TimeSliceInterval.ONE_HOUR;
                        }

                        // if the end time is not on a slice boundary, start at the end of the first slice
                        long slicedStartTime = startTime;
                        // When endTime already sits on a slice boundary the full window start is
                        // kept; otherwise the start moves to the end of the slice containing it,
                        // so the range begins on a boundary.
                        if (interval.getTimeSliceStart(endTime) != endTime) {
                            slicedStartTime = interval.getTimeSliceEnd(startTime);
                        }

                        chartProps.setTimesliceRangeAndInterval(slicedStartTime, endTime, interval);
                        // Unpublished data is included because the dashboard shows the most recent
                        // activity, and the end time is the last published point.
                        chartProps.setIncludeUnpublishedData(true);
                        chartProps.setInvertPrimaryDimensionOrder(true);
                        chartProps.setChartMarkerClickAction(ChartItemClickAction.DRILLDOWN_TO_TIMESLICE);
                        chartProps.setCategoryLabelClickAction(ChartItemClickAction.DRILLDOWN_TO_TIMESLICE);
                        chartProps.setLegendItemClickAction(ChartItemClickAction.SHOW_SQL_PROPERTIES_EDITABLE);
                        ChartAttributes chartAttrs = chartProps.getChartAttributes();
                        chartAttrs.setShowTitle(false);
                        chartAttrs.setTextEntityFont(ChartTextEntity.NONVALUE_AXIS_TICK_LABEL,
                            new Font(ChartAttributes.getDefaultFontName(), Font.PLAIN, 10));
                        chartAttrs.setValueAxisOrientation(ChartOrientation.VERTICAL);
                        // Only the width differs, 960 against 900 pixels; the height is 280 either
                        // way.
                        if (isVirtualizationMode(request, repository)) {
                            // wider chart in virtualization mode
                            chartAttrs.setChartSize(ChartSize.getCustomSize(960, 280));
                        } else {
                            chartAttrs.setChartSize(ChartSize.getCustomSize(900, 280));
                        }

                        DataDimensionChartResult chartResult = null;
                        try {
                            // A failure here leaves chartResult null and sets error_desc, which
                            // makes the view print the error image rather than the idle-database
                            // message.
                            chartResult = chartServices.generateDataDimensionChart(chartProps);
                        } catch (Exception e) {
                            String errorDesc = "Unable to get the Reponse Time chart: " + e;
                            String errorDesc2 = "";
                            if (e.getCause() != null) {
                                errorDesc2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                            }
                            logger.error("{} {}", errorDesc, errorDesc2, e);
                            model.put("error_desc", errorDesc.trim());
                            model.put("error_desc2", errorDesc2.trim());
                        }

                        // A chart without data is not put in the model, so the view prints the
                        // idle message instead of an empty chart.
                        if (chartResult != null && chartResult.getChartHasData()) {
                            model.put("chartResult", chartResult);
                        }

                    } else if (QUERY_LONG_RUNNING_TAB.equals(tab)) {
                        try {
                            // Asks for at most 25 statements over the same window as the chart
                            // branch, between startTime and endTime.
                            sqlExecutionData = sqlStmtService.getLongestRunningSQL(database,
                                    startTime, endTime, 25);
                        } catch (Exception e) {
                            String errorDesc = "Unable to get the Longest Running SQL: " + e;
                            String errorDesc2 = "";
                            if (e.getCause() != null) {
                                errorDesc2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                            }
                            logger.error("{} {}", errorDesc, errorDesc2, e);
                            model.put("error_desc", errorDesc.trim());
                            model.put("error_desc2", errorDesc2.trim());
                        }

                    } else {
                        try {
                            sqlExecutionData = sqlStmtService.getMostExecutedSQL(database,
                                    startTime, endTime, 25);
                        } catch (Exception e) {
                            String errorDesc = "Unable to get the Most Executed SQL: " + e;
                            String errorDesc2 = "";
                            if (e.getCause() != null) {
                                errorDesc2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                            }
                            logger.error("{} {}", errorDesc, errorDesc2, e);

                            model.put("error_desc", errorDesc.trim());
                            model.put("error_desc2", errorDesc2.trim());
                        }

                    }
                    model.put("action", action);
                    // On a failed lookup this is null, but error_desc is set too, and the view
                    // checks error_desc before touching the array.
                    model.put("sqlExecutionData", sqlExecutionData);
                    return new ModelAndView(queryTableView, model);

                } else if (SESSION_DATA_ACTION.equals(action)) {
                    if (!isPost(request)) {
                        // only allow the sessions data to be fetched with POST
                        return methodNotAllowed(response, model);
                    }

                    // Both counts stay zero unless filled in below; the view reads only the string
                    // forms placed in the model.
                    int sessionCount = 0;
                    int blockedSessionCount = 0;

                    // For a database that is not running, both counts are reported as n/a and no
                    // alarm levels are set, so the view writes the normal-level defaults.
                    if (MonitorStatus.RUNNING == database.getMonitorStatus()) {

                        TimeSlice timeSlice = database.getLastTimeSlice();
                        if (timeSlice != null) {
                            // The request's lastPublishedTime is ignored here; the time comes from
                            // the newest slice, or -1 when there is none, and is sent back in the
                            // model.
                            lastPublishedTime = timeSlice.getEndTime();
                        } else {
                            lastPublishedTime = INVALID_PUBLISHED_TIME;
                        }
                        model.put("lastPublishedTime", String.valueOf(lastPublishedTime));
                    
                        endTime = lastPublishedTime;
                        startTime = endTime - (minutes * 60 * 1000);
                        try {
                            // The count is read with this HTTP session's id passed along with the
                            // database.
                            sessionCount = realTimeService.getSessionCount(database,
                                    request.getSession().getId());
                            model.put("sessionCount", String.valueOf(sessionCount));

                            MetricDataResult activeSessionsMetricData =
                                    metricDataProviderService.getMetricDataResult(database, METRICS_NAME_ACTIVE_SESSIONS
                                            , MetricSource.DATABASE, startTime, endTime, false);

                            AlarmLevel sessionAlarmLevel = AlarmLevel.NORMAL;
                            // Warning is tested after critical and applies only when the level
                            // is not already CRITICAL.
                            if (activeSessionsMetricData.isCritical(sessionCount)) {
                                sessionAlarmLevel = AlarmLevel.CRITICAL;
                            }
                            
                            if (sessionAlarmLevel != AlarmLevel.CRITICAL && activeSessionsMetricData.isWarning(sessionCount)) {
                                sessionAlarmLevel = AlarmLevel.WARNING;
                            }
                            
                            // With neither test true the level stays NORMAL. An exception anywhere
                            // in the try skips this put, and the view then falls back to the
                            // normal level id.
                            model.put("sessionAlarmLevel", sessionAlarmLevel);

                        } catch (Exception e) {
                            String errorDesc = "Unable to get the sessions count: " + e.toString();
                            String errorDesc2 = "";
                            if (e.getCause() != null) {
                                errorDesc2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                            }
                            logger.error("{} {}", errorDesc, errorDesc2, e);
                            model.put("sessionCount", "n/a");
                        }

                        // One database type is excluded; for it blockedSessionCount is never put,
                        // so the view writes only the session count and one separator.
                        if (database.getDatabaseType() != DatabaseType.DB2) {
                            try {
                                blockedSessionCount = realTimeService.getBlockingCount(database,
                                        request.getSession().getId());

                                // A negative count is shown as Disabled and no blocked-session
                                // alarm level is stored.
                                if (blockedSessionCount >= 0) {
                                    model.put("blockedSessionCount",
                                            String.valueOf(blockedSessionCount));

                                    MetricDataResult blockedSessionsMetricData =
                                            metricDataProviderService.getMetricDataResult(database, METRICS_NAME_BLOCKED_SESSIONS
                                                    , MetricSource.DATABASE, startTime, endTime, false);

                                    AlarmLevel blockedSessionAlarmLevel = AlarmLevel.NORMAL;
                                    // Same order as for active sessions: a count that is both
                                    // critical and warning stays CRITICAL.
                                    if (blockedSessionsMetricData.isCritical(blockedSessionCount)) {
                                        blockedSessionAlarmLevel = AlarmLevel.CRITICAL;
                                    }

                                    if (blockedSessionAlarmLevel != AlarmLevel.CRITICAL && blockedSessionsMetricData.isWarning(blockedSessionCount)) {
                                        blockedSessionAlarmLevel = AlarmLevel.WARNING;
                                    }

                                    model.put("blockedSessionAlarmLevel", blockedSessionAlarmLevel);
                                } else {
                                    model.put("blockedSessionCount", "Disabled");
                                }

                            } catch (Exception e) {
                                String errorDesc = "Unable to get the blocked sessions count: "
                                        + e.toString();
                                String errorDesc2 = "";
                                if (e.getCause() != null) {
                                    errorDesc2 = getMessage("err.caused.by", new String[]{e.getCause()
                                        .toString()});
                                }
                                logger.error("{} {}", errorDesc, errorDesc2, e);
                                // Only the count becomes n/a; the alarm level key stays unset and
                                // the view writes the normal default for it.
                                model.put("blockedSessionCount", "n/a");
                            }
                        }
                    } else {
                        model.put("sessionCount", "n/a");
                        model.put("blockedSessionCount", "n/a");
                    }
                    return new ModelAndView(sessionDataView, model);
                } else if (RESOURCE_CHARTS_ACTION.equals(action)) {
                    if (!isPost(request)) {
                        // only allow the resource usage charts to be fetched with POST
                        return methodNotAllowed(response, model);
                    }
                    // Same guard as the query tabs: without a published time no charts are built.
                    if (INVALID_PUBLISHED_TIME == lastPublishedTime) {
                        model.put("error_desc",
                                getMessage("dashboard.data.not.available"));
                        return new ModelAndView(resourceChartView, model);
                    }
                    try {
                        // Unlike the session action, the window and the server time passed here
                        // come straight from the request's lastPublishedTime.
                        Long lastServerTime = endTime;
                        MetricInstance[] dashboardMetricData = metricDataProviderService.getDashboardMetricProperties(
                                database, getProductMode(request, repository), lastServerTime);
                        List<SingleMetricChartResult> chartResults = new ArrayList<>();

                        boolean includeBaselineData = false;
                        // Baseline data needs both the database parameter and a request value of
                        // exactly "true"; demo mode sets the request value but still needs the
                        // parameter.
                        if (baselineEnabled && "true".equals(includeBaseline)) {
                            includeBaselineData = true;
                        }

                        // One chart per returned metric instance, in the order returned. An
                        // exception from any instance abandons the whole list, so chartResults is
                        // not put and only the error is shown.
                        for (MetricInstance instance : dashboardMetricData) {
                            MetricDashboardChartProperties chartProperties = new MetricDashboardChartProperties(database,
                                    instance, startTime, endTime);
                            chartProperties.setProductMode(getProductMode(request, repository));
                            chartProperties.setMetricResourceDetailId(instance.getCategory());
                            chartProperties.setIncludeBaselineData(includeBaselineData);
                            final SingleMetricChartResult chartResult = chartServices.generateSingleMetricChart(chartProperties);
                            chartResults.add(chartResult);
                        }

                        model.put("chartResults", chartResults);
                    } catch (Exception e) {
                        String errorDesc = "Unable to get the resource charts: " + e;
                        String errorDesc2 = "";
                        if (e.getCause() != null) {
                            errorDesc2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                        }
                        logger.error("{} {}", errorDesc, errorDesc2, e);
                        model.put("error_desc", errorDesc.trim());
                        model.put("error_desc2", errorDesc2.trim());
                    }

                    return new ModelAndView(resourceChartView, model);
                } else {

                    // Full page load: the time shown comes from the newest slice, not from the
                    // request parameter.
                    TimeSlice timeSlice = database.getLastTimeSlice();

                    if (timeSlice != null) {
                        lastPublishedTime = timeSlice.getEndTime();
                    } else {
                        lastPublishedTime = INVALID_PUBLISHED_TIME;
                    }
                    model.put("lastPublishedTime", String.valueOf(lastPublishedTime));
                    
                    endTime = lastPublishedTime;
                    startTime = endTime - (minutes * 60 * 1000);

                    long pi = System.currentTimeMillis();
                    String pi_time = DateFormatFactory.getShortDayTimeFormat().format(new Date(pi));


                    // Stays -1 when there is no slice, which fails the one-hour test below and
                    // takes the current-time branch.
                    long age = -1;
                    if (timeSlice != null) {
                        age = System.currentTimeMillis() - timeSlice.getEndTime();
                    }

                    model.put("piTime", pi_time);

                    String strTime;
                    // A slice that ended more than 3,600,000 ms (one hour) ago marks the page as
                    // stale and reports that slice's end time. Otherwise the published time is
                    // replaced with the current time pi, also when no slice exists.
                    if (age > 60 * 60 * 1000) {
                        model.put("isOldTimeSlice", "1");
                        strTime = DateFormatFactory.getShortDayTimeFormat().format(new Date(timeSlice.getEndTime()));
                        model.put("reportingTime", strTime);
                    } else {
                        lastPublishedTime = pi;
                        model.put("lastPublishedTime", String.valueOf(lastPublishedTime));
                        model.put("isOldTimeSlice", "0");
                    }

                    // Two alarm levels are sent: one that leaves out dashboard metrics and one
                    // over all metrics.
                    model.put("resourceAlarmLevel",
                            metricDataProviderService.getMetricAlarmLevelExcludingDashboard(database, pm));
                    model.put("currentAlarmLevel",
                            metricDataProviderService.getMetricAlarmLevel(database, pm));

                    String PageRefreshCookieValue = CookieUtils.getDashBoardPageRefreshCookieValue(request.getCookies());
                    model.put("pageRefesh", PageRefreshCookieValue);
                    // Sent in milliseconds, 120000 unless the system property sets another value.
                    model.put("pageRefeshTime", String.valueOf(DASHBOARD_REFRESH_TIME_IN_MILLIS));

                    // Both page views get the same model under the single key model.
                    if (isVirtualizationMode(request, repository)) {
                        return new ModelAndView("vsphere/vmCurrentDB", "model", model);
                    } else {
                        return new ModelAndView("currentDB", "model", model);
                    }
                }
            }
        } catch (RepositoryAccessException e) {
            String errorDesc = e.getMessage();
            logger.error(errorDesc);
            model.put("error_title", getMessage("main.error.title"));
            model.put("error_desc", errorDesc);
            // The message is set above for every access failure; the credentials subclass then
            // replaces it with the same text plus a help message.
            if (e instanceof InvalidRepositoryCredentialsException) {
                model.put("error_desc", errorDesc + " "
                        + getMessage("error.xi.wrong.credentials.help"));
            }

            return new ModelAndView("error", model);
        } catch (IgniteSecurityException exception) {
            // A fixed message is used here, so no detail from the security exception reaches the
            // page.
            String errorDesc = "You do not have permission to view dashboard.";
            logger.error(errorDesc);
            model.put("error_title", getMessage("main.error.title"));
            model.put("error_desc", errorDesc.trim());
            return new ModelAndView("error", model);
        } catch (Exception e) {
            String errorDesc = "Dashboard error: " + e.toString();
            String errorDesc2 = "";
            if (e.getCause() != null) {
                errorDesc2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
            }
            logger.error("{} {}", errorDesc, errorDesc2, e);
            model.put("error_title", getMessage("main.error.title"));
            model.put("error_desc", errorDesc.trim());
            model.put("error_desc2", errorDesc2.trim());
            return new ModelAndView("error", model);
        }

        // Reached only when no database id was found, from either db_id or db_name; the page gets
        // the shared model without any database entries.
        return new ModelAndView("currentDB", "model", model);
    }

    /**
     * Writes the query-tab fragment: the error image, the response-time chart with its image map,
     * or an HTML table of statements, all sent as text/plain in UTF-8.
     */
    private final class QueryTableView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request,
                           HttpServletResponse response) throws Exception {

            response.setContentType("text/plain");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());

            MonitoredDatabase database;
            try (PrintWriter writer = response.getWriter()) {
                SqlExecutionData[] sqlExecutionData = (SqlExecutionData[]) model
                    .get("sqlExecutionData");
                // The tab value, not the action, decides which content is written.
                String action = (String) model.get("tab");
                database = (MonitoredDatabase) model.get("database");
                // The product mode is read from the model; equal to PERFORMANCE, it selects the
                // shorter tooltip form on the SQL name link.
                IgniteProduct pm = (IgniteProduct) model.get("pm");

                // Checked first, so a failed lookup never reaches code that reads the chart or the
                // statement array.
                if (StringUtils.hasText((String) model.get("error_desc"))) {
                    printError(response, request, model);
                } else if (QUERY_RESPONSE_TIME_TAB.equals(action)) {
                    DataDimensionChartResult chartResult = (DataDimensionChartResult) model.get("chartResult");
                    if (chartResult != null) {
                        // The image source points to chart.iwc with the chart id, and the image
                        // map that follows is tied to the image through usemap.
                        writer.print("<table width='100%' border='0' cellpadding='0' cellspacing='0' class='tableRotate styledTable styledTableDefault'>");
                        writer.print("<tr><th>Queries causing the most user wait time in the last hour (sum of all execution times)</th></tr>");
                        writer.print("<tr><td><div class=\"chartImageWrapper\">");
                        writer.print("<img class=\"chartImage\" title=\"\" style=\"color:black;\"" + " usemap=\"#"
                                + chartResult.getImageMapName()
                                + "\"" + " "
                                + " alt=\""
                                + "Unable to load image."
                                + "  Try refreshing this page."
                                + "  This may be a network problem or the server running Ignite is overloaded."
                                + "  If the image still does not display, check the Ignite logs."
                                + "\""
                                + " src=\"" + "chart.iwc?chart_id=" + chartResult.getId() + "\"/>");
                        writer.print(chartResult.getImageMap());
                        writer.print("</div></td></tr></table>");
                    } else {
                        writer.print("<br><br><br><br><br><center><h3>Database is idle or lightly-used. " +
                                "No significant wait time detected.</h3></center>");
                    }
                } else { // QUERY_MOST_EXECUTED_TAB == action || QUERY_LONG_RUNNING_TAB == action

                    // Each of these three notes applies to one database type and is printed above
                    // the table or the empty-list message.
                    if (database.getDatabaseType() == DatabaseType.MYSQL) {
                        writer.print("<p style='padding: 10px 3px;font-style:italic;'>"
                                + "Note: DPA only shows SQL that is not run from a Stored Procedure or Prepared Statement, and " +
                                "can only show SQL when the MySQL Performance Schema is enabled.</p>");
                    }

                    if (database.getDatabaseType() == DatabaseType.MARIADB) {
                        writer.print("<p style='padding: 10px 3px;font-style:italic;'>"
                                + "Note: DPA only shows SQL that is not run from a Stored Procedure or Prepared Statement, and " +
                                "can only show SQL when the MariaDB Performance Schema is enabled.</p>");
                    }

                    if (database.getDatabaseType() == DatabaseType.POSTGRESQL) {
                        writer.print("<p style='padding: 10px 3px;font-style:italic;'>"
                                + "Note: DPA shows correct SQL execution statistics only when the pg_stat_statements view is enabled.</p>");
                    }

                    // An empty array gets a warning box whose text depends on the tab; the table
                    // is built only when at least one statement exists.
                    if (sqlExecutionData.length == 0) {
                        String noSQLMessage = (QUERY_MOST_EXECUTED_TAB.equals(action))
                            ? "<div class='alert-box alert-box-warning'>No SQL executed in the last hour at least 2 times.</div>"
                                : "<div class='alert-box alert-box-warning'>No SQL executed in the last hour for at least 2"
                                    + " seconds on average.</div>";
                        writer.print(noSQLMessage);
                    } else {
                        // The table is built in a buffer and written once, after the loop
                        // completes.
                        StringBuilder output = new StringBuilder();
                        if (QUERY_MOST_EXECUTED_TAB.equals(action)) {
                            output.append("<div class='blueheader'><h3>Queries with the most"
                                    + " executions in the last hour</h3></div>");
                        } else {
                            output.append("<div class='blueheader'><h3>Queries with highest average"
                                    + " execution time in the last hour</h3></div>");
                        }

                        output.append("<div class='clearb'></div>").append(
                                "<table width='100%' border='0' cellpadding='0' cellspacing='0'"
                                        + " class='tableRotate styledTable styledTableDefault'>");

                        if (QUERY_MOST_EXECUTED_TAB.equals(action)) {
                            output.append("<tr>").append("<th align='left' width='20%'>Execs</th>");
                        } else {
                            output.append("<tr>")
                                    .append("<th align='left' width='20%'>Avg Time (secs)</th>");
                        }
                        output.append("<th align='left' width='25%'>SQL</th>").append(
                                "<th align='left' width='52%'>Text</th></tr>");

                        // These dates set the time range passed on each statement's detail link.
                        MonitoredDay[] monitoredDays = database.getMonitoredDays();
                        String startDate, endDate;

                        // Without monitored days the range is the hour before now, after rounding
                        // now with roundTime on a 600000 ms (ten-minute) step. Otherwise it starts
                        // at the last day's time and ends one day (86,400,000 ms) after the first
                        // day's time.
                        if (monitoredDays == null || monitoredDays.length == 0) {
                            final ZonedDateTime now =
                                DateTimeUtils.roundTime(
                                    ZonedDateTime.now(ZoneOffset.UTC), 600000L, true);
                            startDate = DateTimeUtils.zdtToIsoOffsetString(now.minusHours(1L));
                            endDate = DateTimeUtils.zdtToIsoOffsetString(now);
                        } else {
                            startDate = DateTimeUtils.millisToIsoOffsetString(monitoredDays[monitoredDays.length - 1]
                                    .getTime());
                            endDate = DateTimeUtils.millisToIsoOffsetString(monitoredDays[0].getTime() + 86400000L);
                        }

                        for (SqlExecutionData sqlExecutionDataInstance : sqlExecutionData) {

                            // The text is shortened by the concise-text call with 60 passed and
                            // HTML-escaped, since it is placed directly inside a table cell.
                            String sqlText = HtmlUtils.htmlEscape(String.valueOf(sqlExecutionDataInstance.getSQLText()
                                    .getConciseUnformattedText(60)));
                            String rawSqlName = String.valueOf(sqlExecutionDataInstance.getSqlName());
                            String sqlName = HtmlUtils.htmlEscape(rawSqlName);
                            // This copy is JavaScript-escaped first and then HTML-escaped, because
                            // it sits inside a script string that is itself inside an HTML
                            // attribute; the plain HTML-escaped name is used as link text.
                            String sqlNameScriptArg = HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(rawSqlName));

                            if (QUERY_MOST_EXECUTED_TAB.equals(action)) {
                                output.append("<td width='20%'>")
                                        .append(sqlExecutionDataInstance.getExecutionCount())
                                        .append("</td>");
                            } else {
                                output.append("<td width='20%'>")
                                        .append(NumberUtils.formatNumber(sqlExecutionDataInstance.getAverageWaitTime()))
                                        .append("</td>");
                            }

                            //Formatting the SQL Name
                            output.append("<td width='25%' valign='middle'>");

                            // Both date values are query-encoded, since the offset strings can
                            // hold characters such as plus signs and colons.
                            String qpaUrl = "ng/qpa?db_id=" + database.getId()
                                    + "&sqlHash=" + sqlExecutionDataInstance.getSqlHash()
                                    + "&startTime=" + HttpUtils.queryEncode(startDate)
                                    + "&endTime=" + HttpUtils.queryEncode(endDate);

                            // Both branches link to the same URL; only the tooltip call differs.
                            // PERFORMANCE passes the database id, 0 and a message, and every other
                            // mode also passes the SQL hash and escaped name.
                            if (IgniteProduct.PERFORMANCE == pm) {
                                output.append("<a href='").append(qpaUrl)
                                    .append("' ")
                                    .append("onmouseout='return nd();' ")
                                    .append(" onmouseover='showToolTipAdvanced(")
                                    .append(database.getId())
                                    .append(",0,\"Click to view detail data for SQL\");'>")
                                    .append(sqlName)
                                    .append("</a>");
                            } else {
                                output.append("<a href='").append(qpaUrl)
                                    .append("' ")
                                    .append("onmouseout='return nd();' ")
                                    .append("onmouseover='showToolTipAdvanced(")
                                    .append(database.getId())
                                    .append(",3,\"\",\"")
                                    .append(sqlExecutionDataInstance.getSqlHash())
                                    .append("\",\"")
                                    .append(sqlNameScriptArg)
                                    .append("\",\"Click to view detail data for SQL\");'>")
                                    .append(sqlName)
                                    .append("</a>");
                            }

                            // The text cell has its own tooltip, which is given the database id, 5
                            // and the SQL hash, and shows the escaped short text.
                            output.append("</td>")
                                .append("<td width='52%' style='cursor: pointer;' ")
                                .append("onmouseout='return nd();' ")
                                .append("onmouseover='showToolTipAdvanced(\"")
                                .append(database.getId())
                                .append("\",5,\"\",\"")
                                .append(sqlExecutionDataInstance.getSqlHash())
                                .append("\");'>")
                                .append(sqlText)
                                .append("</td></tr>");
                        }
                        output.append("</table>");
                        writer.print(output);
                    }
                }
                // The try-with-resources closes the writer after this flush, so nothing more can
                // be written to the response.
                writer.flush();
            }
        }

        /**
         * Emits an image whose onLoad handler opens the error page with the description, escaped
         * here for the attributes and the script argument.
         */
        private void printError(HttpServletResponse response, HttpServletRequest request,
                                Map<String, ?> model) throws IOException {

            String errorTitle = getMessage("database.error.title");
            String errorDesc = (String) model.get("error_desc");
            // String.valueOf turns a missing error_desc2 into the text null, while error_desc is
            // read as given; the caller has already made sure error_desc has text.
            String errorDesc2 = String.valueOf(model.get("error_desc2"));

            // The description goes in twice: HTML-escaped in the data attributes, and JavaScript-
            // plus HTML-escaped inside the onLoad call. Only the element id differs from the
            // resource-chart version.
            String msg = "<img id=\"queryErrorImg\" class=\"blankImg\""
                    + " src=\"" + request.getContextPath() + "/pages/images/blank.jpg\""
                    + " data-desc=\"" + HtmlUtils.htmlEscape(errorDesc) + "\""
                    + " data-desc2=\"" + HtmlUtils.htmlEscape(errorDesc2) + "\"\n"
                    + "onLoad=\"loadErrorUrl('error.iwc?prevPageCount=-1&error_title=" + errorTitle
                    + "&error_desc=&quot" + HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(errorDesc)) + "&quot"
                    + "&error_desc2=&quot" + HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(errorDesc2)) + "&quot"
                    + "','queryErrorImg')\"/>";

            response.getWriter().print(msg);
        }
    }

    /**
     * Writes the resource-chart fragment: the literal img, then one image with its map per chart,
     * each chart preceded by |99.
     */
    private final class ResourceChartView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request,
                           HttpServletResponse response) throws Exception {

            response.setContentType("text/plain");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());

            try (PrintWriter writer = response.getWriter()) {
                if (StringUtils.hasText((String) model.get("error_desc"))) {
                    printError(response, request, model);
                } else {
                    @SuppressWarnings("unchecked")
                    List<SingleMetricChartResult> chartResults = (List<SingleMetricChartResult>) model
                        .get("chartResults");

                    // For two charts the output is img|99, the first image and map, |99, then the
                    // second image and map; an empty list writes just img|99.
                    writer.print("img");
                    writer.print("|99");

                    for (int i = 0; i < chartResults.size(); i++) {
                        SingleMetricChartResult chartResult = chartResults.get(i);

                        writer.print("<img class=\"chartImage\" title=\"\" style=\"color:black;\""
                                + " usemap=\"#"
                                + chartResult.getImageMapName() + "\"" + " "
                                + " alt=\""
                                + "Unable to load image."
                                + "  Try refreshing this page."
                                + "  This may be a network problem or the server running DPA is overloaded."
                                + "  If the image still does not display, check the Ignite logs."
                                + "\"" + " src=\"" + "chart.iwc?chart_id="
                                + chartResult.getId() + "\"/>");

                        // The Disabled table sits between the image and its map, so the client
                        // sees it as part of that chart's entry.
                        if (chartResult.getMetricInstance().isDisabled()) {
                            writer.print("<table width='100%'><tr><td align='center'><b>Disabled</b></td></tr></table>");
                        }

                        writer.print(chartResult.getImageMap());
                        // A separator follows every entry except the last, so the number of
                        // entries matches the number of charts.
                        if (i < chartResults.size() - 1) { // separator between resource entries
                            writer.print("|99");
                        }
                    }
                }
                writer.flush();
            }

        }

        /**
         * Same markup as the query view's error image, with resourceErrorImg as the element id
         * that the onLoad call passes back.
         */
        private void printError(HttpServletResponse response, HttpServletRequest request,
                                Map<String, ?> model) throws IOException {

            String errorTitle = getMessage("database.error.title");
            String errorDesc = (String) model.get("error_desc");
            String errorDesc2 = String.valueOf(model.get("error_desc2"));

            String msg = "<img id=\"resourceErrorImg\" class=\"blankImg\""
                    + " src=\"" + request.getContextPath() + "/pages/images/blank.jpg\""
                    + " data-desc=\"" + HtmlUtils.htmlEscape(errorDesc) + "\""
                    + " data-desc2=\"" + HtmlUtils.htmlEscape(errorDesc2) + "\"\n"
                    + "onLoad=\"loadErrorUrl('error.iwc?prevPageCount=-1&error_title=" + errorTitle
                    + "&error_desc=&quot" + HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(errorDesc)) + "&quot"
                    + "&error_desc2=&quot" + HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(errorDesc2)) + "&quot"
                    + "','resourceErrorImg')\"/>";

            response.getWriter().print(msg);
        }
    }

    /**
     * Writes the session fragment: up to four fields separated by |99, in the order session count,
     * blocked count, session alarm, blocked alarm.
     */
    private final class SessionDataView implements View {
        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request,
                           HttpServletResponse response) throws Exception {

            response.setContentType("text/plain");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());

            try (PrintWriter writer = response.getWriter()) {
                String sessionCount = (String) model.get("sessionCount");
                String blockedSessionCount = (String) model.get("blockedSessionCount");

                // The session count always goes first. A null count is written as the text null,
                // though every branch that reaches this view sets either a number or n/a.
                writer.print(sessionCount + "|99");
                // With no blocked count in the model the output ends after the first separator;
                // for example 12|99. Otherwise all four fields follow, such as 12|990|99x|99y.
                if (StringUtils.hasText(blockedSessionCount)) {
                    writer.print(blockedSessionCount);

                    // A missing level falls back to the NORMAL id, while a stored level is written
                    // through getInt; this is what the n/a and Disabled cases send.
                    String sessionAlarmValue = String.valueOf(AlarmLevel.NORMAL.getId());
                    AlarmLevel sessionAlarmLevel = (AlarmLevel) model.get("sessionAlarmLevel");
                    if (sessionAlarmLevel != null) {
                        sessionAlarmValue = String.valueOf(sessionAlarmLevel.getInt());
                    }

                    writer.print("|99" + sessionAlarmValue);

                    // Defaults the same way as the session alarm, for the Disabled and n/a cases
                    // and whenever the threshold lookup failed.
                    String blockedSessionAlarmValue = String.valueOf(AlarmLevel.NORMAL.getId());
                    AlarmLevel blockedSessionAlarmLevel =
                            (AlarmLevel) model.get("blockedSessionAlarmLevel");
                    if (blockedSessionAlarmLevel != null) {
                        blockedSessionAlarmValue = String.valueOf(blockedSessionAlarmLevel.getInt());
                    }

                    writer.print("|99" + blockedSessionAlarmValue);
                }

                writer.flush();
            }
        }
    }
}
