/*
 * Serves one file's I/O wait-time chart and detail tab data for a monitored database over a time
 * range given in milliseconds. The request passes four gates in order: the user must be
 * authenticated, the request must be a POST, no license overallocation may exist, and the action
 * must not be the freeware marker. Only then is the database looked up and the chart and tab data
 * fetched from the injected I/O performance service. Every failure after the gates returns an
 * error or freeware view built on the same model map as a successful result.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.LimitedLicensedDatabasesInGroupException;
import com.zaltadex.iwc.database.exceptions.NoLicensedDatabasesInGroupException;
import com.zaltadex.iwc.iostats.service.IOPerformanceDataService;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class StorageIOFileTabController extends AbstractChartController {

    /**
     * Action value that goes straight to the freeware view, before any database lookup or number
     * parsing happens.
     */
    private static final String FREEWARE_MESSAGE = "99";
    
    /**
     * Supplies both the wait-time chart and the tab data; handleRequest uses it without a null
     * check, so it must be injected before the first request.
     */
    private IOPerformanceDataService ioPerformanceDataService;
    
    /**
     * Overridden only to store the service in the inherited repoMgmtService field.
     */
    @Override
    public void setRepositoryManagementService(RepositoryManagementService repoMgmtService) {
        this.repoMgmtService = repoMgmtService;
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
        String timeSlice = request.getParameter("ts");
        Integer databaseId = getDatabaseId(request, "db_id");
        String fileIdText = request.getParameter("fileId");
        String action = request.getParameter("action");
        
        logger.debug("Show the tabChart for database id [{}] database group id [{}] chart family [{}] "
                   + "chart type [{}] chart size [{}] timeSliceInterval [{}] action [{}]",
                     new Object[]{databaseId, dbGroupId, chartFamily, chartType, chartSize, timeSlice, action});
        
        Map modelMap = getModelMap(request, response);
        modelMap.put("chart_type", chartType);
        modelMap.put("chart_family", chartFamily);

        // An unauthenticated user is sent to the no-user view without the POST or license checks
        // running.
        if (SecurityUtils.isAuthenticated()) {
            
            if (!isPost(request)) {
                return methodNotAllowed(response, modelMap);
            }
    
            // Any license overallocation blocks every file chart and shows the general error view.
            if(getLicenseStateService().getLicenseOverallocationExists()) {
                setOverallocationMessage(getMessage("main.error.title"),modelMap);
                return  new ModelAndView("error", modelMap);
            }
            
            if (FREEWARE_MESSAGE.equals(action)) {
                return new ModelAndView("tabFreewareTsMsg", modelMap);
            }
            
            try {
                // Look up the monitored database by id
                MonitoredDatabase monitoredDatabase = getMonitoredDatabase(getRepository(), databaseId);
                
                String startTime = request.getParameter("startTime");
                String endTime = request.getParameter("endTime");
                // These parses sit inside the try, so a missing or non-numeric startTime, endTime
                // or fileId throws NumberFormatException, which the last catch turns into the
                // error view with the exception text.
                long startTimeMs = Long.parseLong(startTime);
                long endTimeMs = Long.parseLong(endTime);
                long fileId = Long.parseLong(fileIdText);
                
                modelMap.put("fileId", fileId);
                
                // Only the exact string "1" selects a large chart; null, "0", "2" or any other
                // value gives SMALL.
                ChartSize size = "1".equals(chartSize)
                               ? ChartSize.LARGE
                               : ChartSize.SMALL;
                
                DataDimensionChartResult fileDetailWaitTimeChart = ioPerformanceDataService.getFileDetailWaitTimeChart(
                        monitoredDatabase, fileId, startTimeMs, endTimeMs, size);
                
                // chartResult is left out of the model when the chart has no data, so the view has
                // to cope with it being absent; tabData is always added.
                if (fileDetailWaitTimeChart.getChartHasData()) {
                    modelMap.put("chartResult", fileDetailWaitTimeChart);
                }
                
                // Add tab data to model
                modelMap.put("tabData", ioPerformanceDataService.getFileDetailTabData(monitoredDatabase, fileId, startTimeMs, endTimeMs));
                
            } catch (LimitedLicensedDatabasesInGroupException e) {
                // A group with only limited licenses gets the same freeware view as the freeware
                // action.
                return new ModelAndView("tabFreewareTsMsg", modelMap);
                
                // The chart could not be rendered because there were no licensed databases in the group
            } catch (NoLicensedDatabasesInGroupException e) {
                String errorMessage = "The chart can't be displayed because there are no licenses for"
                                    + " the databases in the group.".replaceAll("\"", "\\\\\"");
                logger.error(errorMessage);
                modelMap.put("prevPageCount", "-2"); // go back two pages
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorMessage.trim());
                return new ModelAndView("error", modelMap);
            } catch (IgniteSecurityException e) {
                // replaceAll turns every double quote into a backslash-quote before the message
                // goes into the model.
                String errorMessage = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"");
                logger.error(errorMessage);
                modelMap.put("prevPageCount", "-2"); // go back two pages
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorMessage.trim());
                return new ModelAndView("error", modelMap);
            } catch (Exception e) {
                // The exception and, if present, its cause are each formatted through message keys
                // with quotes escaped; error_desc2 stays empty when there is no cause, and unlike
                // the other error paths no prevPageCount is set.
                String errorMessage = getMessage("err.chart", new String[] {e.toString()}).replaceAll("\"", "\\\\\"");
                String causeMessage = "";
                if (e.getCause() != null) {
                    causeMessage = getMessage("err.caused.by", new String[] {e.getCause().toString()}).replaceAll("\"", "\\\\\"");
                }
                logger.error("{} {}", new Object[]{errorMessage, causeMessage, e});
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorMessage.trim());
                modelMap.put("error_desc2", causeMessage.trim());
                return new ModelAndView("error", modelMap);
            }
    
            // On success the map is nested under the "model" key, whereas the error and freeware
            // views receive the map's entries directly.
            return new ModelAndView("fileDetailTabs", "model", modelMap);
            
        } else {
            return getNoUserModelAndView();
        }
    }

}
