/*
 * Turns HTTP request parameters into chart properties and report settings, has them rendered
 * through the chart services, and records the outcome in the model map that the views read. For
 * live charts, getChartProperties produces trend, detail or database-group properties from the
 * request, and generateChart renders them and puts either the result or an error message into the
 * model. getReportById writes a stored report's settings out as flat string parameters, and
 * updateReport reads the same parameters back into a new, reloaded or embedded report. Both use
 * "!99" to separate list entries and ";99" to join an id to its name. The injected services are
 * set through setters and are shared by every helper here.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartDataStatus;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartResult;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.exceptions.ChartNotSupportedException;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataLastDaysEnding;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.reports.CustomWaitTimeReport;
import com.zaltadex.iwc.reports.MetricReport;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportType;
import com.zaltadex.iwc.reports.WaitTimeReport;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.search.SearchScope;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.services.SearchService;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.web.data.BreadCrumb;
import com.zaltadex.iwc.web.data.BreadCrumbUtility;
import com.zaltadex.iwc.web.data.UserSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * This is the base controller class for most controllers that use charts.  It contains
 * the core functionality for creating the chart properties for each chart shown to a user.
 *
 */
public abstract class AbstractChartController extends AbstractRepoController {

    /**
     * Injected through the setters below. chartServices, reportServices and searchService are used
     * without a null check wherever they are needed; metricDataProviderService is checked only
     * when updateReport resolves a metric hash.
     */
    protected ChartServices chartServices;
    protected ReportService reportServices;
    protected SearchService searchService;
    protected MetricDataProviderService metricDataProviderService;
    
