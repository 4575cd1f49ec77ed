/*
 * Renders the current storage I/O view for one monitored database, for authenticated POST
 * requests. handleRequest runs its guards in order: POST method, freeware action, license
 * over-allocation, repository version, then monitored database version. It then takes one of two
 * branches. The "file" action builds a single-file detail whose read and write latency series are
 * flattened into comma-joined strings by getLatencyDataPointsAsString. Any other action lists
 * drives along with the newest data time. License, permission and other exceptions each lead to
 * their own view, and the I/O service setter must be called before any request.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.LimitedLicensedDatabasesInGroupException;
import com.zaltadex.iwc.database.exceptions.NoLicensedDatabasesInGroupException;
import com.zaltadex.iwc.iostats.domain.IOCurrentData;
import com.zaltadex.iwc.iostats.domain.IOCurrentDetail;
import com.zaltadex.iwc.iostats.service.IOCurrentDataService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class StorageIOCurrentController extends AbstractChartController {

    /**
     * This action value returns the freeware message view before the repository is touched.
     */
    private final String FREEWARE_MESSAGE = "99";
    private IOCurrentDataService ioCurrentDataService;


    @Override
    public void setRepositoryManagementService(final RepositoryManagementService repoMgmtService) {
        this.repoMgmtService = repoMgmtService;
    }

    public void setIoCurrentDataService(IOCurrentDataService ioCurrentDataService) {
        this.ioCurrentDataService = ioCurrentDataService;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Integer dbId = getDatabaseId(request, "db_id");
        String action = request.getParameter("action");

        // the map is sent to the jsp file
        final Map<String, Object> model = getModelMap(request, response);

        if (SecurityUtils.isAuthenticated()) {

            if (!isPost(request)) {
                return methodNotAllowed(response, model);
            }

            if (FREEWARE_MESSAGE.equals(action)){
                return new ModelAndView("tabFreewareTsMsg", model);
            }

            try {

                Repository repo = getRepository();
                // The database is looked up before the over-allocation check, so a failed lookup
                // reaches the catch handlers even when over-allocation exists.
                MonitoredDatabase monDb = repo.getDatabaseById(dbId);

                // Over-allocation comes before both version checks and goes to the general error
                // view, not to tabChart.
                if (getLicenseStateService().getLicenseOverallocationExists()) {
                    setOverallocationMessage(getMessage("main.error.title"), model);
                    return new ModelAndView("error", model);
                }

                // The repository version is checked before the monitored database version; either
                // failure returns tabChart with an "err" message rather than the error view.
                if (!IOStatsUtils.repoSupportsCurrentView(repo.getRepositoryDatabaseVersion())) {
                    model.put("err", "Current Storage I/O is not supported for this repository database version.");
                    return new ModelAndView("tabChart", "model", model);
                }

                if (!IOStatsUtils.supportedVersion(monDb.getDatabaseVersion())) {
                    model.put("err", "Storage I/O is not supported for this monitored database version.");
                    return new ModelAndView("tabChart", "model", model);
                }

                // The null guard sends a missing action, like any value other than "file", to the
                // drive overview.
                if (action != null && action.equals("file")) {
                    String strFileId = request.getParameter("fileId");
                    String strTime = request.getParameter("time");
                    // fileId and time must both be numeric; a missing or malformed value throws
                    // NumberFormatException, which the generic catch turns into the error view.
                    Long fileId = Long.valueOf(strFileId);
                    long time = Long.valueOf(strTime);
                    // This branch returns ioCurrentFile directly, so its model never receives
                    // piTimeRefresh.
                    IOCurrentDetail currentDetail = ioCurrentDataService.getCurrentDetail(dbId,fileId,time);
                    model.put("fileDetail",currentDetail);
                    String[] readDatapoints = getLatencyDataPointsAsString(currentDetail.getReadLatencyDataPoints());
                    String[] writeDatapoints = getLatencyDataPointsAsString(currentDetail.getWriteLatencyDataPoints());
                    model.put("readDataPoints", readDatapoints);
                    model.put("writeDataPoints", writeDatapoints);
                    model.put("dbType",monDb.getDatabaseType().toString());
                    return new ModelAndView("ioCurrentFile", "model", model);
                } else {
                    IOCurrentData currentDataList = ioCurrentDataService.getCurrentDataList(dbId);
                    model.put("drives", currentDataList.getDrives());
                    // maxDate is left out of the model when the service reports no maximum date.
                    if (currentDataList.getMaxDate() != null) {
                        model.put("maxDate", DateFormatFactory.getShortDayTimeFormat().format(currentDataList.getMaxDate()));
                    }
                }

            } catch (LimitedLicensedDatabasesInGroupException e) {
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
            // Only the drive overview path gets here, so only that path carries this refresh
            // timestamp.
            long currentTimeMillis = System.currentTimeMillis();
            model.put("piTimeRefresh", DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTimeMillis)));
            return new ModelAndView("ioCurrent", "model", model);

        } else { // user isn't authenticated AND signed on in the current session
            return getNoUserModelAndView();
        }
    }

    /**
     * Returns two strings. Index 0 holds each point's time in FULL localized time style, and index
     * 1 holds the matching values. Both follow list order and are comma-joined with no trailing
     * comma, so two points give "t1,t2" and "v1,v2". An empty list gives two empty strings.
     */
    private String[] getLatencyDataPointsAsString(List<TimeSeriesDataPoint> points) {
        StringBuilder times = new StringBuilder();
        StringBuilder values = new StringBuilder();

        for (int i = 0; i < points.size(); i++) {
            TimeSeriesDataPoint point = points.get(i);
            times.append(DateTimeFormatter.ofLocalizedTime(FormatStyle.FULL).format(DateTimeUtils.zdtFromMillis(point.getTime())));
            values.append(point.getValue());

            // A separator is added only between points, which keeps the two strings aligned entry
            // for entry.
            if (i < points.size() - 1) {
                times.append(",");
                values.append(",");
            }
        }

        return new String[]{times.toString(), values.toString()};
    }

}
