/*
 * Serves the monitor blackout schedule page for one blackout type and handles adding and deleting
 * schedules for a monitored database. After the permission and license checks, it lists only the
 * databases the user can manage monitoring for. A request without a usable databaseId just renders
 * the page with that list. With a database selected, the "f" parameter picks listing (when
 * absent), adding or deleting, and add and delete run only on POST. Validation and action errors
 * are written straight to the response body as text and the method returns null, so no view is
 * rendered in those cases.
 */
package com.zaltadex.iwc.web.controller.schedule;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutSchedule;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.monitorSchedule.MonitorScheduleService;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.web.servlet.ModelAndView;

public class MonitorScheduleController extends AbstractRepoController {

    /**
     * Full day name, full month name, day of month, 24-hour time and zone; used to show the
     * current server time on the page.
     */
    private static final String IGNITE_TIME_FORMAT_PATTERN = "EEEE, MMMM d HH:mm z";
    private static final String JSP_PAGE = "monitorSchedule";
    private static final String FUNCTION_ADD_SCHEDULE = "as";
    private static final String FUNCTION_DELETE_SCHEDULE = "ds";
    /**
     * Each of these parameters must parse as an int before an add is attempted. getMonitorSchedule
     * reads the same six names.
     */
    private static final String[] REQUEST_PARAM_ADDITION_SCHEDULE = new String[] { "stopDay", "stopHour", "stopMinute",
            "startDay", "startHour", "startMinute" };

    private MonitorScheduleService monitorScheduleService;
    /**
     * Injected per controller instance. It scopes every service call and supplies the blackoutType
     * and jspUrl model entries.
     */
    private BlackoutType blackoutType;

    public MonitorScheduleService getMonitorScheduleService() {
        return monitorScheduleService;
    }

    public void setMonitorScheduleService(MonitorScheduleService monitorScheduleService) {
        this.monitorScheduleService = monitorScheduleService;
    }

    public void setBlackoutType(BlackoutType blackoutType) {
        this.blackoutType = blackoutType;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Repository repository = getRepository();
        Map<String, Object> model = getModelMap(request, response);

        // Both guards run before any database lookup, and neither sets a response status.
        if(repository.isUserManagerOnly()) {
            model.put("error_title", getMessage("main.error.title"));
            model.put("error_desc", "You do not have permission to view monitor blackout periods.");
            return new ModelAndView("error", model);
        }

        if(getLicenseStateService().getLicenseOverallocationExists()) {
            setOverallocationMessage(getMessage("main.error.title"), model);
            return new ModelAndView("error", model);
        }
        
        // A new formatter is built per request and uses the JVM's default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat(IGNITE_TIME_FORMAT_PATTERN);
        String currentTime = formatter.format(new Date());
        model.put("currentTime", currentTime);
        model.put("blackoutType", blackoutType.toString());
        model.put("jspUrl", blackoutType.getJspUrl());

        // Only databases whose monitoring the user can manage are kept. If none remain, the page
        // renders without a databases entry.
        List<MonitoredDatabase> databases = Arrays.stream(repository.getDatabases())
                .filter(MonitoredDatabase::getUserCanManageMonitoring).collect(Collectors.toUnmodifiableList());
        if (!databases.isEmpty()) {
            model.put("databases", databases.toArray(new MonitoredDatabase[0]));
            
            String selectedDB = request.getParameter("databaseId");
            // A missing or empty value, or the sentinel "-1", counts as no selection and just
            // shows the database list.
            if(selectedDB == null  || selectedDB.isEmpty() || "-1".equals(selectedDB)) {
                return new ModelAndView(JSP_PAGE, "model", model);
            }
            // Collects at most one error message. If it is non-empty at the end, its text is
            // written instead of rendering the view.
            StringBuffer sb = new StringBuffer();

            int databaseId;
            try {
                // A non-numeric id ends the request with an HTML-escaped echo of the raw value.
                databaseId = Integer.parseInt(selectedDB);
            } catch (Exception e) {
                logger.error("Error occurred : Invalid Database ID ", e);
                PrintWriter out = response.getWriter();
                out.write("Error occurred : " + "Invalid Database ID : " + StringUtils.escapeHTML(selectedDB));
                out.flush();
                return null;
            }
            model.put("databaseId", selectedDB);

            // The id is checked against the filtered list, so an unknown id and one the user
            // cannot manage are rejected the same way.
            boolean validDatabase = databases.stream().anyMatch(monitoredDatabase -> monitoredDatabase.getId().intValue() == databaseId);

            if (!validDatabase) {
                addError(sb, "You do not have the required permissions.");
            } else {
                String f = request.getParameter("f");

                // Schedules are put in the model only when no action is requested.
                if (f == null) {
                    model.put("schedules", monitorScheduleService.getMonitorSchedules(repository, databaseId, blackoutType));
                }else if(f.equals(FUNCTION_ADD_SCHEDULE) && isPost(request)) {
                    for(int i=0; i<REQUEST_PARAM_ADDITION_SCHEDULE.length; i++) {
                        String reqParameter = REQUEST_PARAM_ADDITION_SCHEDULE[i];
                        String reqValue = request.getParameter(reqParameter);
                        // Escaping first means the value echoed in the error text is HTML-escaped.
                        // A null value stays null and fails the numeric check.
                        if(reqValue != null)
                            reqValue = StringUtils.escapeHTML(reqValue);
                        
                        // The first invalid parameter ends the request. For example, stopHour=ab
                        // writes "Error occurred : Invalid  stopHour ab", with two spaces after
                        // Invalid.
                        if(!checkNumericContent(reqParameter, reqValue)) {
                            PrintWriter out = response.getWriter();
                            out.write("Error occurred : " + "Invalid " + " " + reqParameter + " " +reqValue);
                            out.flush();
                            return null;
                        }
                    }
                    // All six values passed the parse check above, so building the schedule does
                    // not fail on parsing.
                    MonitorBlackoutSchedule schedule = getMonitorSchedule(databaseId, request);
                    // A schedule that already exists for the time period is not added, and the
                    // user gets an overlap message instead.
                    if (!monitorScheduleService.isExistingMonitorSchedule(repository, schedule, blackoutType)) {
                        try {
                            monitorScheduleService.addMonitorSchedule(repository, schedule, blackoutType);
                        } catch (Exception e) {
                            logger.error("Failed to add monitor blackout.", e);
                            addError(sb, "Failed to add monitor blackout.");
                        }
                    } else {
                        addError(sb, "The monitor already has a scheduled blackout for the desired time period.");
                    }
                } else if (f.equals(FUNCTION_DELETE_SCHEDULE) && isPost(request)) {
                    try {
                        // scheduleId is parsed inside the try, so a missing or non-numeric id is
                        // reported as a failed delete.
                        monitorScheduleService.deleteMonitorSchedule(repository, databaseId,
                                getLongParameter(request, "scheduleId"));
                    } catch (Exception e) {
                        logger.error("Failed to delete monitor blackout.", e);
                        addError(sb, "Failed to delete monitor blackout.");
                    }
                } else {
                    // An unrecognised f value, or add or delete sent without POST, ends up here.
                    addError(sb, "Invalid action.");
                }
            }

            if (sb.length() > 0) {
                PrintWriter out = response.getWriter();
                out.write(sb.toString());
                out.flush();
                return null;
            }
        }

        // Also reached when the user can manage no databases, and after a successful add or
        // delete.
        return new ModelAndView(JSP_PAGE, "model", model);
    }

