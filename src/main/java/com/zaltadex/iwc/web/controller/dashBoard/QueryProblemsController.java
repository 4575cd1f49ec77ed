/*
 * Answers a dashboard request for the analysis problems found on one monitored database in a time
 * range, and writes them back as an HTML fragment sent with a text/plain content type.
 * handleRequest checks the user, the repository and the database id, then parses the start and end
 * times and asks the analysis service for summaries. It puts either the summaries or an "err"
 * message into the model map, and every path with a logged-in user ends in the one shared
 * AnalysisSummaryView. That view prints the error in a centered heading, or prints learn-more
 * controls and a table of per-day summaries with severity icons and goToQpa links. The analysis
 * service must be set through its setter before any request that carries a database id.
 */
package com.zaltadex.iwc.web.controller.dashBoard;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.DatabaseAnalysisSummary;
import com.zaltadex.iwc.analysis.problem.ProblemSummary;
import com.zaltadex.iwc.analysis.service.DataAnalysisService;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * Relies on the inherited getRepository, getMessage, getModelMap, getIgniteUserDetails and logger
 * members, none of which are declared here.
 */
public class QueryProblemsController extends AbstractRepoController {

    /**
     * Sentinel passed to the analysis service for any time bound that cannot be parsed as a long.
     */
    private static final int INVALID_PUBLISHED_TIME = -1;
    /**
     * One view instance serves every request; it keeps no per-request fields and reads everything
     * from the model map handed to render.
     */
    private final AnalysisSummaryView analysisSummaryView = new AnalysisSummaryView();
    /**
     * Set by the setter below; it is dereferenced only on the path where a database id was found.
     */
    private DataAnalysisService analysisService;

    public void setAnalysisService(DataAnalysisService analysisService) {
        this.analysisService = analysisService;
    }

    @Override
    public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // A null result is handled as a missing id and leads to the "no database id" message.
        Integer databaseId = getDatabaseId(request, "db_id");
        String startTime = request.getParameter("startTime");
        String endTime = request.getParameter("endTime");
        // True unless the pm parameter equals "V" ignoring case; an absent parameter gives null,
        // equalsIgnoreCase(null) is false, so the flag is true.
        boolean pmFlag = !"V".equalsIgnoreCase(request.getParameter("pm"));
        logger.debug("Database Id [{}] startTime [{}] endTime [{}]", new Object[] {databaseId, startTime, endTime});

        final IgniteUserDetails igniteUserDetails = getIgniteUserDetails();

