/*
 * Builds the storage I/O performance tab for one monitored database and returns the view that
 * renders it. Each request must be authenticated. The controller checks that the database version
 * supports I/O statistics and chooses a read or write process from "iorw". It then asks
 * IOPerformanceDataService for trend charts between startTime and endTime and places the
 * latency-score chart, plus any wait and file charts that have data, into the model. The mail and
 * I/O data services are supplied through setters and must be set before handleRequest runs,
 * because both are dereferenced there.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.iwc.charts.ChartDataStatus;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.LimitedLicensedDatabasesInGroupException;
import com.zaltadex.iwc.database.exceptions.NoLicensedDatabasesInGroupException;
import com.zaltadex.iwc.iostats.charts.IOPerformanceTrendCharts;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.iostats.service.IOPerformanceDataService;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class TabChartControllerIO extends AbstractChartController {

    /**
     * When the "action" parameter equals this value, an authenticated request is sent straight to
     * the freeware view without any database lookup.
     */
    private final String FREEWARE_MESSAGE = "99";
    private MailService mailService;
    private IOPerformanceDataService ioPerformanceDataService;


    @Override
    public void setRepositoryManagementService(RepositoryManagementService repoMgmtService) {
        // Stores the service in the field declared by the superclass rather than in a field of
        // this class.
        this.repoMgmtService = repoMgmtService;
    }

    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    public void setIoPerformanceDataService(IOPerformanceDataService ioPerformanceDataService) {
        this.ioPerformanceDataService = ioPerformanceDataService;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String chartSize = request.getParameter("cs");
        String chartType = request.getParameter("chart_type");
        String chartFamily = request.getParameter("chart_family");
        String dbGroupId = request.getParameter("dbGroup_id");
        String timeSliceInterval = request.getParameter("ts");
        Integer databaseId = getDatabaseId(request, "db_id");
        String action = request.getParameter("action");

        logger.debug("Show the tabChart for database id [{}] database group id [{}] " +
                "chart family [{}] chart type [{}] chart size [{}] timeSliceInterval [{}] action [{}]",
                new Object[]{databaseId, dbGroupId, chartFamily, chartType, chartSize, timeSliceInterval, action});

        // The same map backs every view this method returns, including the freeware and error
        // views, so entries put here reach all of them.
        Map modelMap = getModelMap(request, response);
        modelMap.put("chart_type", chartType);
        modelMap.put("chart_family", chartFamily);
        // Runs before the authentication check, so mailService must be set even for requests that
        // end in the no-user view.
        modelMap.put("smtpInfo", mailService.getMailServerDisplay());

        if (SecurityUtils.isAuthenticated()) {

            if (FREEWARE_MESSAGE.equals(action)) {
                return new ModelAndView("tabFreewareTsMsg", modelMap);
            }

            try {
                MonitoredDatabase monitoredDatabase = getMonitoredDatabase(getRepository(), databaseId);
                // A null database skips the version check and is still passed on to the chart
                // service below.
                if (monitoredDatabase != null && !IOStatsUtils.supportedVersion(monitoredDatabase.getDatabaseVersion())) {
                    modelMap.put("err", "Storage I/O is not supported for this monitored database version.");
                    return new ModelAndView("tabChart", "model", modelMap);
                }

                String tabName = null;
                String iorw = request.getParameter("iorw");
                IOProcess process;
                // Only the exact strings "r" and "w" are accepted; a missing or other value
                // returns the tabChart view with an error and builds no charts.
                if ("r".equals(iorw)) {
                    process = IOProcess.READ;
                } else if ("w".equals(iorw)) {
                    process = IOProcess.WRITE;
                } else {
                    modelMap.put("err", "The request was for an unknown chart type.");
                    return new ModelAndView("tabChart", "model", modelMap);
                }

                String startTimeParam = request.getParameter("startTime");
                String endTimeParam = request.getParameter("endTime");
                // A missing or non-numeric time makes Long.valueOf throw NumberFormatException,
                // which the generic Exception handler turns into the error view; for example,
                // startTime="abc" fails here.
                long startTime = Long.valueOf(startTimeParam);
                long endTime = Long.valueOf(endTimeParam);

                // Only "1" gives LARGE; null, "0" or any other value gives SMALL, while the raw
                // chartSize string is still copied into the model below.
                ChartSize size = "1".equals(chartSize)?ChartSize.LARGE:ChartSize.SMALL;

                IOPerformanceTrendCharts ioPerformanceTrendCharts =
                        ioPerformanceDataService.getIOPerformanceTrendCharts(monitoredDatabase, process, startTime, endTime, size, false);

                String showFiles = request.getParameter("showFiles");
                // The match is case-sensitive, so "True" leaves the file list out of the model.
                if(showFiles!=null && showFiles.equals("true")) {
                    modelMap.put("fileList", ioPerformanceTrendCharts.getFileList());
                }
                DataDimensionChartResult latencyScoreChartResult = ioPerformanceTrendCharts.getLatencyScoreChartResult();
                DataDimensionChartResult totalWaitChartResult = ioPerformanceTrendCharts.getTotalWaitChartResult();
                DataDimensionChartResult fileWaitChartResult = ioPerformanceTrendCharts.getFileWaitChartResult();

                DataDimensionChartResult chartResult = null;

                // The latency-score chart gates all three charts: when it has no data, the wait
                // and file charts are not added even if they have data.
                if(latencyScoreChartResult.getChartHasData()) {
                    chartResult = latencyScoreChartResult;
                    modelMap.put("chartTitleList", chartResult.getChartTitle().getTitleLines());
                    modelMap.put("chartSize", chartSize);
                    modelMap.put("chartResult", chartResult);
                    modelMap.put("chartImageWidth", String.valueOf(String.valueOf(chartResult.getImageWidth())));
                    modelMap.put("chartImageHeight", String.valueOf(String.valueOf(chartResult.getImageHeight())));

                    // The wait and file charts fill separate key sets suffixed 2 and 3, so both
                    // can appear at once, and reusing chartResult does not overwrite the latency
                    // entries.
                    boolean showIoChart = false;
                    if(totalWaitChartResult!=null && totalWaitChartResult.getChartHasData()) {
                        chartResult = totalWaitChartResult;
                        showIoChart = true;
                        modelMap.put("waitTitleList", chartResult.getChartTitle().getTitleLines());
                        modelMap.put("chartSize2", chartSize);
                        modelMap.put("chartResult2", chartResult);
                        modelMap.put("chartImageWidth2", String.valueOf(String.valueOf(chartResult.getImageWidth())));
                        modelMap.put("chartImageHeight2", String.valueOf(String.valueOf(chartResult.getImageHeight())));
                    }
                    if(fileWaitChartResult!=null && fileWaitChartResult.getChartHasData()) {
                        chartResult = fileWaitChartResult;
                        showIoChart = true;
                        modelMap.put("fileTitleList", chartResult.getChartTitle().getTitleLines());
                        modelMap.put("chartSize3", chartSize);
                        modelMap.put("chartResult3", chartResult);
                        modelMap.put("chartImageWidth3", String.valueOf(String.valueOf(chartResult.getImageWidth())));
                        modelMap.put("chartImageHeight3", String.valueOf(String.valueOf(chartResult.getImageHeight())));
                    }
                    // The flag key is added only when at least one secondary chart has data, so
                    // the view sees it as absent rather than false otherwise.
                    if(showIoChart) {
                        modelMap.put("showIoChart", Boolean.TRUE);
                    }
                } else {
                    // If it did not have data, then show user message
                    String message;
                    logger.info("The chart result has no data.");

                    // The latency chart's status alone chooses the message key; any status not
                    // listed, including null, falls back to the generic no-data message.
                    ChartDataStatus dataStatus = latencyScoreChartResult.getDataStatus();
                    if (dataStatus == ChartDataStatus.NO_MONITORING_IN_TIME_FRAME) {
                        message = getMessage("err.no.monitoring.in.timeframe");
                    } else if (dataStatus == ChartDataStatus.CHART_TIME_FRAME_IN_FUTURE) {
                        message = getMessage("err.future.timeframe");
                    } else if (dataStatus == ChartDataStatus.TIME_FRAME_NOT_PUBLISHED) {
                        message = getMessage("err.timeframe.not.published");
                    } else if (dataStatus == ChartDataStatus.TIME_FRAME_NOT_COMPLETE) {
                        message = getMessage("err.timeframe.not.complete");
                    } else {
                        message = getMessage("err.day.time.chart.no.data");
                    }

                    modelMap.put("err", message);
                }

                // Set after both the data and no-data branches, but never on the early returns
                // above or in the exception handlers.
                long currentTimeMillis = System.currentTimeMillis();
                modelMap.put("piTimeRefresh", DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTimeMillis)));

            } catch (LimitedLicensedDatabasesInGroupException lldge) {
                // Limited licensing gets the same freeware view as the "99" action, with the
                // partly filled model.
                return new ModelAndView("tabFreewareTsMsg", modelMap);
            } catch (NoLicensedDatabasesInGroupException ndige) {
                String error_summary = "The chart can't be displayed because there are no licenses for the databases in the group.";
                // Escapes each double quote with a backslash, so the text a"b becomes a\"b before
                // it is logged and shown.
                String errorMessage = error_summary.replaceAll("\"", "\\\\\"");
                logger.error(errorMessage);
                // Only the licensing and permission handlers set this key; the generic handler
                // below leaves it unset.
                modelMap.put("prevPageCount", "-2");
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorMessage.trim());
                return new ModelAndView("error", modelMap);
            } catch (IgniteSecurityException ise) {
                // The permission message comes from the message bundle and receives the same quote
                // escaping as the licensing message.
                String errorMessage = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"");
                logger.error(errorMessage);
                modelMap.put("prevPageCount", "-2");
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorMessage.trim());
                return new ModelAndView("error", modelMap);
            }
            catch (Exception e) {

                // The exception's toString becomes the message argument, and the cause, when
                // present, is added below as a second, separately escaped line.
                String errorMessage = getMessage("err.chart", new String[]{e.toString()}).replaceAll("\"", "\\\\\"");
                String causedByMessage = "";

                if (e.getCause() != null) {
                    causedByMessage = getMessage("err.caused.by",
                            new String[]{e.getCause().toString()}).replaceAll("\"", "\\\\\"");
                }

                // Log the error, and use same message for error display
                logger.error("{} {}", new Object[]{errorMessage, causedByMessage, e});

                // The stack trace goes only to the log, while the view gets the two escaped and
                // trimmed message lines.
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorMessage.trim());
                modelMap.put("error_desc2", causedByMessage.trim());

                return new ModelAndView("error", modelMap);
            }

            // Reached after both the data and no-data branches. Here the map is nested under the
            // "model" key, whereas the freeware and error views receive the map itself as their
            // model.
            return new ModelAndView("tabChart", "model", modelMap);
        } else {
            // Unauthenticated requests never read the database, chart or time parameters.
            return getNoUserModelAndView();
        }
    }

}