    /**
     * Writes the literal prefix "err|99" directly followed by the message with no separator, for
     * example "err|99Invalid action.".
     */
    private void addError(StringBuffer sb, String error) {
        sb.append("err");
        sb.append("|99");
        sb.append(error);
    }

    private MonitorBlackoutSchedule getMonitorSchedule(int databaseId, HttpServletRequest request) {
        int stopDayMonitor = getIntParameter(request, "stopDay");
        int stopHourMonitor = this.getIntParameter(request, "stopHour");
        int stopMinuteMonitor = this.getIntParameter(request, "stopMinute");
        int startDayMonitor = this.getIntParameter(request, "startDay");
        int startHourMonitor = this.getIntParameter(request, "startHour");
        int startMinuteMonitor = this.getIntParameter(request, "startMinute");

        return new MonitorBlackoutSchedule(databaseId, stopDayMonitor, stopHourMonitor, stopMinuteMonitor,
                startDayMonitor, startHourMonitor, startMinuteMonitor);
    }

    /**
     * Throws NumberFormatException on a missing or non-numeric value. The add path calls it only
     * after checkNumericContent has passed for every key.
     */
    private int getIntParameter(HttpServletRequest request, String key) {
        String value = request.getParameter(key);
        return Integer.parseInt(value);
    }
    
    /**
     * Returns false when the value does not parse as an int, including when it is null.
     */
    private boolean checkNumericContent(String reqParameter, String reqValue) {
        boolean isvalidValue = true;
        int reqParameterIntValue = 0;
        try {
            reqParameterIntValue = Integer.parseInt(reqValue);

        } catch (Exception e) {
            // Both values are Java-escaped and have CR and LF replaced by spaces before logging,
            // so a request value cannot split the log line.
            logger.error("Error occurred : Invalid {} : {} - {}",StringEscapeUtils.escapeJava(reqParameter).replaceAll("[\\r\\n]"," "),
                    StringEscapeUtils.escapeJava(String.valueOf(reqValue)).replaceAll("[\\r\\n]"," "),e.getMessage());
            isvalidValue = false;
        }
        
        return isvalidValue;
    }

    /**
     * Unlike the int parameters this is not pre-checked; its only caller wraps it in the delete
     * try.
     */
    private long getLongParameter(HttpServletRequest request, String key) {
        return Long.parseLong(request.getParameter(key));
    }
}
