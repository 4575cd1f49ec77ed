/*
 * Picks the report schedules that are due at a time taken from a scheduler queue, builds a chart
 * mail for each one and sends it, recording the results in repository parameters and the
 * repository log. processScheduleTime drives the flow: it takes a time from the queue, saves it as
 * the last processed time, then processSchedules matches stored schedule times against it and
 * hands each due schedule to emailSchedule. Due-ness is decided by comparing an "H:MM:AM/PM"
 * string built by formatTime with the stored time, plus a day-of-month, last-day-of-month or
 * day-of-week check. All collaborators arrive through setters and must be set before processing
 * runs.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactManagementService;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogLevel;
import com.zaltadex.iwc.mail.charts.ChartMail;
import com.zaltadex.iwc.mail.charts.ChartMailChartGroup;
import com.zaltadex.iwc.mail.exceptions.MailException;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.SavedReport;
import com.zaltadex.iwc.reports.schedule.Schedule;
import com.zaltadex.iwc.reports.schedule.ScheduleItem;
import com.zaltadex.iwc.reports.schedule.ScheduleTime;
import com.zaltadex.iwc.reports.schedule.SchedulerQueue;
import com.zaltadex.iwc.reports.schedule.dao.ReportScheduleDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-run state: the time being processed is passed down as a parameter, and the only
 * instance data besides the injected services is the server URL and IP captured at construction.
 */