        // Every outcome below writes into this same map, which is then handed to the shared view.
        Map modelMap = getModelMap(request, response);
        if (igniteUserDetails != null) {
            modelMap.put("user", igniteUserDetails.getUsername());
            try {
                Repository repository = getRepository();
                if (repository != null) {
                    modelMap.put("repo", repository);
                     // Without an id the code falls through to the final return, so the view
                     // renders the error text instead of a table.
                     if (databaseId != null) {
                        MonitoredDatabase monitoredDatabase = repository.getDatabaseById(databaseId);
                        modelMap.put("database", monitoredDatabase);
                        // Both bounds start at the sentinel so that a failed parse leaves a
                        // defined value.
                        long endTimeMillis = INVALID_PUBLISHED_TIME;
                        long startTimeMillis = INVALID_PUBLISHED_TIME;
                        try {
                            // End is parsed before start, so endTime "5000" with startTime missing
                            // leaves end at 5000 and start at -1, because parseLong(null) throws
                            // NumberFormatException.
                            endTimeMillis = Long.parseLong(endTime);
                            startTimeMillis = Long.parseLong(startTime);
                        } catch (Exception ignore) {
                        }

                        // render casts this entry to DatabaseAnalysisSummary[], so the service
                        // result must be that array type.
                        modelMap.put("analysisSummaries", analysisService.getDatabaseAnalysisSummaries(monitoredDatabase,
                                startTimeMillis, endTimeMillis, true, pmFlag));
                        // Returns early with no "err" key, so render takes the table branch.
                        return new ModelAndView(analysisSummaryView, modelMap);
                    } else {
                        modelMap.put("err", "Illegal argument, there is no database id.");
                    }
                } else {
                    String errMsg = getMessage("err.repo.null");
                    logger.error(errMsg);
                    modelMap.put("err", errMsg);
                }
            } catch (RepositoryAccessException e) {
                String errMsg = e.getMessage();
                logger.error(errMsg);
                // Escaped because render prints the err value straight into HTML.
                modelMap.put("err", HtmlUtils.htmlEscape(errMsg));
                if (e instanceof InvalidRepositoryCredentialsException) {
                    // For wrong credentials the escaped text is replaced by a localized help
                    // message, which render prints as it stands.
                    modelMap.put("err", getMessage("error.wrong.credentials.help"));
                }
            } catch (IgniteSecurityException e) {
                // A fixed message is shown and the exception detail is not passed to the page.
                String msg = "You do not have permission to view dashboard.";
                logger.error(msg);
                modelMap.put("err", msg);
            } catch (Exception e) {
                // Any other failure, including runtime exceptions thrown inside the try, ends up
                // here with its toString in the message.
                String errMsg = "Dashboard error: " + e.toString();
                String cause = "";
                String causeHtml = "";
                // Two versions of the cause line are built: plain text for the log and an
                // HTML-escaped one for the page.
                if (e.getCause() != null) {
                    cause = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                    causeHtml = getMessage("err.caused.by", new String[]{HtmlUtils.htmlEscape(e.getCause().toString())});
                }
                // The exception is passed as the last argument after the two placeholder values.
                logger.error("{} {}", new Object[] {errMsg, cause, e});
                // Only the escaped pieces reach the page; with no cause, causeHtml is empty and
                // the value ends in a single space.
                modelMap.put("err", HtmlUtils.htmlEscape(errMsg.trim()) + " " + causeHtml.trim());
            }
            // Reached after every error branch with a user present; the model then carries an
            // "err" entry.
            return new ModelAndView(analysisSummaryView, modelMap);
        } else {
            // Without user details no model is filled and the inherited no-user view is returned.
            return getNoUserModelAndView();
        }
    }

    /**
     * An inner, non-static class, so render can call the enclosing controller's getMessage and
     * getQpaLink.
     */
    final private class AnalysisSummaryView implements View {

        /**
         * Not part of the View contract used here; render sets the content type on the response
         * itself.
         */
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> modelMap, HttpServletRequest request, HttpServletResponse response)
                throws Exception {

            // The HTML fragment is sent as text/plain in UTF-8, set before the writer is obtained
            // so the encoding applies to it.
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            // Null on every error path, since only the success path stores summaries.
            DatabaseAnalysisSummary[] applicableDatabaseAnalysisSummaries = (DatabaseAnalysisSummary[]) modelMap.get("analysisSummaries");
            MonitoredDatabase monitoredDatabase = (MonitoredDatabase) modelMap.get("database");
            String errMsg = (String) modelMap.get("err");
            // An error needs at least one non-whitespace character to be shown; then no table or
            // learn-more markup is written.
            if (StringUtils.hasText(errMsg)) {
                out.print("<br><br><br><br><br><center><h3>" + errMsg + "</h3></center>");
            } else {
                StringBuilder buff = new StringBuilder(2048);

                // learn more begin
                buff.append("<div id=\"learnMoreDropdownButton_03\" class=\"learn-more dropdownMenu showHideDropdown\" style=\"text-align:right\">\n")
                  .append("<button class=\"btn btn-flat btn-small xui-tertiary showHideController learn-more\">")
                  .append(getMessage("learn.more.caption"))
                  .append(" <span class=\"caret-down\"></span></button>\n")
                  .append("<div class=\"sublinks-wrapper showHideBody block_hidden\">\n")
                  .append("<span class=\"labl\">").append(getMessage("learn.more.caption.dropdown.local")).append("</span>\n")
                  .append("<ul class=\"learn-more-sublinks\">\n")
                  .append("<li><a href=\"#\" class=\"linkBtn\" data-url=\"learnMore_popupMessages.jsp?areaID=advisors&btnID=03\">")
                  .append(getMessage("learn.more.dropdown.btn.advisors"))
                  .append("</a></li>\n")
                  .append("</ul>\n")
                  .append("<span class=\"labl\">").append(getMessage("learn.more.caption.dropdown.global")).append("</span>\n")
                  .append("<ul class=\"learn-more-sublinks\">\n")
                  .append("<li><a href=\"#\" class=\"linkBtn\" data-url=\"learnMore_responseTimeAnalysis.jsp?btnID=03\">")
                  .append(getMessage("learn.more.dropdown.btn.intro"))
                  .append("</a></li>\n")
                  .append("</ul>\n")
                  .append("</div>\n")
                  .append("</div>");

                // The model must hold a Boolean under this key, because the cast unboxes it;
                // handleRequest itself never puts this key.
                if ((boolean) modelMap.get("cookieBasedPopupsAllowed")) {
                    // local learn-more popup message for the advisors area
                    buff.append("<div class=\"learn-more-messaage-wrapper\">\n")
                      .append("<div id=\"").append(getMessage("learn.more.advisors.areaId")).append("\" data-closeBtnId=\"03\" class=\"xui-message xui-message-info xui-message-allow-dismiss learn-more-message-block\">\n")
                      .append("<i class=\"xui-icon xui-icon-learn-more\"></i>\n")
                      .append("<button type=\"button\" class=\"xui-message-dismiss-button xui-button\" onclick=\"javascript:learnMoreClose('")
                      .append(getMessage("learn.more.advisors.areaId"))
                      .append("');\">\n")
                      .append("<i class=\"xui-icon xui-icon-name-close\"></i>\n")
                      .append("</button>\n")
                      .append("<div class=\"xui-message-content xui-message-transclude\">\n")
                      .append(getMessage("learn.more.description.advisors"))
                      .append("<div class=\"buttons sublinks-wrapper\">\n")
                      .append("<button class=\"btn btn-flat btn-small xui-tertiary\" onclick=\"")
                      .append("javascript:learnMoreLoadContent('learnMore_popupMessages.jsp?areaID=advisors&btnID=02',false)\">")
                      .append(getMessage("learn.more.caption.calculations"))
                      .append("</button>\n")
                      .append("<button class=\"btn btn-flat btn-small xui-tertiary\" onclick=\"")
                      .append("javascript:learnMoreLoadContent('learnMore_popupMessages.jsp?areaID=advisors&btnID=02',false,'bullet02')\">")
                      .append(getMessage("learn.more.caption.possibilities"))
                      .append("</button>\n")
                      .append("<button class=\"btn btn-flat btn-small xui-tertiary\" onclick=\"")
                      .append("javascript:learnMoreLoadContent('learnMore_popupMessages.jsp?areaID=advisors&btnID=02',false,'bullet03')\">")
                      .append(getMessage("learn.more.caption.investigation"))
                      .append("</button>\n")
                      .append("</div>\n")
                    .append("</div>\n")
                  .append("</div>\n")
                  .append("</div>");
                }
                // learn more end

                buff.append("<div class='performanceDiv'><table width='100%' border='0' cellpadding='0' cellspacing='0'")
                        .append(" class='styledTable styledTableLight styledTableDefault'>");

                // A null or empty array falls to the info row saying analysis will come later.
                if (applicableDatabaseAnalysisSummaries != null && applicableDatabaseAnalysisSummaries.length > 0) {
                    // add an info message if it's only show shallow analysis,  if the database has monitored less than 14 days
                    if (monitoredDatabase.getMonitoredDays().length < 14) {
                        buff.append("<tr><th colspan='3'><div class='alert-box alert-box-info' style='margin-top:10px;'>")
                                .append("Deeper analysis will be done as monitoring data is accumulated.</div></th>" +
                                        "</tr>");
                    }
                    // Each summary opens with a header row whose link passes its raw start time in
                    // milliseconds to goToAnalysisSummariesForDay.
                    for (DatabaseAnalysisSummary summary : applicableDatabaseAnalysisSummaries) {
                        buff.append("<tr><th colspan='3'>")
                                .append("<a href='javascript:goToAnalysisSummariesForDay(")
                                .append(summary.getStartTime())
                                .append(");' style='color: #FFFFFF;' onmouseout='return nd();'")
                        .append("  onmouseover=\"return showDBToolTip('Click to see all problems found throughout the day')\">")
                                .append(summary.getFormattedAnalysisDay())
                                .append("</a>")
                                .append(summary.getFormattedAnalysisEndTimePhrase())
                                .append("</th></tr>");
                       // Only a positive count reads the problem array; otherwise a single cell
                       // shows the formatted analysis time.
                       if (summary.getProblemCount() > 0) {
                            ProblemSummary[] problemSummaries = summary.getProblemSummaries();
                            for (int i = 0; i < problemSummaries.length; i++) {
                                ProblemSummary problemSummary = problemSummaries[i];
                                String tooltip;
                                // Stripes restart per summary: index 0 is even, 1 is odd, 2 is
                                // even again.
                                String evenOdd = i % 2 == 0 ? "even" : "odd";
                                buff.append("<tr class='").append(evenOdd).append("'>")
                                        .append("<td width='20px'>")
                                        .append("<a ").append(getQpaLink(summary, problemSummary));
                                // Anything not CRITICAL or WARNING, including a null level, gets
                                // the info icon; each branch also sets the tooltip that the "read
                                // more" link reuses below.
                                if (problemSummary.getAlarmLevel() == AlarmLevel.CRITICAL) {
                                    // Only the latest analysis gets the short wording; older ones
                                    // say the level was detected earlier, and for critical and
                                    // warning that it will not affect the overall alarm level.
                                    if (summary.isLatestAnalysis()) {
                                        tooltip = "Critical (click for details)";
                                    } else {
                                        tooltip = "Previously detected as Critical (will not affect overall alarm level). Click for details.";
                                    }
                                    buff.append("<i class='svgIcon size_normal severity_critical' onmouseout='return nd();'")
                                            .append("  onmouseover=\"return showDBToolTip('").append(tooltip).append("')\"></i>");
                                  } else if (problemSummary.getAlarmLevel() == AlarmLevel.WARNING) {
                                    if (summary.isLatestAnalysis()) {
                                        tooltip = "Warning (click for details)";
                                    } else {
                                        tooltip = "Previously detected as Warning (will not affect overall alarm level). Click for details.";
                                   }
                                    buff.append("<i class='svgIcon size_normal severity_warning' onmouseout='return nd();'")
                                            .append("  onmouseover=\"return showDBToolTip('").append(tooltip).append("')\"></i>");
                                } else {
                                    if (summary.isLatestAnalysis()) {
                                        tooltip = "Info (click for details)";
                                    } else {
                                        tooltip = "Previously detected as Info. Click for details.";
                                    }
                                    buff.append("<i class='svgIcon size_normal severity_info' onmouseout='return nd();'")
                                            .append("  onmouseover=\"return showDBToolTip('").append(tooltip).append("')\"></i>");
                                }
                                // The item text is escaped with jsAttr because it sits in a
                                // JavaScript string inside an attribute, while the display summary
                                // is appended as it stands.
                                buff.append("</a></td>")
                                        .append("<td><span onmouseout='return nd();' ")
                                        .append("onmouseover=\"return showToolTipAdvanced('")
                                        .append(monitoredDatabase.getId())
                                        .append("',5,'Click on \\'more...\\' for details','")
                                        .append(jsAttr(String.valueOf(problemSummary.getItem())))
                                        .append("')\">")
                                        .append(problemSummary.getDisplaySummary())
                                        .append("</span>&nbsp;")
                                        .append("<a ").append(getQpaLink(summary, problemSummary))
                                        .append(" onmouseout='return nd();'").append("  onmouseover=\"return showDBToolTip('")
                                        .append(tooltip).append("')\">read more...</a>")
                                        .append("</td></tr>");
                            }
                        } else {
                            // This branch writes a single cell with the formatted analysis time.
                            buff.append("<td colspan='3'>No problems found on ")
                                    .append(summary.getFormattedAnalysisTime())
                                    .append(".</td>");
                        }
                    }
                } else {
                    // no analysis results yet
                    buff.append("<tr><td><div class='alert-box alert-box-info' style='margin-top:10px;'>")
                            .append("Query analysis will be done when sufficient monitored data has accumulated.</div></td></tr>");
                }
                // The table is closed after all summaries, and the whole buffer is written in one
                // print.
                buff.append("</table></div>");
                out.print(buff);
            }
            // Runs on both the error and the table branch so the written output reaches the
            // client.
            out.flush();
        }
    }

    /**
     * Builds a complete href attribute, such as href="javascript:goToQpa('item','start','end');",
     * used by both the icon link and the "read more" link of a problem row.
     */
    private String getQpaLink(final DatabaseAnalysisSummary summary, final ProblemSummary problemSummary) {
        return "href=\"javascript:" +
                "goToQpa('"
                + jsAttr(String.valueOf(problemSummary.getItem())) + "','"
                + DateTimeUtils.millisToIsoOffsetString(summary.getStartTime())
                + "','" + DateTimeUtils.millisToIsoOffsetString(summary.getEndTime()) + "');\"";
    }

    /**
     * JavaScript-escapes first and HTML-escapes second, since the browser HTML-decodes the
     * attribute before running the script; O'Brien becomes O\'Brien, then O\&#39;Brien, which the
     * browser decodes back to O\'Brien inside the string.
     */
    private static String jsAttr(final String value) {
        return HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(value));
    }
}
