/*
 * Recalculates and returns the date range of a trend report after the user changes its time
 * settings. A report is either loaded from the repository by its ID or built with defaults from
 * the requested chart type. The request's duration, granularity, hour range, custom dates and
 * duration-specific fields are then applied to the report's temporal properties. The resulting
 * chart start and end times are formatted back into the model. The duration must be set before the
 * per-duration branch, because that branch switches on the duration just stored. Every parse
 * failure returns early with error_title and error_desc, and every response, errors included, goes
 * to the single configured view.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataLastDaysEnding;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.reports.CustomWaitTimeReport;
import com.zaltadex.iwc.reports.MetricReport;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportType;
import com.zaltadex.iwc.reports.WaitTimeReport;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class ReportDatesController extends AbstractReportController {

    /**
     * Injected view used for every response from this controller, including method-not-allowed and
     * all error models.
     */
    View reportDatesView;

    public void setView(View view) {
        reportDatesView = view;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Get ID of the database
        Integer databaseId = getDatabaseId(request, "db_id");

        // "type" is only consulted when no report ID is given; "ts" is always required, since it
        // is parsed unconditionally further down.
        String type = request.getParameter("type");
        String reportId = request.getParameter("rptId");
        String timeSpan = request.getParameter("ts");

        // Time series parameters
        String granularity = request.getParameter("granularity");

        // Custom range parameters
        String startHour = request.getParameter("startHour");
        // Start and end hour are applied only when both are present; one without the other is
        // silently ignored.
        String endHour = request.getParameter("endHour");
        // Both dates must be present for a custom range; they are parsed with the short date
        // format, not as integers.
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");

        // Last N Days
        String lastN = request.getParameter("lastN");
        // lastN and daysEnding are only parsed when the duration is LAST_N_DAYS, where both become
        // mandatory.
        String daysEnding = request.getParameter("daysEnding");

        // Specific Day
        String specificDate = request.getParameter("specificDate");

        // Specific Month
        String specificMonth = request.getParameter("specificMonth");

        // Specific Year
        String specificYear = request.getParameter("specificYear");

        // Specific Quarter
        String specificQuarter = request.getParameter("specificQuarter");

        // The guard avoids building the debug calls at all when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("DatabaseId [{}]", databaseId);
            logger.debug("Report Type [{}]", type);
            logger.debug("Report ID: [{}]", reportId);
            logger.debug("TimeSpan: [{}]", timeSpan);
            logger.debug("Granularity: [{}]", granularity);
            logger.debug("Custom StartHour: [{}] EndHour: [{}]", startHour,
                    endHour);
            logger.debug("Custom StartDate: [{}] EndDate: [{}]", startDate,
                    endDate);
            logger.debug("Last N Days: [{}] Days Ending: [{}]", lastN,
                    daysEnding);
            logger.debug("Specific Date: [{}]", specificDate);
            logger.debug("Specific Month: [{}]", specificMonth);
            logger.debug("Specific Year: [{}]", specificYear);
            logger.debug("Specific Quarter: [{}]", specificQuarter);
        }
        // One model map is filled by every path, so early error returns carry whatever keys were
        // already put.
        Map model = new HashMap();

        // Authentication is checked before the HTTP method, so an expired session gets the "err"
        // model even on a GET.
        if (SecurityUtils.isAuthenticated()) {

            // Only POST is accepted; other methods get the method-not-allowed response built from
            // the same view and empty model.
            if (!isPost(request)) {
                return methodNotAllowed(reportDatesView, response, model);
            }

            try {
                // Repository or database lookup failures propagate to the catch blocks below
                // rather than being handled here.
                Repository repo = getRepository();
                MonitoredDatabase db = getMonitoredDatabase(repo, databaseId);

                Report report = null;

                // A saved report is reused when rptId has text; otherwise a fresh report is
                // created and nothing is persisted here.
                if (StringUtils.hasText(reportId)) {

                    report = getReportService().getReport(repo, reportId);

                } else {

                    // Create a new report with default metric/wait time parameters
                    TrendChart tchart = TrendChart.fromString(type);

                    // Every chart type other than RESOURCE_METRIC is treated as a wait-time chart
                    // and gets a CustomWaitTimeReport.
                    if (tchart != TrendChart.RESOURCE_METRIC) {
                        report = new CustomWaitTimeReport(repo, db, tchart);
                    } else {
                        report = new MetricReport(db);
                    }

                }

                // tprop is changed in place on the report; the start and end times read at the end
                // come from report.getChartProperties(), after all these changes.
                TrendDataTemporalProperties tprop = report.getTemporalProperties();

                // The -1 initial values in this method are never used, because each failed parse
                // returns before the variable is read.
                int dur = -1;

                try {
                    // A missing "ts" makes parseInt throw as well, so it yields the same error as
                    // a bad value; for example, "abc" gives "Invalid value for trend data duration
                    // [abc].".
                    dur = Integer.parseInt(timeSpan);
                } catch (Exception e) {
                    model.put("error_title", getMessage("main.error.title"));
                    model.put("error_desc", "Invalid value for trend data duration [" + timeSpan + "].");
                    return new ModelAndView(reportDatesView, model);
                }

                TrendDataDuration trendDur = TrendDataDuration.fromInt(dur);

                tprop.setDataDuration(trendDur);

                // Granularity applies only to WAITTIME reports and only when given; the cast below
                // depends on this report-type check.
                if (report.getReportType() == ReportType.WAITTIME && StringUtils.hasText(granularity)) {

                    int g = -1;

                    try {
                        g = Integer.parseInt(granularity);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for granularity [" + granularity + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    TrendDataGranularity trendGranularity = TrendDataGranularity.fromInt(g);

                    ((WaitTimeReport)report).getTrendChartProperties().setGranularity(trendGranularity);

                }

                if (StringUtils.hasText(startHour) && StringUtils.hasText(endHour)) {

                    int sh = -1;
                    int eh = -1;

                    try {
                        // Each hour is parsed in its own try so the error names exactly which
                        // field was bad.
                        sh = Integer.parseInt(startHour);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for Start Hour [" + startHour + "].");
                        return new ModelAndView(reportDatesView, model);
                    }


                    try {
                        eh = Integer.parseInt(endHour);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value End Hour [" + endHour + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    tprop.setHourRange(sh, eh);

                }

                // Stays null unless a custom range or a later branch needs it; it is then created
                // once and reused by the later branches.
                SimpleDateFormat dateFormat = null;

                if (StringUtils.hasText(startDate) && StringUtils.hasText(endDate)) {

                    // A ParseException from either date is not caught locally and falls through to
                    // the generic handler as "Unable to get Report dates".
                    dateFormat = DateFormatFactory.getShortDateFormat();

                    tprop.setCustomDateRange(
                            dateFormat.parse(startDate).getTime(),
                            dateFormat.parse(endDate).getTime());
                }

                // This branch reads back the duration just stored from "ts", so only the fields
                // for that duration are parsed.
                if (tprop.getDataDuration() == TrendDataDuration.LAST_N_DAYS) {

                    int ld = -1;

                    try {
                        ld = Integer.parseInt(lastN);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for lastN Days [" + lastN + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    tprop.setLastNumberDaysToShow(ld);

                    int de = -1;

                    try {
                        de = Integer.parseInt(daysEnding);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for Days Ending [" + daysEnding + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    // The raw integer is mapped through TrendDataLastDaysEnding.fromInt before
                    // being stored.
                    tprop.setLastDaysEnding(TrendDataLastDaysEnding.fromInt(de));

                } else if (tprop.getDataDuration() == TrendDataDuration.SPECIFIC_DAY ||
                        tprop.getDataDuration() == TrendDataDuration.SPECIFIC_WEEK) {

                    // Reuses the format from the custom range when one was parsed.
                    if (dateFormat == null) {
                        dateFormat = DateFormatFactory.getShortDateFormat();
                    }

                    // specificDate is optional here; when it is absent, the report keeps whatever
                    // date it already had.
                    if (StringUtils.hasText(specificDate)) {

                        tprop.setDate(dateFormat.parse(specificDate).getTime());
                    }

                    // The chart's computed start time is echoed back as specificDate, so the
                    // client shows the date the report actually resolved to.
                    long s = report.getChartProperties().getStartTime();

                    model.put("specificDate", dateFormat.format(new Date(s)));

                } else if (tprop.getDataDuration() == TrendDataDuration.SPECIFIC_MONTH) {

                    // Month and year are both required for SPECIFIC_MONTH; either one failing to
                    // parse aborts with its own message.
                    int month = -1;
                    int year = -1;

                    try {
                        month = Integer.parseInt(specificMonth);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for Month [" + specificMonth + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    try {
                        year = Integer.parseInt(specificYear);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for Year [" + specificYear + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    tprop.setMonth(month, year);

                } else if (tprop.getDataDuration() == TrendDataDuration.SPECIFIC_YEAR) {

                    // Only the year is needed for SPECIFIC_YEAR.
                    int year = -1;

                    try {
                        year = Integer.parseInt(specificYear);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for Year [" + specificYear + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    tprop.setYear(year);

                } else if (tprop.getDataDuration() == TrendDataDuration.SPECIFIC_QUARTER) {

                    // Quarter and year are both required; they are passed unchecked to setQuarter.
                    int quarter = -1;
                    int year = -1;

                    try {
                        quarter = Integer.parseInt(specificQuarter);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for Quarter [" + specificQuarter + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    try {
                        year = Integer.parseInt(specificYear);
                    } catch (Exception e) {
                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", "Invalid value for Year [" + specificYear + "].");
                        return new ModelAndView(reportDatesView, model);
                    }

                    tprop.setQuarter(quarter, year);

                }

                // Read after every setter above, so these reflect the final combination of
                // duration, range and per-duration fields.
                long s = report.getChartProperties().getStartTime();
                long e = report.getChartProperties().getEndTime();

                // The display range is "start - end", with each end formatted in the medium day
                // format.
                SimpleDateFormat dformat = DateFormatFactory.getMediumDayFormat();

                String dateRange = dformat.format(new Date(s)) + " - " + dformat.format(new Date(e));

                // Only USER_DEFINED durations echo separate start and end dates, in the short
                // format the client sent them in.
                if (tprop.getDataDuration() == TrendDataDuration.USER_DEFINED) {

                    if (dateFormat == null) {
                        dateFormat = DateFormatFactory.getShortDateFormat();
                    }

                    String start = dateFormat.format(new Date(s));
                    String end = dateFormat.format(new Date(e));

                    model.put("startDate", start);
                    model.put("endDate", end);

                }

                model.put("dateRange", dateRange);

                // Same condition as the granularity step, so the model gets either the granularity
                // ID or the start and end hour, never both.
                if (report.getReportType() == ReportType.WAITTIME && StringUtils.hasText(granularity)) {

                    model.put("granularity", String.valueOf(
                            ((WaitTimeReport)report).getTrendChartProperties().getSpecifiedGranularity().getId()));
                } else {

                    model.put("startHour", String.valueOf(tprop.getStartHour()));
                    model.put("endHour", String.valueOf(tprop.getEndHour()));

                }


            } catch(RepositoryAccessException ex) {

                // The repository exception's own message is both logged and shown to the user.
                String m = ex.getMessage();

                logger.error(m);

                model.put("error_title", getMessage("main.error.title"));
                model.put("error_desc", m);

                // For the credentials subtype, extra help text is appended to the message already
                // stored under error_desc.
                if (ex instanceof InvalidRepositoryCredentialsException) {
                    model.put("error_desc", m + " " + getMessage("error.xi.wrong.credentials.help"));
                }


                return new ModelAndView(reportDatesView, model);

            } catch(IgniteSecurityException ex) {

                // The exception's text is discarded; the user sees only the localized permission
                // message.
                String m = getMessage("err.permission");

                logger.error(m);

                model.put("error_title", getMessage("main.error.title"));
                model.put("error_desc", m.trim());

                return new ModelAndView(reportDatesView, model);

            } catch(Exception ex) {

                // The whole exception's toString is shown, and the cause, when present, is stored
                // separately as error_desc2.
                String message = "Unable to get Report dates: " + ex;
                String cause = "";
                if (ex.getCause() != null) {
                    cause = getMessage("err.caused.by", new String[] {ex.getCause().toString()});
                }

                logger.error("{} {}", new Object[] {message, cause, ex});

                model.put("error_title", getMessage("main.error.title"));
                model.put("error_desc", message.trim());
                model.put("error_desc2", cause.trim());
                return new ModelAndView(reportDatesView, model);

            }

            // Success returns the same view with dateRange plus either granularity or the hour
            // fields, and the duration-specific dates.
            return new ModelAndView (reportDatesView, model);

        } else {

            // An unauthenticated request is reported only under the "err" key, not with
            // error_title or error_desc.
            System.out.println("no user");

            String err = "User session has expired";

            logger.error(err);

            model.put("err", err);

            return new ModelAndView(reportDatesView, model);
        }
    }
}