public class ReportSchedulerManager {
    private static final String CLASS_NAME = "ReportSchedulerManager";
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportSchedulerManager.class);

    private SchedulerQueue schedulerQueue;
    private ReportScheduleDao scheduleDao;
    private RepositoryManagementService repoService;
    private ContactManagementService contactService;
    private ReportService reportService;
    private ChartServices chartServices;
    private RepositoryLogService repoLogService;
    private IgniteParameterService parameterService;

    /**
     * Read once when the instance is created; when it has no text, the mail carries empty report
     * links and a footer without a link.
     */
    private String serverUrl = ServerInfoUtils.getUrl();
    /**
     * Stays null if the IP lookup in the constructor throws, and is then written as-is into the
     * last-processed parameters.
     */
    private String serverIp;

    /**
     * A failing IP lookup is swallowed so construction never fails because of it.
     */
    public ReportSchedulerManager() {
        try{
            this.serverIp = ServerInfoUtils.getIP();
        }catch(Exception ignore){

        }
    }
    /**
     * None of the setters check for null; a missing service shows up only as an exception in the
     * method that uses it.
     */
    public void setIgniteParameterService(IgniteParameterService parameterService){
        this.parameterService = parameterService;
    }
    public void setRepositoryManagementService(RepositoryManagementService service){
        this.repoService = service;
    }
    public void setReportScheduleDao(ReportScheduleDao scheduleDao){
        this.scheduleDao = scheduleDao;
    }
    public void setSchedulerQueue(SchedulerQueue queue){
        this.schedulerQueue = queue;
    }
    public void setContactService(ContactManagementService contactService){
        this.contactService = contactService;
    }
    public void setReportServices(ReportService reportService){
        this.reportService = reportService;
    }
    public void setChartServices(ChartServices chartServices){
        this.chartServices = chartServices;
    }

    public void setRepoLogService(RepositoryLogService logService){
        this.repoLogService = logService;
    }

    /**
     * Does nothing when the queue yields a null time. A failure to get the repository is logged
     * only at debug level and sends nothing. A failure while processing is logged and also stored
     * as an ERROR repository log entry, and any other exception lands in the outer catch, so this
     * method never throws.
     */
    public void processScheduleTime() {
        LOGGER.trace("ProcessScheduleTime queue size is {}", schedulerQueue.getSize());
        Calendar time = null;
        try {
            time = schedulerQueue.getScheduleTime();
            if (time != null) {
                if (LOGGER.isDebugEnabled()){
                    String formattedTime = formatTime(time);
                    LOGGER.debug("Process schedules for time: {}", formattedTime);
                }
                try {
                    Repository repo = repoService.getRepositoryForRepoOwner();
                    try {
                        // Runs before processing so the last-processed time is recorded even if
                        // sending later fails. saveLastProcessed catches its own errors, so it
                        // cannot stop processSchedules from running.
                        saveLastProcessed(time);
                        processSchedules(repo, time);
                    } catch (Exception e) {
                        String msg = "The Repository " + repo.getName() + " was unable to process the schedule for time " + formatTime(time) + ": " + e;
                        LOGGER.error(msg,e);
                        RepositoryLogEntry entry = new RepositoryLogEntry();
                        entry.setMessage(msg);
                        entry.setModule(CLASS_NAME);
                        entry.setLevel(RepositoryLogLevel.ERROR);
                        entry.setStackTrace(StringUtils.getStackTrace((e)));
                        repoLogService.addRepositoryLogEntry(entry);
                    }
                } catch (Exception e) {
                    // no repo set... dont send the schedules
                    LOGGER.debug("Schedules can't be sent cause the Repository is not accessible.");
                }
            }
        } catch (Exception e) {
            // time is still null when getScheduleTime itself threw, hence the placeholder text.
            String formattedTime = time == null ? "unknown" : formatTime(time);
            LOGGER.error("Unable to process the schedule for time {}", formattedTime,e);
        }
    }

    /**
     * Each schedule is emailed in turn. An exception from one emailSchedule call is not caught
     * here, so it ends the loop and the remaining schedules for this time are not sent.
     */
    public void processSchedules(Repository repo, Calendar time) {
        ScheduleTime[] scheduledTimes = getScheduledTimes(time);
        Schedule[] schedules = getSchedules(scheduledTimes);
        if (schedules != null && schedules.length > 0) {
            LOGGER.debug("Emailing {} schedules for repo {}", schedules.length, repo.getName());
            for (int s = 0; s < schedules.length; s++) {
                emailSchedule(repo, schedules[s], time);
            }
        } else {
            LOGGER.debug("No schedules to send for this time period for repo {}", repo.getName());
        }
    }

    /**
     * Get the report images for a schedule and then email them as a HTML mail.
     * @param schedule
     */
    public void emailSchedule(Repository repo, Schedule schedule) {
        // Passes a null time, which sends the mail but skips updating the schedule's last-run
        // date.
        emailSchedule(repo, schedule, null);
    }

    /**
     * Rejects a null repository or schedule with IllegalArgumentException. Recipients come first
     * from the schedule's contact ids resolved by the contact service, and otherwise from the
     * schedule's own email list. With no recipients, or with no item resolving to a report or a
     * non-empty group, nothing is sent and an ERROR log entry is written instead.
     */
    public void emailSchedule(Repository repo, Schedule schedule, Calendar time) {
        if (repo == null) {
            throw new IllegalArgumentException("Repository argument is null.");
        }
        if (schedule == null) {
            throw new IllegalArgumentException("The schedule is null.");
        }

        String[] toAddress = null;
        // getContacts holds the contact ids that getSchedules filled in from the DAO.
        if (schedule.getContacts() != null){
            toAddress = contactService.getContactEmails(schedule.getContacts(), true);
        }
        // Falls back to the schedule's stored addresses when the contact ids resolve to none.
        if (toAddress == null || toAddress.length == 0){
            toAddress = schedule.getContactEmails();
        }
        if (toAddress != null && toAddress.length > 0) {
            ChartMail chartMail = new ChartMail(toAddress, schedule.embedEmailImage(), true);
            ChartMailChartGroup chartGroup = null;

            // Becomes true only when at least one item yields a report or a group with saved
            // reports. Items that fail to load are skipped without affecting it.
            boolean hasCharts = false;
            ScheduleItem[] items = schedule.getItems();
            for (int i=0; i < items.length; i++) {
                if (items[i].isReport()) {
                    Report report = getReport(repo, items[i]);
                    // getReport returns null when the lookup throws, so a broken item is silently
                    // left out of the mail.
                    if (report != null) {
                        hasCharts = true;

                        String reportUrl = "";
                        if (StringUtils.hasText(serverUrl)) {
                            reportUrl = serverUrl + "/reportDisplay.iwc?repo_id=1&rptId=" + report.getId();
                        }
                        LOGGER.trace("Report {} has url {}", report.getName(), reportUrl);
                        chartGroup = new ChartMailChartGroup(report.getChartProperties(), reportUrl, true);
                        chartMail.addChartGroup(chartGroup);
                    }
                } else if (items[i].isReportGroup()) {
                    ReportGroup rg = getReportGroup(repo, items[i]);
                    // hasReports checks only that the group lists saved reports; getGroupReports
                    // may still return fewer or none if the individual lookups fail.
                    if (rg != null && hasReports(rg)) {
                        hasCharts = true;
                        String groupUrl = "";
                        if (StringUtils.hasText(serverUrl)) {
                            groupUrl = serverUrl + "/reportGroupDisplay.iwc?repo_id=1&id=" + rg.getId();
                        }
                        LOGGER.trace("Report Group {} has url {}", rg.getName(), groupUrl);
                        Report[] reports = getGroupReports(repo, rg);
                        chartGroup = new ChartMailChartGroup(rg, reports, groupUrl);
                        chartMail.addChartGroup(chartGroup);
                    }
                }
            }
            if (hasCharts) {
                Contact contact = null;
                // When the from-contact id is absent or does not resolve, no from address is set
                // on the mail.
                if (schedule.getFromContactId() != null){
                    contact = contactService.getContactById(schedule.getFromContactId().toString());
                }
                if (contact != null){
                    chartMail.setFrom(contact.getEmail());
                }
                chartMail.setSubject(schedule.getSubject());
                chartMail.setHeader(schedule.getText());
                chartMail.setIncludeSQLText(schedule.getIncludeSqlText());

                String reportUrl = null;
                if (StringUtils.hasText(serverUrl)) {
                    reportUrl = serverUrl + "/reports.iwc";
                }
                // A plain-text footer and an HTML footer are built in parallel; both carry the
                // reports page link only when serverUrl has text.
                String textFooter = "This email was automatically sent from Database Performance Analyzer" +
                        " as part of a Report Schedule. Visit the Reports page";
                if (reportUrl != null) {
                    textFooter = textFooter + " (" + reportUrl + ")";
                }
                textFooter = textFooter + " to edit this schedule.";
                String htmlFooter = null;
                if (reportUrl != null) {
                    htmlFooter = "This email was automatically sent from Database Performance Analyzer" +
                                    " as part of a Report Schedule. Visit the <a href=" + reportUrl + ">Reports</a> page" +
                                    " to edit this schedule.";
                } else {
                    htmlFooter = "This email was automatically sent from Database Performance Analyzer" +
                            " as part of a Report Schedule. Visit the Reports page to edit this schedule.";
                }
                chartMail.setFooter(textFooter, htmlFooter);
                // Only security and mail exceptions are caught and logged here; any other
                // exception from mailChart leaves the method before the last-run update.
                try {
                    this.chartServices.mailChart(chartMail);
                } catch (IgniteSecurityException e) {
                    String msg = "Unable to send chart mail: " + e;
                    LOGGER.error(msg,e);
                    RepositoryLogEntry entry = new RepositoryLogEntry();
                    entry.setMessage(msg);
                    entry.setModule(CLASS_NAME);
                    entry.setLevel(RepositoryLogLevel.ERROR);
                    entry.setStackTrace(StringUtils.getStackTrace(e));
                    repoLogService.addRepositoryLogEntry(entry);
                } catch (MailException e){
                    String msg = "Error sending mail: " + e;
                    LOGGER.error(msg,e);
                    RepositoryLogEntry entry = new RepositoryLogEntry();
                    entry.setMessage(msg);
                    entry.setModule(CLASS_NAME);
                    entry.setLevel(RepositoryLogLevel.ERROR);
                    entry.setStackTrace(StringUtils.getStackTrace(e));
                    repoLogService.addRepositoryLogEntry(entry);
                }
                // Runs even when one of the two caught mail exceptions occurred, so such a failed
                // send still advances the schedule's last-run date. A failure here is logged and
                // does not propagate.
                try {
                    if(time != null){
                        updateLastRun(schedule, time);
                    }
                } catch (Exception e) {
                    String msg = "Error updating the last run date in the schedule: " + e;
                    LOGGER.error(msg,e);
                    RepositoryLogEntry entry = new RepositoryLogEntry();
                    entry.setMessage(msg);
                    entry.setModule(CLASS_NAME);
                    entry.setLevel(RepositoryLogLevel.ERROR);
                    entry.setStackTrace(StringUtils.getStackTrace(e));
                    repoLogService.addRepositoryLogEntry(entry);
                }
            } else {
                String msg = "The schedule " + schedule.getName() + " has no reports to send.";
                RepositoryLogEntry entry = new RepositoryLogEntry();
                entry.setMessage(msg);
                entry.setModule(CLASS_NAME);
                entry.setLevel(RepositoryLogLevel.ERROR);
                // A fresh Throwable supplies a stack trace showing where the problem was recorded,
                // since no exception exists here.
                entry.setStackTrace(StringUtils.getStackTrace(new Throwable()));
                repoLogService.addRepositoryLogEntry(entry);
                // escapeJava plus the CR/LF replacement keeps a schedule name with control
                // characters or line breaks on a single log line.
                LOGGER.warn("{}",StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]", " "));
            }
        } else {
            String msg = "The schedule " + schedule.getName() + " has no contacts.";
            RepositoryLogEntry entry = new RepositoryLogEntry();
            entry.setMessage(msg);
            entry.setModule(CLASS_NAME);
            entry.setLevel(RepositoryLogLevel.ERROR);
            entry.setStackTrace(StringUtils.getStackTrace(new Throwable()));
            repoLogService.addRepositoryLogEntry(entry);
            LOGGER.warn("{}",StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]", " "));
        }
    }

    /**
     * Builds one full Schedule per scheduled time by loading its detail, contact ids and items
     * from the DAO. Ids whose detail is null are dropped, so the result can be shorter than the
     * input. A null input array throws NullPointerException.
     */
    public Schedule[] getSchedules(ScheduleTime[] scheduledTimes) {
        List<Schedule> retVal = new ArrayList<Schedule>();
        for (int i=0; i < scheduledTimes.length; i++) {
            ScheduleItem[] items = null;
            String[] to = null;
    
            Schedule schedule = getScheduleDetail(scheduledTimes[i].getSchedule_id());
            if (schedule != null) {
                to = getScheduleContacts(scheduledTimes[i].getSchedule_id());
                schedule.setContacts(to);
                items = getScheduleItems(scheduledTimes[i].getSchedule_id());
                schedule.setItems(items);
                retVal.add(schedule);
            }
        }
        return retVal.toArray(new Schedule[retVal.size()]);
    }
    
    public ScheduleItem[] getScheduleItems(String scheduleId) {
        return this.scheduleDao.getScheduleItems(scheduleId);
    }
    
    public String[] getScheduleContacts(String scheduleId) {
        return this.scheduleDao.getScheduleContactIds(scheduleId);
    }
    
    public Schedule getScheduleDetail(String scheduleId) {
        return this.scheduleDao.getScheduleDetail(scheduleId);
    }
    
    /**
     * Get the schedule times that are active for the given time,
     * one per schedule.
     * @return
     */
    public ScheduleTime[] getScheduledTimes(Calendar time) {
        // Keyed by schedule id, so when several times of one schedule match, only the last one
        // seen is kept. The HashMap gives the result no defined order.
        Map<String, ScheduleTime> linkedHash = new HashMap<String, ScheduleTime>();
        ScheduleTime[] temp = this.scheduleDao.getScheduleTimes();
        for (int i=0; i < temp.length; i++) {
            if (isScheduleActive(time, temp[i])) {
                linkedHash.put(String.valueOf(temp[i].getSchedule_id()), temp[i]);
            }
        }
        return linkedHash.values().toArray(new ScheduleTime[linkedHash.values().size()]);
    }

    /**
     * Return true if the scheduled time matches the current time and either the schedule is
     * monthly and the day of the month matches, or the schedule is weekly and the day of
     * the week matches.
     * @param time
     * @return
     */
    public boolean isScheduleActive(Calendar time, ScheduleTime scheduledTime) {
        // The stored time must equal formatTime's output exactly, for example "2:05:PM" for 14:05.
        // A schedule that is neither monthly nor weekly is never active.
        if (isTimeMatching(scheduledTime.getTime(), time)) {
            // the time matches. Lets check for monthly day of month / weekly day of week
            if (scheduledTime.isMonthly()) { 
                // For the last-day option, a monthly schedule matches on 28 February in a non-leap
                // year and on 30 April, because the check uses the month's actual length.
                if (scheduledTime.isLastDayOfMonth()) {
                    if(isLastDayOfMonth(time)){
                        return true;
                    }
                } // check to see if the current day of the month matches the day in the scheduled time
                else if(isDayOfMonth(scheduledTime.getDay(), time)){
                    return true;
                }
            } else if (scheduledTime.isWeekly() && isDayOfWeek(scheduledTime.getDay(), time)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Persists the processed time as the schedule's last run through the DAO. Exceptions propagate
     * to the caller in emailSchedule.
     */
    private void updateLastRun(Schedule schedule, Calendar time) {
        this.scheduleDao.updateScheduleLastRun(schedule, time);
    }

    /**
     * True only for a group with a non-null, non-empty array of saved reports.
     */
    private boolean hasReports(ReportGroup rg) {
        if (rg != null && rg.getReports() != null && rg.getReports().length > 0){
            return true;
        }
        return false;
    }

    /**
     * Returns null when the item is not a group or the service throws; the failure is only logged
     * as a warning.
     */
    private ReportGroup getReportGroup(Repository repo, ScheduleItem item) {
        ReportGroup retVal = null;
        if (item.isReportGroup()) {
            try {
                retVal = this.reportService.getReportGroup(repo, item.getItemId());
            } catch (Exception e) {
                LOGGER.warn("Unable to get the report group  {} for the schedule {}",item.getItemId(), item.getScheduleId(), e);
            }
        }
        return retVal;
    }

    /**
     * Loads each saved report in the group on its own; a report that throws is logged and skipped,
     * so the array holds only the reports that loaded, in group order.
     */
    private Report[] getGroupReports(Repository repo, ReportGroup rg) {
        List<Report> retVal = new ArrayList<Report>();
        SavedReport[] refs = rg.getReports();
        for (int i=0; i < refs.length; i++) {
            String id = refs[i].getReportId();
            try {
                Report report = this.reportService.getReport(repo, id);
                retVal.add(report);
            } catch (Exception e) {
                LOGGER.warn("Unable to get the report  {} from the report group {}",id, rg.getName(), e);
            }
        }
        return retVal.toArray(new Report[retVal.size()]);
    }

    /**
     * Returns null when the item is not a report or the service throws, which emailSchedule treats
     * as the item being absent.
     */
    private Report getReport(Repository repo, ScheduleItem item) {
        Report retVal = null;

        if (item.isReport()) {
            try {
                retVal = this.reportService.getReport(repo, item.getItemId());
            } catch (Exception e) {
                LOGGER.warn("Unable to get the report  {} for the schedule {}",item.getItemId(), item.getScheduleId(), e);
            }
        }
        return retVal;
    }

    /**
     * Stores the processed time and this server's IP as repository parameters. Any failure is
     * logged as a warning and swallowed so processing continues.
     */
    private void saveLastProcessed(Calendar time) {
        try{
            String currentTime = formatDateTime(time);
            parameterService.updateRepositoryParameterValue(Parameter.SCHEDULES_LAST_PROCESSED, ParameterValue.createStringValue(currentTime));
            parameterService.updateRepositoryParameterValue(Parameter.SCHEDULES_URL, ParameterValue.createStringValue(serverIp));
        }catch(Exception ex){
            LOGGER.warn("Error setting Repository parameter",ex);
        }
    }

    /**
     * Returns whether the calendar day is the last day of the month.
     * @param time
     * @return
     */
    private boolean isLastDayOfMonth(Calendar time) {
        // getActualMaximum gives the real length of that calendar's month, for example 29 in
        // February of a leap year.
        int lastDay = time.getActualMaximum(Calendar.DATE);
        int currentDay = time.get(Calendar.DATE);
        return lastDay == time.get(Calendar.DATE);
    }

    /**
     * Return true if the day and the day of the calendar match
     * @param day
     * @param cal
     * @return
     */
    private boolean isDayOfMonth(int day, Calendar cal){
        return (day == cal.get(Calendar.DAY_OF_MONTH));
    }

    private boolean isDayOfWeek(int day, Calendar cal) {
        return (cal.get(Calendar.DAY_OF_WEEK) == day);
    }

    /**
     * Compares against formatTime's 12-hour text, so seconds are ignored and only hour, minute and
     * AM/PM decide the match.
     */
    private boolean isTimeMatching(String time, Calendar cal) {
        return time.equals(formatTime(cal));
    }

    /**
     * Uses the shared date-time format, unlike formatTime's hand-built time-only string.
     */
    private String formatDateTime(Calendar time){
        return DateFormatFactory.getDateTimeFormat().format(time.getTime());
    }

    /**
     * Builds "H:MM:AM/PM" with no leading zero on the hour and with minutes padded to two digits.
     * For example 00:07 becomes "12:07:AM" because HOUR 0 is shown as 12, and 13:30 becomes
     * "1:30:PM" because AM_PM 1 means PM.
     */
    private String formatTime(Calendar time) {
        int minutes = time.get(Calendar.MINUTE);
        String M = "";
        if (minutes < 10) {
            M = "0" + minutes;
        }else{
            M = String.valueOf(minutes);
        }

        String H = String.valueOf(time.get(Calendar.HOUR));
        if (time.get(Calendar.HOUR) == 0){
            H = "12";
        }

        String A = String.valueOf(time.get(Calendar.AM_PM));
        if (time.get(Calendar.AM_PM) == 0){
            A = "AM";
        } else{
            A = "PM";
        }

        String formattedTime = H + ":" + M + ":" + A;
        return formattedTime;
    }
}