    /** Set the metric data provider service. */
    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
        // Only updateReport uses this service, and only for metric reports that carry a
        // metricHash, so a controller that never edits metric reports can leave it unset.
        this.metricDataProviderService = metricDataProviderService;
    }
    
    public void setChartServices(ChartServices chartServices) {
        this.chartServices = chartServices;
    }

    public ChartServices getChartServices() {
        return this.chartServices;
    }

    public void setReportServices(ReportService reportServices) {
        this.reportServices = reportServices;
    }

    public ReportService getReportServices() {
        return this.reportServices;
    }

    /**
     * Sends a request without a user session to the login page.
     *
     * @return the login view
     */
    @Override
    protected ModelAndView getNoUserModelAndView() {
        // Only a view name is returned, with no model entries, so the login view renders from its
        // own defaults.
        logger.info("No user session go to page login");
        return new ModelAndView("login");
    }


    /**
     * Subclasses implement the whole request flow; this class supplies only the helpers they
     * combine, such as getChartProperties, generateChart, getReportById and updateReport.
     */
    @Override
    public abstract ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception;


    /**
     * Renders the chart for the given properties and records the outcome in the model, under
     * chartResult when the chart has data and under err otherwise. The result is returned in both
     * cases, so callers can still read its id and data status. Exceptions from the chart service
     * propagate unchanged and leave the model untouched.
     */
    protected ChartResult generateChart(HttpServletRequest httpServletRequest, Map<String, Object> model, ChartProperties properties)
		throws IgniteSecurityException, Exception {

			ChartResult result = chartServices.generateChart(properties);

            logger.debug("\t-- generated chart id is {}", result.getId());

            // Only a chart with data is exposed as chartResult, so the view can choose between
            // drawing the chart and showing the err message.
            if(result.getChartHasData()) {
                model.put("chartResult", result);
            }
            else {
            	logger.info("The chart result has no data.");
            	
            	// bc and type are read only to choose the generic no-data message below; they are
            	// not validated or parsed here.
            	String bc 	  = httpServletRequest.getParameter("bc");
				String type  = httpServletRequest.getParameter("type");
            	String errMsg = null;

                ChartDataStatus status = result.getDataStatus();

            	// The data status is checked before the request parameters, and the first matching
            	// status wins. For example, a TIME_FRAME_NOT_PUBLISHED status gives
            	// err.timeframe.not.published even when bc is set.
            	if(status == ChartDataStatus.NO_MONITORING_IN_TIME_FRAME) {
            		errMsg = getMessage("err.no.monitoring.in.timeframe");
            	}
            	else if ( status == ChartDataStatus.CHART_TIME_FRAME_IN_FUTURE){
                        errMsg= getMessage("err.future.timeframe");
                }
            	else if (status== ChartDataStatus.TIME_FRAME_NOT_PUBLISHED) {
            		errMsg = getMessage("err.timeframe.not.published");
            	}
                 else if (status== ChartDataStatus.TIME_FRAME_NOT_COMPLETE) {
            		errMsg= getMessage("err.timeframe.not.complete");
            	}
            	else if (!StringUtils.hasText(bc) && !StringUtils.hasText(type)) {
					errMsg = getMessage("err.day.time.chart.no.data");
                }
            	else {
					errMsg = getMessage("err.filter.no.data");
                }

            	// err always gets a message here, because every branch above assigns errMsg.
            	model.put("err", errMsg);
            }

			return result;
    }

       /**
        * Needed by updateReport to validate SQL, plan and wait ids, and by getParameterName to
        * look up display names.
        */
       public void setSearchService(SearchService searchService) {
    	this.searchService = searchService;
    }

        /**
         * Loads the report named by rptId and writes its settings into the model under the same
         * keys that updateReport reads, so an edit form can show them again. When rptId is blank,
         * it returns null and leaves the model unchanged. getFormattedNames chooses how ud is
         * encoded: false gives the secondary dimension code followed by the ids, and true gives
         * one id;99name entry per parameter for display.
         */
        protected Report getReportById(HttpServletRequest httpServletRequest, Map<String, Object> model,
                                   boolean getFormattedNames) throws RepositoryNotAccessibleException, RepositoryAccessException {

        String id = httpServletRequest.getParameter("rptId");

        if(StringUtils.hasText(id)) {

            Repository repository = getRepository();
            Report report = reportServices.getReport(repository, id);

            model.put("rptId", report.getId());
            model.put("rptTitle", report.getCustomTitle());
            model.put("rptDesc", report.getDescription());
            model.put("rptName", report.getName());


            // type is stored as the chart type's integer code in string form, the same parameter
            // that updateReport passes to TrendChart.fromString.
            model.put("type", Integer.toString(report.getTrendChartType().getInt()));

            if(report.getDataValueType() == DataValueType.WAIT_TIME) {
                    // The cast assumes that a WAIT_TIME report is a WaitTimeReport, just as the
                    // METRIC branch below assumes a MetricReport.
                    WaitTimeReport waitReport = (WaitTimeReport) report;
                    TrendChartProperties props = waitReport.getTrendChartProperties();

                    // Handle Fixed details
                    DataDimensionParameter fixedParam = props.getFixedParameter();
                    DataDimension fixedDimension = props.getFixedDimension();
                    // A fixed parameter is written only when both the dimension and the parameter
                    // are set. SQL and PLAN write just the id, WAIT also writes the display name
                    // as waitName, and any other dimension writes nothing.
                    if(fixedDimension != null && fixedParam != null) {

                        if(fixedDimension == DataDimension.SQL) {
                            model.put("sql", fixedParam.getId());
                        }
                        else if(fixedDimension == DataDimension.WAIT) {
                            model.put("wait", fixedParam.getId());
                            model.put("waitName", fixedParam.getName());
                        }
                        else if(fixedDimension == DataDimension.PLAN) {
                            model.put("plan", fixedParam.getId());
                        }
                    }

                    // Handle TopN
                    model.put("topN", String.valueOf(props.getTopN()));

                    // Handle user defined
                    if(props.getParameterSelectionMode() == TrendDataParameterSelectionMode.USER_DEFINED) {
                        // Example of the unformatted encoding, with ids a and b and a secondary
                        // dimension code d: the string starts as "d" and becomes d!99a!99b, which
                        // updateReport splits back with the first element read as the dimension.
                        // In the formatted encoding, the first entry has no prefix: ids a (named
                        // Foo) and b (named b) give a;99Foo (a)!99b;99b when the dimension is SQL.
                        // The " (id)" suffix is added only when the SQL name differs from its id.
                        List<DataDimensionParameter> udParams = props.getUserDefinedParameters();
                        String delimitedUDParams = "";
                        if (!getFormattedNames) {
                            delimitedUDParams = String.valueOf(props.getSecondaryDimension().toInt());
                        }
                        for(DataDimensionParameter udParam : udParams) {
                            if(StringUtils.hasText(delimitedUDParams)) {
                                delimitedUDParams += "!99" + udParam.getId();
                            }
                            else {
                                delimitedUDParams = udParam.getId();
                            }

                            // Append the search names param separated by ;99
                            if (getFormattedNames) {
                                 delimitedUDParams = delimitedUDParams  + ";99" + udParam.getName();

                                 if (props.getSecondaryDimension() == DataDimension.SQL) {
                                     if (!udParam.getName().equals(udParam.getId())) {
                                          delimitedUDParams = delimitedUDParams + " (" + udParam.getId() + ")";
                                      }
                                }
                            }                        }
                        model.put("ud", delimitedUDParams);
                    }
                    else if(props.getParameterSelectionMode() == TrendDataParameterSelectionMode.RAC_EVENTS) {
                        // RAC_EVENTS mode is written as racWaits=1. updateReport tests racWaits
                        // before ud and topN, so this flag decides the mode when the form sends it
                        // back.
                        model.put("racWaits", "1");
                    }
            } else if (report.getDataValueType() == DataValueType.METRIC) {
                MetricReport metricReport = (MetricReport) report;
                // The metric is identified by its hash in decimal string form, which updateReport
                // converts back with Long.valueOf.
                model.put("metricHash", String.valueOf(metricReport.getMetricInstance().getHash()));
            }

            // Handle Duration
            TrendDataTemporalProperties temporalProperties = report.getTemporalProperties();

            // ts holds the duration's integer code, which updateReport maps back with
            // TrendDataDuration.fromInt.
            model.put("ts", String.valueOf(temporalProperties.getDataDuration().toInt()));

            // Handle granularity / resolution
            if (report.getDataValueType() == DataValueType.WAIT_TIME) {
                // Wait-time reports write a granularity code and metric reports write a resolution
                // code, each under its own key; any other report type writes neither.
                model.put("granularity", String.valueOf(((WaitTimeReport) report).getTrendChartProperties().getSpecifiedGranularity().toInt()));
            } else if (report.getDataValueType() == DataValueType.METRIC) {
                model.put("resolution", String.valueOf(((MetricReport) report).getTrendChartProperties().getSpecifiedResolution().toInt()));
            }


             // Handle Start and End hours
             model.put("startHour", String.valueOf(temporalProperties.getStartHour()));

             model.put("endHour", String.valueOf(temporalProperties.getEndHour()));

             // handle the weekdays - multi-select
             if(temporalProperties.dataIsLimitedByWeekdays()) {
                    // The weekdays are joined with "!99", so days 2, 4 and 6 give "2!994!996", and
                    // splitting on "!99" in updateReport gives back 2, 4 and 6. Nothing is written
                    // when the data is not limited by weekday.
                    int[] weekdaysArray = temporalProperties.getWeekdaysToReport();
                    String weekDaysStr = "";
                    for(int currDay : weekdaysArray) {
                        if(StringUtils.hasText(weekDaysStr)) {
                            weekDaysStr += "!99" + currDay;
                        }
                        else {
                              weekDaysStr = String.valueOf(currDay);
                        }
                    }

                    model.put("weekDays", weekDaysStr);
             }

             // Handle the duration specific properties
             switch(temporalProperties.getDataDuration()) {
                case USER_DEFINED: {
                        SimpleDateFormat format = DateFormatFactory.getShortDateFormat();
                        // Both times are epoch milliseconds taken from the temporal properties and
                        // are written with the short date format, the same format updateReport
                        // parses them with.
                        String startDate = format.format(new Date(report.getTemporalProperties().getStartTime()));
                        String endDate = format.format(new Date(report.getTemporalProperties().getEndTime()));

                        model.put("startDate", startDate);
                        model.put("endDate", endDate);
                        break;
                }
                case LAST_N_DAYS: {
                        model.put("lastN", String.valueOf(temporalProperties.getLastNumberDaysToShow()));
                        model.put("daysEnding", String.valueOf(temporalProperties.getLastDaysEnding().toInt()));
                }
                case SPECIFIC_DAY:
                case SPECIFIC_WEEK: {
                        String specificDate;
                        // The specific date is the start time of the report's period, written with
                        // the same short date format that updateReport parses.
                        specificDate = DateFormatFactory.getShortDateFormat().format(new Date(report.getTemporalProperties().getStartTime()));

                        model.put("specificDate", specificDate);

                    break;
                }
                case SPECIFIC_MONTH: {
                    model.put("specificMonth", String.valueOf(temporalProperties.getSpecificMonth()));
                    model.put("specificYear", String.valueOf(temporalProperties.getSpecificYear()));
                }
                case SPECIFIC_YEAR: {
                        model.put("specificYear", String.valueOf(temporalProperties.getSpecificYear()));
                }
                case SPECIFIC_QUARTER: {
                        model.put("specificQuarter", String.valueOf(temporalProperties.getSpecificQuarter()));
                        model.put("specificYear", String.valueOf(temporalProperties.getSpecificYear()));

                        break;
                }
                default:
                    break;
             }

             // db is set to the report's own database, replacing any value the caller had put in
             // the model.
             model.put("db", report.getDatabase());

            // Finally return the report
            return report;
        }
        else {
            return null;
        }
    }

    /**
     * Produces the report that the request describes, applies the edited settings, and echoes the
     * accepted values into the model. There are three sources. A non-blank embedded gives a
     * service-built embedded report, and none of the editing steps run on it. A non-blank rptId
     * reloads a stored report. Otherwise a new CustomWaitTimeReport or MetricReport is made from
     * type. Most numbers that fail to parse are logged and replaced by defaults. An unknown SQL,
     * plan or wait id instead puts reportType in the model and throws IllegalArgumentException.
     */
    protected Report updateReport(HttpServletRequest httpServletRequest, Map<String, Object> model)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
			
        Repository repository = getRepository();
        Integer db_id = getDatabaseId(httpServletRequest, "db_id");
        String type = httpServletRequest.getParameter("type");

        String embedded = httpServletRequest.getParameter("embedded");

        // Get the possible parameter options
        String sql = httpServletRequest.getParameter("sql");
        String plan = httpServletRequest.getParameter("plan");
        String metricHash = httpServletRequest.getParameter("metricHash");
        String wait = httpServletRequest.getParameter("wait");
        String topN = httpServletRequest.getParameter("topN");
        String racWaits = httpServletRequest.getParameter("racWaits");
        String ud = httpServletRequest.getParameter("ud");

        // Other report properties
        String name = httpServletRequest.getParameter("rptName");
        String title = httpServletRequest.getParameter("rptTitle");
        String desc = httpServletRequest.getParameter("rptDesc");


        // Handle duration
        String duration = httpServletRequest.getParameter("ts");
        String granularity = httpServletRequest.getParameter("granularity");
        String resolution = httpServletRequest.getParameter("resolution");
        String customStartTimeStr = httpServletRequest.getParameter("startHour");
        String customEndTimeStr = httpServletRequest.getParameter("endHour");
        String weekDaysStr = httpServletRequest.getParameter("weekDays");

        // Handle the custom properties
        String startDate = httpServletRequest.getParameter("startDate");
        String endDate = httpServletRequest.getParameter("endDate");
        String lastNumberDaysStr = httpServletRequest.getParameter("lastN");
        String daysEndingStr = httpServletRequest.getParameter("daysEnding");
        String specificDate = httpServletRequest.getParameter("specificDate");
        String specificMonth = httpServletRequest.getParameter("specificMonth");
        String specificYear = httpServletRequest.getParameter("specificYear");
        String specificQuarter = httpServletRequest.getParameter("specificQuarter");

        // db is first set to the requested database; reloading by rptId later replaces it with the
        // stored report's database.
        MonitoredDatabase database = getMonitoredDatabase(repository, db_id);
        model.put("db", database);

        // The type is resolved even when rptId is given. The loaded report's own report type then
        // drives the branching below, while this value is still used for the model entries and for
        // new reports.
        TrendChart trendChartType = TrendChart.fromString(type);
        Report report = null;

        // In the embedded case sql takes priority over wait, and with neither present a report for
        // the whole database is requested.
        if(StringUtils.hasText(embedded)) {

            // Get an embedded report for a database or some other entity
            if(StringUtils.hasText(sql)) {
                report = reportServices.getEmbeddedSQLReport(database, trendChartType, sql);

                model.put("sql", sql);
            } else if(StringUtils.hasText(wait)) {
                report = reportServices.getEmbeddedFixedDimensionReport(database, trendChartType,
                    wait);

                model.put("wait", wait);
            } else {
                report = reportServices.getEmbeddedDatabaseReport(database, trendChartType, false,
                                                                              false);
            }

            model.put("embedded", embedded);
            model.put("reportType", trendChartType);
            model.put("type", String.valueOf(trendChartType.getInt()));

            // For embedded reports the model gets only the chart type, the duration code and topN;
            // none of the form fields below are applied.
            model.put("ts", String.valueOf(report.getTemporalProperties().getDataDuration().toInt()));

            // The cast assumes that every embedded report returned above is a WaitTimeReport.
            model.put("topN", String.valueOf(((WaitTimeReport) report).getTrendChartProperties().getTopN()));

            //  Check to see if we're editing an existing report
        } else {
            // When editing, a stored report is reloaded; otherwise a new report is created from
            // the chart type's data value type, and any type other than wait time or metric throws
            // IllegalStateException.
            String id = httpServletRequest.getParameter("rptId");

            if(StringUtils.hasText(id)) {
                report = reportServices.getReport(repository, id);
                model.put("rptId", report.getId());
                model.put("db", report.getDatabase());
            }
            else  if(trendChartType.getDataValueType() == DataValueType.WAIT_TIME) {
                report = new CustomWaitTimeReport(repository, database, trendChartType);
            } else if (trendChartType.getDataValueType() == DataValueType.METRIC) {
                report = new MetricReport(database);
            } else {
                // TODO add support for other report types
                throw new IllegalStateException("Report [id=" + id + "] is not a supported type [" + trendChartType.getDataValueType() + "]");
            }

            // The fixed-parameter and selection-mode settings apply only to wait-time reports.
            // sql, plan and wait are each checked against the search service and then set in that
            // order.
            if(report.getReportType() == ReportType.WAITTIME) {
                TrendChartProperties props = ((WaitTimeReport) report).getTrendChartProperties();

                // Handle the fixed properties first
                if(StringUtils.hasText(sql)) {
                    model.put("sql", sql);

                    // Check to see if we have the SQL already in the live store.
                    if(!searchService.isExistingParameter(database, DataDimension.SQL, sql,
                             SearchScope.LOOKUP)) {
                        model.put("reportType", trendChartType);
                        throw new IllegalArgumentException("A SQL Statement identified " +
                            "by '" + sql + "' does not exist in the trend data for database "
                            + database.getName() + "." +
                            " It is possible that the SQL statement was aged out of the trend data.");
                    }

                    String searchName = searchService.getParameterName(database, DataDimension.SQL, sql);

                    logger.debug("Set fixed parameter id: {} name: {}", sql, searchName);
                    props.setFixedParameter(sql, searchName);
                }

                if(StringUtils.hasText(plan)) {
                    model.put("plan", plan);

                    // Check to see if we have the Plan already in the live store.
                    if(!searchService.isExistingParameter(database, DataDimension.PLAN, plan,
                           SearchScope.LOOKUP)) {
                        model.put("reportType", trendChartType);
                        throw new IllegalArgumentException("A Plan identified " +
                            "by '" + plan + "' does not exist in the trend data for database "
                            + database.getName() + "." +
                            " It is possible that the plan was aged out of the trend data.");
                    }

                    // note that for plans, the name and the ID are the same
                    logger.debug("Set fixed parameter id: {}", plan);
                    props.setFixedParameter(plan, plan);
                }

                if(StringUtils.hasText(wait)) {
                    model.put("wait", wait);

                    // Wait events are validated differently from SQL and plans: a null display
                    // name from the search service is taken to mean that the event does not exist.
                    String searchName = searchService.getParameterName(database, DataDimension.WAIT, wait);

                    if(searchName == null) {
                        model.put("reportType", trendChartType);
                        throw new IllegalArgumentException("A Wait Event identified " +
                            "by '" + wait + "' does not exist in the trend data for database "
                            + database.getName());
                    }

                    logger.debug("Set fixed parameter id: {} name: {}", wait, searchName);
                    props.setFixedParameter(wait, searchName);
                }

                // Then the parameter selection properties
                if(StringUtils.hasText(racWaits))
                {
                    // The selection mode is taken from racWaits first, then ud, then topN. Only
                    // the first one present is applied, and the others are ignored even if they
                    // are set.
                    model.put("racWaits", racWaits);
                    props.setParameterSelectionMode(TrendDataParameterSelectionMode.RAC_EVENTS);
                }
                else if(StringUtils.hasText(ud)) {
                    // Clear any existing user defined first - clean the slate
                    props.clearUserDefinedParamterList();
                    model.put("ud", ud);

                    // ud is expected in the unformatted encoding. Element 0 is the search
                    // dimension code and the remaining elements are parameter ids, so d!99a!99b
                    // adds a and b under dimension d. The list is cleared first, so only the ids
                    // sent now are kept.
                    String[] udParams = StringUtils.delimitedListToStringArray(ud, "!99");

                    String searchName = "";
                    int searchDim = -1;

                    props.setParameterSelectionMode(TrendDataParameterSelectionMode.USER_DEFINED);

                    // Attempt to get the search dimension for the first one.
                    try {
                        // If the first element does not parse, searchDim stays -1. Any id whose
                        // name lookup returns no text is then logged and skipped rather than
                        // added.
                        searchDim = Integer.parseInt(udParams[0]);
                    }
                    catch(Exception e) {
                       // ignore.
                    }

                    for(int i = 1; i < udParams.length; ++i) {
                        searchName = getParameterName(searchDim, udParams[i], database);

                        if(StringUtils.hasText(searchName)) {
                            logger.debug("Add user defined parameter id: {} name: {}", udParams[i],
                                searchName);
                            props.addUserDefinedParameter(udParams[i], searchName);
                        }
                        else {
                            logger.warn("Unable to get the search name for {}", udParams[i]);
                        }
                    }
                }
                else if(StringUtils.hasText(topN)) {
                    // A topN that is not an integer falls back to 15 for the report, but the model
                    // still echoes the raw topN string.
                    int topNValue = 15;
                    try {
                        topNValue = Integer.parseInt(topN);
                    }
                    catch(Exception e) {
                        logger.warn("The value of topN [{}[ is not an integer resetting to the default.",
                                topN);
                    }

                    logger.debug("Set topN to: {}", topNValue);
                    props.setParameterSelectionMode(TrendDataParameterSelectionMode.TOP_PARAMETERS);
                    props.setTopN(topNValue);
                    model.put("topN", topN);
                }
            } else if (report.getReportType() == ReportType.METRIC && StringUtils.hasText(metricHash)) {
                // Only metric reports with a metricHash need this service, so a missing service is
                // reported here, when it is first needed, rather than at injection time.
                if (metricDataProviderService == null) {
                    throw new IllegalStateException("MetricDataProviderService not set");
                }
                model.put("metricHash", metricHash);
                // Need to obtain the metric instance from the metric hash
                MetricInstance metric =
                    metricDataProviderService.getMetricPropertiesByHash(database,
                    Long.valueOf(metricHash));
                ((MetricReport) report).setMetric(metric);
            }

            // Set other properties
            if(StringUtils.hasText(name)) {
                // The name is replaced only when a non-blank value is sent, so an empty field
                // keeps the stored name.
                model.put("rptName", name);
                report.setName(name);
            }


            // Unlike the name, the title and description are always set, so a parameter that is
            // not sent is passed on as null.
            model.put("rptTitle", title);
            report.setCustomTitle(title);

            model.put("rptDesc", desc);
            logger.debug("Report desc updated to : {}", desc);
            report.setDescription(desc);


            if(StringUtils.hasText(type)) {
                model.put("type", type);
            }

            // A missing or non-integer ts leaves -1, which is passed to TrendDataDuration.fromInt;
            // the switch at the end then runs on whatever duration that returns.
            int durationInt = -1;
            if(StringUtils.hasText(duration)) {
                try {
                    durationInt = Integer.parseInt(duration);
                }
                catch(Exception e) {
                    logger.warn("The value of the duration [{}] is not an integer resetting to the default.",
                            duration);
                }
            }

            TrendDataTemporalProperties temporalProperties = report.getTemporalProperties();
            TrendDataDuration trendDuration = TrendDataDuration.fromInt(durationInt);
            temporalProperties.setDataDuration(trendDuration);

            model.put("ts", duration);

            // Granularity is applied only to wait-time reports and resolution only to metric
            // reports, and each only when its parameter is present. Invalid values fall back to
            // AUTO or UNKNOWN, and the model receives the resolved id rather than the raw text, so
            // the form shows the value actually in use.
            if(report.getDataValueType() == DataValueType.WAIT_TIME &&
                    StringUtils.hasText(granularity)) {
                TrendDataGranularity trendGranularity = TrendDataGranularity.AUTO;

                // Get the granularity or resolution
                try {
                    int granularityInt = Integer.parseInt(granularity);
                    trendGranularity = TrendDataGranularity.fromInt(granularityInt);
                } catch(Exception e) {
                    logger.warn("The value of the granularity [{}] is not valid - resetting to the default [{}].",
                        granularity, "AUTO");
                }

                ((WaitTimeReport) report).getTrendChartProperties().setGranularity(trendGranularity);
                model.put("granularity", String.valueOf(trendGranularity.getId()));
            } else if(report.getDataValueType() == DataValueType.METRIC &&
                    StringUtils.hasText(resolution)) {
                MetricResolution metricResolution = MetricResolution.UNKNOWN;

                // Get the resolution
                try {
                    int resolutionInt = Integer.parseInt(resolution);
                    metricResolution = MetricResolution.fromInt(resolutionInt);
                } catch(Exception e) {
                    logger.warn("The value of the resolution [{}] is not valid - resetting to the default [{}].",
                        resolution, "UNKNOWN");
                }

                ((MetricReport) report).getTrendChartProperties().setResolution(metricResolution);
                model.put("resolution", String.valueOf(metricResolution.getId()));
            }


            // Handle Start and End times if both are set
            if(StringUtils.hasText(customStartTimeStr) && StringUtils.hasText(customEndTimeStr)) {
                // Both hours must be present. If the start hour does not parse, setHourRange is
                // skipped and nothing is echoed. If only the end hour fails to parse, setHourRange
                // still runs with -1 as the end.
                int customStartTime = -1;
                int customEndTime = -1;
                
                try {
                    customStartTime = Integer.parseInt(customStartTimeStr);

                    try {
                        customEndTime = Integer.parseInt(customEndTimeStr);
                    }
                    catch(Exception e) {
                        logger.warn("The value for the End Hour [{}] is not an integer resetting to the default.",
                                customEndTimeStr);
                    }

                    temporalProperties.setHourRange(customStartTime, customEndTime);
                    model.put("startHour", customStartTimeStr);
                    model.put("endHour", customEndTimeStr);
                }
                catch(Exception e) {
                    logger.warn("The value for the Start Hour [{}] is not an integer resetting to the default.",
                            customStartTimeStr);
                }

            }

            // Handle the weekday string, a delimited list of day numbers
            if(StringUtils.hasText(weekDaysStr)) {
                // The list uses the same "!99" format that getReportById writes. An entry that
                // does not parse becomes -1 in the array instead of being dropped, and when no
                // weekDays are sent, any weekday limit already on the report is cleared.
                model.put("weekDays", weekDaysStr);

                String[] weekdaysArrayStr = StringUtils.delimitedListToStringArray(weekDaysStr, "!99");
                int[] weekdaysParam = new int[weekdaysArrayStr.length];

                for(int i=0;i<weekdaysArrayStr.length ; i++) {

                    int currDay = -1;
                    try {
                        currDay = Integer.parseInt(weekdaysArrayStr[i]);
                    }
                    catch(Exception e) {
                        /// ignore
                    }

                    weekdaysParam[i] = currDay;
                }

                // Now we have all the weekdays loaded into the weekdaysParam
                // so send them into the report properties
                temporalProperties.setWeekdaysToReport(weekdaysParam);
            } else {
                temporalProperties.clearWeekdays();
            }

            // Handle the custom details for rest of the chart properties
            switch(trendDuration) {
                // Both dates must be present and are parsed with the short date format that
                // getReportById writes. A parse failure is logged and leaves the date range and
                // the model unchanged.
                case USER_DEFINED:  {
                        if(StringUtils.hasText(startDate) && StringUtils.hasText(endDate)) {
                            SimpleDateFormat format = DateFormatFactory.getShortDateFormat();

                            try {
                                Date start   = format.parse(startDate);
                                Date end     = format.parse(endDate);

                                TrendDataTemporalProperties temporalTrendDurationProperties = temporalProperties;
                                temporalTrendDurationProperties.setCustomDateRange(start.getTime(), end.getTime());
                                model.put("startDate", startDate);
                                model.put("endDate", endDate);
                            }
                            catch(ParseException e) {
                                logger.warn("Could not set custom dates: {}", e.toString());
                            }
                        }
                        break;
                }
                case LAST_N_DAYS:  {
                    TrendDataTemporalProperties temporalTrendDurationProperties = temporalProperties;
                    // Missing or invalid values become -1 and are still passed to the setters,
                    // while the model echoes the raw strings that were sent.
                    int lastNumberDays = -1;
                    int daysEnding     = -1;

                    try {
                        lastNumberDays = Integer.parseInt(lastNumberDaysStr);
                    }
                    catch(Exception e) {
                        logger.warn("The value for the Last N Days [{}[ is not an integer resetting to the default.",
                                lastNumberDaysStr);
                    }

                    temporalProperties.setLastNumberDaysToShow(lastNumberDays);
                    model.put("lastN", lastNumberDaysStr);

                    try {
                        daysEnding = Integer.parseInt(daysEndingStr);
                    }
                    catch(Exception e) {
                        logger.warn("The value for the Days Ending [{}[ is not an integer resetting to the default.",
                                daysEndingStr);
                    }

                    TrendDataLastDaysEnding daysEndingEnum =
                           TrendDataLastDaysEnding.fromInt(daysEnding);

                    temporalTrendDurationProperties.setLastDaysEnding(daysEndingEnum);
                    model.put("daysEnding", daysEndingStr);
                }
                case SPECIFIC_DAY:
                case SPECIFIC_WEEK: {
                    // The date is stored through setDate for both the day and the week duration,
                    // and is echoed into the model only after it parses.
                    if(StringUtils.hasText(specificDate))  {
                        SimpleDateFormat format = DateFormatFactory.getShortDateFormat();

                        try {
                            Date date   = format.parse(specificDate);

                            TrendDataTemporalProperties temporalTrendDurationProperties = temporalProperties;
                            temporalTrendDurationProperties.setDate(date.getTime());
                            model.put("specificDate", specificDate);
                        }
                        catch(ParseException e) {
                            logger.warn("Could not set the specific date: {}", e.toString());
                        }
                    }

                    break;
                }
                case SPECIFIC_MONTH: {
                    // Month and year must both be present and both parse before setMonth runs.
                    // Because the year is parsed inside the month's try, a bad month skips the
                    // year entirely and only the month warning is logged.
                    if(StringUtils.hasText(specificMonth) && StringUtils.hasText(specificYear)) {
                        int monthInt = -1;
                        int yearInt = -1;
                        
                        try {
                            monthInt = Integer.parseInt(specificMonth);

                            try {
                                yearInt = Integer.parseInt(specificYear);
                                TrendDataTemporalProperties temporalTrendDurationProperties = temporalProperties;
                                temporalTrendDurationProperties.setMonth(monthInt, yearInt);
                                model.put("specificMonth", specificMonth);
                                model.put("specificYear", specificYear);
                            }
                            catch(Exception e) {
                                logger.warn("The value for the Year [{}[ is not an integer resetting to the default.",
                                        specificYear);
                            }
                        }
                        catch(Exception e) {
                            logger.warn("The value for the Month [{}[ is not an integer resetting to the default.",
                                    specificMonth);
                        }
                    }

                    break;
                }
                case SPECIFIC_YEAR: {

                    // A year that does not parse is logged and leaves the report's year unchanged.
                    if(StringUtils.hasText(specificYear)) {
                        int yearInt = -1;

                        try {
                            yearInt = Integer.parseInt(specificYear);
                            TrendDataTemporalProperties temporalTrendDurationProperties = temporalProperties;
                            temporalTrendDurationProperties.setYear(yearInt);
                            model.put("specificYear", specificYear);
                        }
                        catch(Exception e) {
                            logger.warn("The value for the Year [{}[ is not an integer resetting to the default.",
                                    specificYear);
                        }
                    }

                    break;
                }
                case SPECIFIC_QUARTER: {
                    // Same rule as for months: setQuarter runs only when both the quarter and the
                    // year parse, and a bad quarter is the only failure logged in that case.
                    if(StringUtils.hasText(specificQuarter) && StringUtils.hasText(specificYear)) {
                        int quarterInt = -1;
                        int yearInt = -1;

                        try {
                            quarterInt = Integer.parseInt(specificQuarter);

                            try {
                                yearInt = Integer.parseInt(specificYear);
                                TrendDataTemporalProperties temporalTrendDurationProperties = temporalProperties;
                                temporalTrendDurationProperties.setQuarter(quarterInt, yearInt);
                                model.put("specificQuarter", specificQuarter);
                                model.put("specificYear", specificYear);
                            }
                            catch(Exception e) {
                                logger.warn("The value for the Year [{}[ is not an integer resetting to the default.",
                                        specificYear);
                            }
                        }
                        catch(Exception e) {
                            logger.warn("The value for the Quarter [{}[ is not an integer resetting to the default.",
                                    specificQuarter);
                        }
                    }

                    break;
                }
             }

        }

        // For embedded requests this is the service-built report, returned without the edits
        // above; otherwise it is the reloaded or new report with them applied.
        return report;
    }

	

	protected DataDimensionChartProperties getChartProperties(HttpServletRequest httpServletRequest)
			throws RepositoryNotAccessibleException,RepositoryAccessException {
		// Callers that do not correlate blocking use BlockingChartFilter.NONE, which leaves trend
		// chart types unchanged and skips the detail chart validation.
		return getChartPropertiesImpl(httpServletRequest, BlockingChartFilter.NONE);
	}

	protected DataDimensionChartProperties getChartProperties(HttpServletRequest httpServletRequest, BlockingChartFilter blockingChartFilter)
			throws RepositoryNotAccessibleException,RepositoryAccessException {
		return getChartPropertiesImpl(httpServletRequest, blockingChartFilter);
	}

	/**
	 * Builds chart properties from the request parameters, in this order of precedence. A
	 * sessionId forces a blocking SQL detail chart. A dbGroup_id returns the trend properties of a
	 * database group report before anything else. Otherwise chart_family chooses a trend chart,
	 * taken from an embedded database report, or a detail chart, built here from the time and
	 * breadcrumb parameters. The IO family and unknown families give null.
	 */
	private DataDimensionChartProperties getChartPropertiesImpl(HttpServletRequest httpServletRequest, BlockingChartFilter blockingChartFilter)
		throws RepositoryNotAccessibleException,RepositoryAccessException{

		DataDimensionChartProperties props = null;

	    Integer db_id          				= getDatabaseId(httpServletRequest,"db_id");
		String  dbGroupId               	= httpServletRequest.getParameter("dbGroup_id");
		String  chart_family   				= httpServletRequest.getParameter("chart_family");
		String  chartTypeId    				= httpServletRequest.getParameter("chart_type");
		String  isLastTab      				= httpServletRequest.getParameter("lastTab");
		String  day            				= httpServletRequest.getParameter("day");
		String  time           				= httpServletRequest.getParameter("time");
		String  customTime    			    = httpServletRequest.getParameter("customTime");
		// The existence session ID at this point implies the user has wanted to drill
		// down into a particular session for SQL details.
        String  sessionId      				= httpServletRequest.getParameter("sessionId");
        String  breadCrumbOrder   			= httpServletRequest.getParameter("bc");
		String  duration       				= httpServletRequest.getParameter("duration");
        String  chartEndTime   				= httpServletRequest.getParameter("chartEndTime");
        String  timeSliceIntervalStr 		= httpServletRequest.getParameter("ts");
        String  subTimeSliceIntervalStr 	= httpServletRequest.getParameter("subTs");
		String  action 						= httpServletRequest.getParameter("action");
		// Exclusion is turned on only by the exact value "1"; any other value, or none, leaves it
		// off.
		boolean isExclusionSupported 		= "1".equals(httpServletRequest.getParameter("apply_exclusion"));
        boolean isBlockingChart     		= false;
		Repository repository        		= getRepository();
		MonitoredDatabase database   		= getMonitoredDatabase(repository,db_id);
        
        // If session id not null then we drill down
        if(StringUtils.hasText(sessionId)) {
            // sessionId overrides chart_family and chart_type. isBlockingChart later adds the
            // session as the BLOCKING_SESSION filter when no breadcrumbs are present.
            isBlockingChart = true;
            chart_family = String.valueOf(DataDimensionChartFamily.DETAIL.getId());
            chartTypeId = String.valueOf(DetailChart.SQL.getId());
        }        

		/*
		 * If present we pre-empt all other query parameters to create the chart props.
		 */
		if (StringUtils.hasText(dbGroupId)) {
			// Group charts are resolved from dbGroup_id and chart_type alone; the database, the
			// chart family and the blocking filter are not applied to them.
			DatabaseGroup group = repository.getDatabaseGroupById(dbGroupId);
			TrendChart type     = TrendChart.fromString(chartTypeId);

			return reportServices.getEmbeddedDatabaseGroupReport(group, type).getTrendChartProperties();
		}


		boolean hasCustomTime = false;

		if(StringUtils.hasText(customTime))
	    	hasCustomTime = true;

        // Determine the type of chart we're dealing with.
    	if(Integer.parseInt(chart_family) == DataDimensionChartFamily.TREND.getId()) {

			// From here on chart_family must parse as an integer; a missing or non-numeric value
			// throws NumberFormatException out of this method.
			logger.debug("Trend chart");
			logger.debug("\t\t-- chartTypeId is  {}",chartTypeId);
            logger.debug("\t\t-- applyExclusion is {}", isExclusionSupported);


		    TrendChart chartType = TrendChart.fromString(chartTypeId);

            // If we have a blocking chart then validate the chart type can support blocking correlation
            if(blockingChartFilter.isBlockingChart()) {
                // With a blocking filter, distribution and average charts are replaced by their
                // TOP_ counterpart, and charts that cannot show blocking throw
                // ChartNotSupportedException.
                TrendChart blockingChartSuppportedType = getSupportedBlockingChartType(chartType);

                if(blockingChartSuppportedType != chartType) {
                    chartType = blockingChartSuppportedType;
                }
            }

		    // Return the trend properties directly from here.
            TrendChartProperties trendprops =
                reportServices.getEmbeddedDatabaseReport(database, chartType,
                                                                 isExclusionSupported, false).getTrendChartProperties();
            // The filter is stored on the trend properties even when it is NONE.
            trendprops.setBlockingChartFilter(blockingChartFilter);
			return trendprops;
		}
		else if(Integer.parseInt(chart_family) == DataDimensionChartFamily.DETAIL.getId()) {

  			if( logger.isDebugEnabled()) {
		        logger.debug("Detail chart");
		        logger.debug("\t\t-- chartTypeId is  {}", chartTypeId);
		        logger.debug("\t\t-- isLastTab is  {}", isLastTab);
		        logger.debug("\t\t-- day is  {}", day);
		        logger.debug("\t\t-- time is  {}", time);
		        logger.debug("\t\t-- customTime is  {}", customTime);
		        logger.debug("\t\t-- duration is  {}",duration);
		        logger.debug("\t\t-- chartEndTime is  {}", chartEndTime);
		        logger.debug("\t\t-- session id is  {}", sessionId);
		        logger.debug("\t\t-- isBlockingChart is  {}",isBlockingChart);
		        logger.debug("\t\t-- breadCrumbOrder is  {}",breadCrumbOrder);
		        logger.debug("\t\t-- timeSliceInterval [{}]",timeSliceIntervalStr);
		        logger.debug("\t\t-- subTimeSliceInterval [{}]",subTimeSliceIntervalStr);
		        logger.debug("\t\t-- action [{}]",action);
		        logger.debug("\t\t-- applyExclusion is {}", isExclusionSupported);
  			}

		    // For detail charts the blocking check only validates: an unsupported chart throws,
		    // and the chart type is never replaced.
		    DetailChart chartType = DetailChart.fromString(chartTypeId);

            if(blockingChartFilter.isBlockingChart()) {
                // Just do the validation - it will throw the exception
                blockingCorrelationChartSupported(chartType);
            }

            TimeSliceInterval requestedTimeSliceInterval = null;
            // The time slice interval comes from a ts in seconds that parses and matches an
            // interval, then from the user session, and otherwise stays null. Where a slice length
            // is needed below, null is treated as ONE_HOUR.
            if(StringUtils.hasText(timeSliceIntervalStr)) {
                try {
                    int requestedILength = Integer.parseInt(timeSliceIntervalStr);
                    requestedTimeSliceInterval = TimeSliceInterval.getIntervalFromDurationInSeconds(requestedILength);
                }
                catch(Exception e) {
                    // Ignore
                }
            }

            if(requestedTimeSliceInterval == null) {
                // Now check the in the session
                UserSession userSession = getUserSession(httpServletRequest);

                if(userSession != null) {
                    requestedTimeSliceInterval = userSession.getTimeSliceInterval();
                }
            }

		    DetailChartProperties detailProps  =
		    	new DetailChartProperties(repository, database, chartType);

			 // If drill down into Assess use unpublished data
		    UserSession session = getUserSession(httpServletRequest);
		    // Any dashboard value other than 1 clears the flag, but the custom range in the
		    // session branch below turns it on again.
		    if(session.getDashBoardUsed() == 1)
				detailProps.setIncludeUnpublishedData(true);
			else
				detailProps.setIncludeUnpublishedData(false);

            // Check if we should show custom events
            detailProps.setShowCustomEvents(chartType.supportsCustomEvents());


            // Set the blocking chart filter
            detailProps.setBlockingChartFilter(blockingChartFilter);

            // A non-blank duration selects the session drill-down. A positive chartEndTime gives a
            // window of duration minutes ending at that time: chartEndTime 3,600,000 with duration
            // 10 gives a start of 3,000,000. Without one, the chart is a real-time window of
            // duration minutes.
            if(StringUtils.hasText(duration))
            {
                // If the chart end time is set and is > 0 then we will calculate the
                // custom time range; otherwise it will be a real time chart.
                long customEndTime = 0L;

                if(StringUtils.hasText(chartEndTime))
                {
                    try {
                        customEndTime = Long.parseLong(chartEndTime);
                    }
                    catch(NumberFormatException e) {
                        customEndTime = 0L;
                    }
                }

                if(customEndTime > 0L) {
                    // Now call set to the custom range
                    long customStartTime = customEndTime - (Integer.parseInt(duration) * 60L* 1000L);

                    detailProps.setCustomTimeRange(customStartTime, customEndTime);

					// A custom time range always uses unpublished data
					detailProps.setIncludeUnpublishedData(true);
                }
                else {
                    // Otherwise just set the real time duration in minutes
                    detailProps.setRealTimeDurationInMinutes(Integer.parseInt(duration));
                }

                // And finally request the data based on the Session Id
                // replace the comma if we are oracle with a period

                String sessionIdArg = sessionId;
                // For Oracle the filter value has its commas replaced by periods, so "12,345"
                // becomes "12.345", while the title below keeps the value as it was sent.
                if(database.getDatabaseType() == DatabaseType.ORACLE) {
                   sessionIdArg = sessionIdArg.replaceAll(",", ".");
                }

                List<String> sessionList = new ArrayList<String>();
                sessionList.add(sessionIdArg);
                detailProps.addDimensionFilter(DataDimension.SESSION, sessionList);

                //  Set the custom title as well.
               detailProps.setSystemGeneratedTitlePrefix("Session " + sessionId);
            }
            else {
				/*
				 * Handle both "points" in time and "specific" day, time intervals.
				 * When "point" in time is used, the "time" parameter is set, and
				 * a time slice interval is used to calculate the time range.
				 * When "specific" time intervals are used, the "customTime" parameter
				 * contains the start and end dates separated by ;99.
				 */

				long startDayTime  = -1L;
				long startTime 	   = -1L;
				long endTime       = -1L;

				// day is an epoch millisecond value that is used only when neither time nor
				// customTime is present; otherwise it is ignored.
				if(StringUtils.hasText(day)) {
					startDayTime  = Long.parseLong(day);
				}

				if(StringUtils.hasText(time) || StringUtils.hasText(customTime)) {
					if (hasCustomTime) {
						// customTime must hold both parts, start;99end, in the JavaScript short
						// date format. If the dates fail to parse, the error is logged and
						// startTime and endTime stay at -1.
						String[] times = customTime.split(";99");

						String strCustomTime = times[0];
						String strCustomDur  = times[1];

						try {

							startTime = DateFormatFactory.getJavascriptShortDateFormat().parse(strCustomTime).getTime();
							endTime = DateFormatFactory.getJavascriptShortDateFormat().parse(strCustomDur).getTime();
	                    } catch (ParseException e) {
						logger.warn("Unable to get the custom time state and end times: {}", e, e);
	                    }

						// Check if a bread crumb menu selection was clicked on to update the time range
					    String[] widthAndPosition = BreadCrumbUtility.getLastBCTime(breadCrumbOrder, "", "");

						if(StringUtils.hasText(widthAndPosition[1])) {
							long bcsTime = Long.parseLong(widthAndPosition[1]);
							// With no requested interval a slice is one hour, as for the timeslice chart below.
							long sliceMillis = (requestedTimeSliceInterval != null ? requestedTimeSliceInterval : TimeSliceInterval.ONE_HOUR).getIntervalInMillis();
							// A breadcrumb time later than the start becomes the new start. In
							// either case the end is cut to at most one slice after the breadcrumb
							// time. With a range of 1000 to 10000 and a slice of 3000, a
							// breadcrumb at 2000 gives 2000 to 5000, while one at 500 keeps the
							// start at 1000 and gives an end of 3500.
							if(bcsTime > startTime) {
								startTime = bcsTime;
								long newEndTime = startTime + sliceMillis;
								if(newEndTime < endTime) {
									endTime = newEndTime;
								}
							}
							else {
								long newEndTime = bcsTime + sliceMillis;
								if(newEndTime < endTime) {
									endTime = newEndTime;
								}
							}
						}

						// Don't set the custom time range for tslice, it is set below
						// together with the timeslice interval.
						if(chartType != DetailChart.TIMESLICE_SQL)
							detailProps.setCustomTimeRange(startTime, endTime);

					}
					else {
						// With a single time reference point, set the 'start time' which is
						// a time in the specific timeslice that we want to view details for, and
						// the time slice interval.
						startTime =  Long.parseLong(time);
						// A null requested interval is passed on unchanged here.
						detailProps.setStartTimeAndInterval(startTime, requestedTimeSliceInterval);
					}

					// On the last tab, disable the click actions.
					if("1".equals(isLastTab)) {
                       detailProps.setCategoryLabelClickAction(ChartItemClickAction.NO_ACTION);
	                   detailProps.setChartMarkerClickAction(ChartItemClickAction.NO_ACTION);
	                }

				   // Each breadcrumb adds its value to the filter list for its dimension, so
				   // crumbs on the same dimension are collected together: two SQL crumbs a and b
				   // give SQL filtered on [a, b]. Timeslice crumbs add no filter.
				   if(breadCrumbOrder != null && !breadCrumbOrder.isEmpty()) {
	                    BreadCrumb[] breadCrumbs = BreadCrumbUtility.getBreadCrumbListFromBCOrder(breadCrumbOrder);
	                    for(BreadCrumb breadCrumb : breadCrumbs) {

	                       logger.debug("Add dimension filter type: {} id {} display name {}",
	                                   breadCrumb.getId(),  breadCrumb.getValue(), breadCrumb.getDisplayName());

	                       DataDimension currDimension = DataDimension.fromString(breadCrumb.getId());

	                       // The timeslice has no filter so we skip it.
	                       if(currDimension != DataDimension.TIMESLICE) {
	                           // Check to see if we have the dimension is using a list of values or not
	                           List<String> dimensionValues =  detailProps.getDimensionFilters().get(currDimension);

	                           if(dimensionValues == null) {
	                               dimensionValues = new ArrayList<String>();
	                               detailProps.addDimensionFilter(currDimension, dimensionValues);
	                           }

	                           dimensionValues.add(breadCrumb.getValue());
	                       }
	                    }
	                    }
				   else if (isBlockingChart) {
                        // If bread crumb is empty then we have a initial load so set the blocking dimension and sessionId
                        List<String> dimensionValues = detailProps.getDimensionFilters().get(DataDimension.BLOCKING_SESSION);
                        // On the first load of a blocking drill-down there are no breadcrumbs, so
                        // the session from the request becomes the only blocking-session filter.
                        if(dimensionValues == null) {
                            dimensionValues = new ArrayList<String>();
                            detailProps.addDimensionFilter(DataDimension.BLOCKING_SESSION, dimensionValues);
                        }
                        dimensionValues.add(sessionId);
                    }

					// Put the time slice duration and time slice filters into a special
				   // sub-chart if this is a timeslice chart.
					if(chartType == DetailChart.TIMESLICE_SQL)
					{
						// With a custom time, the sub-interval comes from the range length in
						// seconds (7,200,000 ms gives 7200), and the end stays the custom end. At
						// a point in time, the interval defaults to ONE_HOUR, the sub-interval is
						// the interval's default unless subTs parses, and the end is the start
						// plus one interval.
						long subEndTime   = endTime;
						TimeSliceInterval subinterval = null;

				    	if (hasCustomTime) {
				    		 subinterval = TimeSliceInterval.getTimeSliceIntervalForDuration((endTime-startTime)/1000);
    					}else {
				    		 TimeSliceInterval interval = requestedTimeSliceInterval;
				    		 if(interval == null)
				    		     interval = TimeSliceInterval.ONE_HOUR;

				    		 subinterval = interval.getDefaultSubInterval();

				    		 if(StringUtils.hasText(subTimeSliceIntervalStr))
				    	         try {
				    	            int subIStr = Integer.parseInt(subTimeSliceIntervalStr);
				    	            subinterval =
				    	                TimeSliceInterval.getIntervalFromDurationInSeconds(subIStr);

				    	         }
				    	        catch(Exception e) {
				    	            // ignore exception
				    	        }
				    	 subEndTime = startTime + interval.getIntervalInMillis();
				    	}

				    	detailProps.setTimesliceRangeAndInterval(startTime, subEndTime, subinterval);
					}
                }
				else {
					// Neither time nor customTime was given, so the chart starts at the day value,
					// which is -1 when day is absent as well.
					detailProps.setStartTimeAndInterval(startDayTime, requestedTimeSliceInterval);
				}
            }

            // Set the exclusion flag state
            if(isExclusionSupported) {
                // The flag is only ever turned on here, never explicitly cleared.
                detailProps.setFilterOutExcludedDataDimensionItems(true);
            }

            // We're done - return the detailed props
            props = detailProps;
		}

		else if(Integer.parseInt(chart_family) == DataDimensionChartFamily.IO.getId()){
			// No I/O chart properties defined
			props = null;
        }

		else {
			logger.error( "\t-- The chart family ID {} does not exist.", chart_family);
			props = null;
        }

        return props;
    }

   
    
    /**
     * Converts the dimension code with DataDimension.fromInt and asks the search service for the
     * display name. When fromInt gives null, it returns null without searching; updateReport
     * treats any blank result as a name that could not be found.
     */
    public String getParameterName( int dimensionId, String paramId, MonitoredDatabase database) {
            String name = null;
            DataDimension dimension = DataDimension.fromInt(dimensionId);

            if(dimension != null) {
                String results = searchService.getParameterName(database, dimension, paramId);

                name = results;
            }

            return name;
        }

    protected void getSQLHash(Map<String, Object> model, ChartResult results) {
            getSQLHash(model, results, "");
       }

    /**
     * Publishes the SQL ids of a wait-time result for the view. Other value types return at once,
     * and the cast assumes wait-time results are DataDimensionChartResult. The category dimension
     * is checked before the series. Ids h1, h2 and h3 are stored as h1!99h2!99h3 under sqlHashes
     * plus the suffix, so one model can hold the hashes of several charts.
     */
    protected void getSQLHash(Map<String, Object> model, ChartResult results, String paramSuffix) {
        // Find the SQL Hash if one exists and add it to the model
        String[] sqlHashes = null;
        if(results.getDataValueType() != DataValueType.WAIT_TIME) {
            return;
        }

        DataDimensionChartResult diResult = (DataDimensionChartResult) results;
        if(diResult.getCategoryDimension() == DataDimension.SQL ) {
            sqlHashes = diResult.getCategoryIds();
        }
        else if (diResult.getSeriesDimension() == DataDimension.SQL ) {
            sqlHashes = diResult.getSeriesIds();
        }

        if(sqlHashes != null) {

            // An empty id array still produces an empty sqlHashes entry and, for non-timeslice
            // categories, the link flag.
            StringBuilder builder = new StringBuilder();

            // Dump them in to the model with a delimiter
            for(int i = 0; i < sqlHashes.length; ++i) {
                builder.append(sqlHashes[i]);

                if(i+1 < sqlHashes.length) {
                    builder.append("!99");
                }
            }

            model.put("sqlHashes" + paramSuffix,  builder.toString());

            // Opening the drill down window is only supported for actual sql statements, not
            // timeslice
            if(diResult.getCategoryDimension() != DataDimension.TIMESLICE) {
                // When SQL is the series and time slices are the categories, the hashes are still
                // published but no full SQL link is offered.
                model.put("showFullSQLLink" + paramSuffix,  "true");
            }
        }
    }
    
    protected BlockingChartFilter getBlockingChartFilter(HttpServletRequest httpServletRequest) {
        String requestParamStr = httpServletRequest.getParameter("bcFilter");
        // How an absent or unrecognised bcFilter value is mapped is left entirely to
        // BlockingChartFilter.fromId.
        BlockingChartFilter requestParam = BlockingChartFilter.fromId(requestParamStr);
        return requestParam;
    }
    
     /**
      * Checks run in this order. Distribution charts and average charts are mapped to their TOP_
      * blocking type and skip the later checks. Otherwise a chart whose series dimension is an
      * aggregate, or is not summarized for blocking, throws ChartNotSupportedException. Any
      * remaining chart is returned unchanged.
      */
     private TrendChart getSupportedBlockingChartType(TrendChart originalChart) {

        TrendChart blockingReportType = originalChart;

        if(originalChart.isDistributionChart()) {
            blockingReportType = convertChartTypeToBlockingChartType(originalChart);
        } else if(originalChart.showsAverages()){
            // Cannot use average wait time since there is no corresponding
            // count information
            blockingReportType = convertChartTypeToBlockingChartType(originalChart);
        } else if(originalChart.getSeriesDimension().isAggregateDimension()) {
            // Otherwise check to see if it supports blocking
            throw new ChartNotSupportedException("Blocking information unavailable for " +
                originalChart.getSeriesDimension().getDescription() + ".");
        } else if (!originalChart.getSeriesDimension().isSummarizedForBlocking()){
            throw new ChartNotSupportedException("Blocking summarization data is not available.");

        }

        // return
        return blockingReportType;
    }

    /**
     * Applies the same two rejection rules as the trend check, but for detail charts and with no
     * replacement; returning normally means the chart is supported.
     */
    private void blockingCorrelationChartSupported(DetailChart originalChart) {
        // Aggregate dimensions and dimensions without blocking summaries
        // are not supported.
        if(originalChart.getSeriesDimension().isAggregateDimension()) {
            throw new ChartNotSupportedException("Blocking information unavailable for " +
                originalChart.getSeriesDimension().getDescription() + ".");
        } else if (!originalChart.getSeriesDimension().isSummarizedForBlocking()){
            throw new ChartNotSupportedException("Blocking summarization data is not available.");
        }

    }

    /**
     * Each TOP_ chart and its per-instance distribution map to that TOP_ chart, and
     * TOP_SQL_AVERAGE also maps to TOP_SQL. For example, WAIT_DISTRIBUTION_FOR_INSTANCE gives
     * TOP_WAITS. Any other type is returned unchanged.
     */
    private TrendChart convertChartTypeToBlockingChartType(TrendChart originalChartType) {

        if(originalChartType == TrendChart.TOP_SQL ||
           originalChartType == TrendChart.SQL_DISTRIBUTION_FOR_INSTANCE ||
           originalChartType == TrendChart.TOP_SQL_AVERAGE) {
                return TrendChart.TOP_SQL;
        } else if(originalChartType == TrendChart.TOP_WAITS ||
                  originalChartType == TrendChart.WAIT_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_WAITS;
        } else if(originalChartType == TrendChart.TOP_PROGRAMS ||
                  originalChartType == TrendChart.PROGRAM_DISTRIBUTION_FOR_INSTANCE) {
             return TrendChart.TOP_PROGRAMS;
        } else if(originalChartType == TrendChart.TOP_DATABASES ||
                  originalChartType == TrendChart.DATABASES_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_DATABASES;
        } else if(originalChartType == TrendChart.TOP_MACHINES ||
                  originalChartType == TrendChart.MACHINE_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_MACHINES;
        } else if(originalChartType == TrendChart.TOP_OPERATIONS ||
                  originalChartType == TrendChart.OPERATION_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_OPERATIONS;
        } else if(originalChartType == TrendChart.TOP_WAIT_INSTRUMENTS ||
                originalChartType == TrendChart.WAIT_INSTRUMENT_DISTRIBUTION_FOR_INSTANCE) {
                return TrendChart.TOP_WAIT_INSTRUMENTS;
        } else if(originalChartType == TrendChart.TOP_DBUSERS ||
                originalChartType == TrendChart.DBUSERS_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_DBUSERS;
        } else if(originalChartType == TrendChart.TOP_OBJECTS ||
                originalChartType == TrendChart.OBJECTS_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_OBJECTS;
        } else if(originalChartType == TrendChart.TOP_FILES ||
                originalChartType == TrendChart.FILES_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_FILES;
        } else if(originalChartType == TrendChart.TOP_OSUSERS ||
                originalChartType == TrendChart.OSUSERS_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_OSUSERS;
        } else if(originalChartType == TrendChart.TOP_PARTITIONS ||
                originalChartType == TrendChart.PARTITIONS_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_PARTITIONS;
        } else if(originalChartType == TrendChart.TOP_PLANS ||
                originalChartType == TrendChart.PLANS_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_PLANS;
        } else if(originalChartType == TrendChart.TOP_PROCEDURES ||
                originalChartType == TrendChart.PROCEDURES_DISTRIBUTION_FOR_INSTANCE) {
            return TrendChart.TOP_PROCEDURES;
        }

        return originalChartType;
    }    
    
	/**
	 * Builds a companion anomaly chart over the same database and time range as chartProps. Trend
	 * properties give a user-defined anomaly trend chart with the same granularity. Detail
	 * properties give one-hour timeslices over the range. Any other properties type gives null.
	 * Both variants take their click actions from the source chart, bypass the cache, show a fixed
	 * title, are no taller than 150, and are tagged with the two anomaly attributes.
	 */
	protected DataDimensionChartProperties getAnomalyChartProperties(Repository repository, DataDimensionChartProperties chartProps, boolean addNormalBars) {

		long startTime = chartProps.getStartTime();
		long endTime   = chartProps.getEndTime();
		MonitoredDatabase database = chartProps.getDatabase();
		DataDimensionChartProperties anomalyProps = null;

		if(chartProps instanceof TrendChartProperties) {
			TrendChartProperties props = new TrendChartProperties(database, TrendChart.ANOMALY);
			props.setParameterSelectionMode(TrendDataParameterSelectionMode.USER_DEFINED);
			props.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
			props.getTemporalProperties().setCustomDateRange(startTime, endTime);
            props.setShowAllOthers(false);

            TrendDataGranularity shownGranularity =
                ((TrendChartProperties) chartProps).getSpecifiedGranularity();
            props.setGranularity(shownGranularity);
            // Partial-day durations are allowed only when the source chart shows MINUTE
            // granularity; any other granularity keeps whole days.
            props.getTemporalProperties().setAllowPartialDayDuration(
                shownGranularity == TrendDataGranularity.MINUTE);


			anomalyProps = props;
		}
		else if (chartProps instanceof DetailChartProperties) {
			TimeSliceInterval interval = ((DetailChartProperties) chartProps).getInterval();
			// A timeslice-category chart whose interval is not one hour gets no anomaly chart; a
			// one-hour timeslice chart, or a chart with another category dimension, continues.
			if(chartProps.getCategoryDimension() == DataDimension.TIMESLICE && !interval.isIntervalOneHour()) {
				return null;
			}

			DetailChartProperties props = new DetailChartProperties(repository, database, DetailChart.ANOMALY);
            props.setShowAllOthers(false);
			props.setTimesliceRangeAndInterval(startTime, endTime, TimeSliceInterval.ONE_HOUR);

			anomalyProps = props;
		}

		if(anomalyProps != null) {
			ChartItemClickAction clickAction = chartProps.getCategoryLabelClickAction();
			// The source chart's category label action is used for both the label and the marker
			// on the anomaly chart, so clicking either behaves like clicking a label on the source
			// chart.
			anomalyProps.setCategoryLabelClickAction(clickAction);
			anomalyProps.setChartMarkerClickAction(clickAction);

			anomalyProps.setOverrideCache(true);
			ChartAttributes chartAttributes = anomalyProps.getChartAttributes();
			chartAttributes.setShowTitle(true);
			chartAttributes.getChartTitle().setTitleText("Anomaly Detection - Delta Between Actual and Predicted Wait Time");

			ChartSize chartSize = chartProps.getChartAttributes().getChartSize();
			// The height is capped at 150 while the width is kept: a 600 by 400 source gives 600
			// by 150, and a 600 by 120 source keeps its own size object.
			if(chartSize.getHeight() > 150){
				chartSize = ChartSize.getCustomSize(chartSize.getWidth(),150);
			}
			chartAttributes.setChartSize(chartSize);



			// The two flags are carried in the chart attributes; addNormalBars is stored as given
			// under ANOMALY_INCLUDE_NORMAL_BARS.
			chartAttributes.addAdditionalAttribute("ANOMALY_CHART", true);
			chartAttributes.addAdditionalAttribute("ANOMALY_INCLUDE_NORMAL_BARS", addNormalBars);
		}

		return anomalyProps;
	}

	

}
