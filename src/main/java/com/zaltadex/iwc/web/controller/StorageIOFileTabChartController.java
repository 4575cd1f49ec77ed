/*
 * Builds a per-file storage I/O detail chart for one monitored database and time range, for
 * authenticated POST requests. handleRequest reads the read/write direction, the time range and
 * the chart size. It then reads the detail chart type, the top-file calculation and the averaging
 * option, and each has a default that only non-blank input overrides. These values fill an
 * IOFileDetailChartProperties object. For chart types that need typical-hour baselines, the object
 * also gets the baseline method, look-back window and percentile from per-database parameters. The
 * chart result goes into the model with its image size, or, when it has no data, with a message
 * picked from its data status. The mail and I/O performance services must be injected first,
 * because the mail server display is read before the authentication check.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.baselines.BaselineCalculation;
import com.zaltadex.iwc.charts.ChartDataStatus;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.ChartTitle;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.LimitedLicensedDatabasesInGroupException;
import com.zaltadex.iwc.database.exceptions.NoLicensedDatabasesInGroupException;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartResult;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartType;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.iostats.domain.TopFileCalculation;
import com.zaltadex.iwc.iostats.service.IOPerformanceDataService;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class StorageIOFileTabChartController extends AbstractChartController {


    /**
     * This action value returns the freeware message view before the repository is touched.
     */
    private final String FREEWARE_MESSAGE = "99";

    private MailService mailService;
    private IOPerformanceDataService ioPerformanceDataService;


    @Override
    public void setRepositoryManagementService(final RepositoryManagementService repoMgmtService) {
        this.repoMgmtService = repoMgmtService;
    }

    public void setMailService(final MailService mailService) {
        this.mailService = mailService;
    }

    public void setIoPerformanceDataService(final IOPerformanceDataService ioPerformanceDataService) {
        this.ioPerformanceDataService = ioPerformanceDataService;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String chartSize = request.getParameter("cs");
        String chartType = request.getParameter("chart_type");
        String chartFamily = request.getParameter("chart_family");
        String dbGroupId = request.getParameter("dbGroup_id");
        final String timeSlice = request.getParameter("ts");
        final Integer dbId = getDatabaseId(request, "db_id");
        String fileId = request.getParameter("fileId");

        String action = request.getParameter("action");

        logger.debug("Show the tabChart for database id [{}] database group id [{}] chart family [{}] chart type [{}] chart size [{}] timeSliceInterval [{}] action [{}]",
                new Object[]{dbId, dbGroupId, chartFamily, chartType, chartSize, timeSlice, action});

        // the map is sent to the jsp file
        final Map<String, Object> model = getModelMap(request, response);
        // These entries and smtpInfo are added before any check, so they sit in the model on every
        // later path, including the error views.
        model.put("chart_type", chartType);
        model.put("chart_family", chartFamily);

        model.put("smtpInfo", mailService.getMailServerDisplay());

        if (SecurityUtils.isAuthenticated()) {

            if (!isPost(request)) {
                return methodNotAllowed(response, model);
            }

            if (FREEWARE_MESSAGE.equals(action)) {
                return new ModelAndView("tabFreewareTsMsg", model);
            }

            try {

                Repository repository = getRepository();

                MonitoredDatabase database = getMonitoredDatabase(repository, dbId);

                IOProcess ioProcess = null;
                // Only "r" and "w" are accepted. Anything else, including a missing value, returns
                // tabChart with an error before the time range is parsed.
                String ioProcessCode = request.getParameter("iorw");
                if ("r".equals(ioProcessCode)) ioProcess = IOProcess.READ;
                else if ("w".equals(ioProcessCode)) ioProcess = IOProcess.WRITE;
                else {
                    model.put("err", "The request was for an unknown chart type.");
                    return new ModelAndView("tabChart", "model", model);
                }

                String startTime = request.getParameter("startTime");
                String endTime = request.getParameter("endTime");
                // Both times must be numeric; a missing or non-numeric value throws
                // NumberFormatException into the generic catch.
                long from = Long.valueOf(startTime);
                long to = Long.valueOf(endTime);

                ChartSize size = null;
                // "1" gives LARGE, and every other value, including a missing one, gives SMALL;
                // the raw cs string is what goes into the model later.
                if ("1".equals(chartSize)) size = ChartSize.LARGE;
                else size = ChartSize.SMALL;

                // The top-file list depends only on the database, direction and range, not on the
                // selected file.
                model.put("fileList", ioPerformanceDataService.getTopFilesByScore(database, ioProcess, from,to));

                // fileId is parsed here and again for the chart properties; a missing value throws
                // before any chart work starts.
                model.put("selectedFile", ioPerformanceDataService.getFileParameter(database,Long.valueOf(fileId)));

                // set the defaults
                IOFileDetailChartType chartTypeId = IOFileDetailChartType.LATENCY_SCORE;
                // LATENCY_SCORE is the default; non-blank detailChartType text replaces it and
                // must be an integer, or parseInt throws. The model receives the chosen numeric
                // id.
                int chartTypeIdInt = chartTypeId.getId();
                String strChartType = request.getParameter("detailChartType");
                if (StringUtils.hasText(strChartType)) {
                    chartTypeIdInt = Integer.parseInt(strChartType);
                    chartTypeId = IOFileDetailChartType.fromId(chartTypeIdInt);
                }
                model.put("fileDetailChartTypeId",chartTypeIdInt);
                // Same pattern as the chart type: BUSIEST by default, replaced by the integer in
                // detailChartCalc when that parameter has text.
                TopFileCalculation calculation = TopFileCalculation.BUSIEST;
                int calculationId = calculation.getId();

                String strCalcId = request.getParameter("detailChartCalc");
                if (StringUtils.hasText(strCalcId)) {
                    calculationId = Integer.parseInt(strCalcId);
                    calculation = TopFileCalculation.fromId(calculationId);
                }
                model.put("fileDetailCalcIdId",calculationId);

                boolean showAverageData = false;
                String strAvg = request.getParameter("detailChartFileAvg");
                // Only the exact text "on" turns averaging on, and fileDetailAvgOption is put in
                // the model only in that case, so the view sees no entry when it is off.
                if (StringUtils.hasText(strAvg) && strAvg.equals("on")) {
                    showAverageData = true;
                    model.put("fileDetailAvgOption", showAverageData);
                }

                IOFileDetailChartProperties properties = new IOFileDetailChartProperties(database, Long.valueOf(fileId), chartTypeId);
                properties.setTimeRange(from,to);
                properties.setIoProcess(ioProcess);
                properties.setTopFileCalculation(calculation);
                properties.setShowAverageThroughputData(showAverageData);
                properties.getChartAttributes().setChartSize(size);
                properties.getChartAttributes().setShowTitle(false);

                // The baseline settings are read only for chart types that say they need them;
                // other types keep the property defaults.
                if (chartTypeId.getRequiresTypicalHourCalculations()) {
                    ParameterValue paramTypicalHourType = getIgniteParameterService().getDatabaseParameterValue(database.getId(), Parameter.IO_TYPICAL_HOUR_CALCULATION);
                    // An unparseable calculation name is logged and skipped, which leaves whatever
                    // calculation the properties already hold.
                    try {
                        properties.setTypicalHourCalculation(BaselineCalculation.valueOf(paramTypicalHourType.getString()));
                    }catch (Exception e) {
                        logger.warn("Invalid value for parameter [{}]: {}", Parameter.IO_TYPICAL_HOUR_CALCULATION, paramTypicalHourType.getString());
                    }

                    // The 30 is overwritten on both branches. SAME_DAY_OF_WEEK counts back in
                    // weeks, so a value of 4 becomes 28 days; other methods use the days-back
                    // parameter as is.
                    int days = 30;
                    if (properties.getTypicalHourCalculation() == BaselineCalculation.SAME_DAY_OF_WEEK) {
                        days = getIgniteParameterService().getDatabaseParameterValue(database.getId(), Parameter.IO_TYPICAL_HOUR_WEEKS_BACK).getInteger() * 7;
                    }
                    else {
                        days = getIgniteParameterService().getDatabaseParameterValue(database.getId(), Parameter.IO_TYPICAL_HOUR_DAYS_BACK).getInteger();
                    }
                    properties.setTypicalHourTimeFrameInDays(days);

                    int p = getIgniteParameterService().getDatabaseParameterValue(database.getId(), Parameter.IO_TYPICAL_HOUR_PERCENTILE).getInteger();
                    // Only values from 1 to 99 are applied; 0 or 100 leave the percentile in the
                    // properties unchanged.
                    if (p > 0 && p < 100) {
                        properties.setTypicalHourPercentile(p);
                    }
                }

                IOFileDetailChartResult result = ioPerformanceDataService.getFileDetailChart(properties);

                // set the chart title lines
                ChartTitle pageTitle = result.getChartTitle();
                // Title lines are added only when the result carries a title; otherwise
                // chartTitleList is absent.
                if (pageTitle != null) {
                    model.put("chartTitleList", pageTitle.getTitleLines());
                }

                // Image size and result go into the model only when there is data; otherwise only
                // an "err" message is added and the same fileDetailTabChart view is returned.
                if (result.getChartHasData()) {
                    model.put("chartSize", chartSize);
                    model.put("chartResult", result);
                    model.put("chartImageWidth", String.valueOf(String.valueOf(result.getImageWidth())));
                    model.put("chartImageHeight", String.valueOf(String.valueOf(result.getImageHeight())));
                } else {
                    logger.info("The chart result has no data.");
                    String message;
                    ChartDataStatus status = result.getDataStatus();
                    // Each known data status gets its own message, and any other status falls back
                    // to the general no-data message.
                    if (status == ChartDataStatus.CHART_TIME_FRAME_IN_FUTURE) {
                        message = getMessage("err.future.timeframe");
                    } else if (status == ChartDataStatus.NO_MONITORING_IN_TIME_FRAME) {
                        message = getMessage("err.no.monitoring.in.timeframe");
                    } else if (status == ChartDataStatus.TIME_FRAME_NOT_PUBLISHED) {
                        message = getMessage("err.timeframe.not.published");
                    } else if (status == ChartDataStatus.TIME_FRAME_NOT_COMPLETE) {
                        message = getMessage("err.timeframe.not.complete");
                    } else {
                        message = getMessage("err.day.time.chart.no.data");
                    }

                    model.put("err", message);
                }

                // The refresh time is set for both the data and no-data outcomes, but not on any
                // early return.
                long currentTimeMillis = System.currentTimeMillis();
                model.put("piTimeRefresh", DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTimeMillis)));

            }
            catch (LimitedLicensedDatabasesInGroupException e) {
                return new ModelAndView("tabFreewareTsMsg", model);

            } catch (NoLicensedDatabasesInGroupException e) {

                String error = "The chart can't be displayed because there are no licenses for the databases " + "in the group.".replaceAll("\"", "\\\\\"");
                logger.error(error);
                model.put("prevPageCount", "-2");
                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", error.trim());

                return new ModelAndView("error", model);

            } catch (IgniteSecurityException e) {

                String error = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"");
                logger.error(error);
                model.put("prevPageCount", "-2");
                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", error.trim());

                return new ModelAndView("error", model);

            } catch (Exception e) {

                // Backslashes are put before double quotes in the message, so a quote in the
                // exception text reaches error_desc as \".
                String error = getMessage("err.chart", new String[]{e.toString()}).replaceAll("\"", "\\\\\"");

                String error2 = "";
                if (e.getCause() != null)
                    error2 = getMessage("err.caused.by", new String[]{e.getCause().toString()}).replaceAll("\"", "\\\\\"");
                // The exception is passed after the two filled placeholders, so the logger records
                // its stack trace too.
                logger.error("{} {}", error, error2, e);

                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", error.trim());
                model.put("error_desc2", error2.trim());

                return new ModelAndView("error", model);
            }

            // Reached after a chart with data and after a no-data result alike; the "err" entry
            // tells the two apart.
            return new ModelAndView("fileDetailTabChart", "model", model);

        } else {
            return getNoUserModelAndView();
        }
    }
}
