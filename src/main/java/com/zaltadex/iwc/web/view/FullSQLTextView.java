/*
 * Builds an HTML table of full SQL texts for one database or a group of databases and writes it as
 * UTF-8 plain text. When tabView is "0", the body starts with a SUCCESS or ERROR status and a
 * "!99" separator; a report id, if present, is appended after another "!99". Each row links the
 * SQL name to its details. For a comma-separated databaseId the link is a JavaScript call;
 * otherwise it is a URL whose time range comes from the request, or defaults to the last hour, and
 * is then adjusted by HybridDataUtils.
 */
package com.zaltadex.iwc.web.view;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.io.PrintWriter;
import java.time.ZonedDateTime;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.springframework.web.servlet.View;

/**
 * The FullSQLTextView is the class which formats the SQL statement(s) of the model into HTML.
 * The resulting HTML is written directly to the response body.
 */
public class FullSQLTextView implements View {

    @Override
    public String getContentType() {
        return "text/plain"; //$NON-NLS-1$
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        response.setContentType(getContentType());
        response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        PrintWriter out = response.getWriter();

        String err = (String) model.get("err"); //$NON-NLS-1$
        String tabView = (String) model.get("tabView"); //$NON-NLS-1$

        if (err != null && !err.isEmpty()) {
            StringBuilder result = new StringBuilder(256);
            // Only tabView "0" gets the ERROR!99 status prefix, and other tabs receive the HTML
            // fragment alone.
            if ("0".equals(tabView)) {
                result.append("ERROR").append("!99"); //$NON-NLS-1$ //$NON-NLS-2$ 
            }
            result.append("<div class=\"blutitle\"><h3>Error Retrieving Full SQL Text</h3></div>") //$NON-NLS-1$ 
                  .append("<table width=\"880\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"tableRotate tableMain\">") //$NON-NLS-1$
                  .append("<tr>").append("<td>").append(err).append("</td>").append("</table>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            out.print(result.toString());
            return;
        }

        SQLText[] sqlTexts = (SQLText[]) model.get("sqlTexts"); //$NON-NLS-1$
        String[] sqlNames = (String[]) model.get("sqlNames"); //$NON-NLS-1$
        String dbList = (String) model.get("databaseId"); //$NON-NLS-1$
        int renameSqlFlag = 0;
        // cantRenameSQL is read from the request, not from the model, and any non-blank value
        // switches group links to showSQLProps2.
        String cantRenameSQL = request.getParameter("cantRenameSQL"); //$NON-NLS-1$
        String reportId = (String) model.get("reportId"); //$NON-NLS-1$
        if (StringUtils.hasText(cantRenameSQL)) {
            renameSqlFlag = 1;
        }

        // An empty sqlTexts array writes nothing, so the client gets an empty body rather than an
        // empty table.
        if (sqlTexts.length > 0) {

            StringBuffer html = new StringBuffer(256);
            if ("0".equals(tabView)) {
                html.append("SUCCESS").append("!99"); //$NON-NLS-1$ //$NON-NLS-2$
                html.append("<div class=\"blutitle\"><h3>Full SQL Text</h3></div>"); //$NON-NLS-1$
            }

            html.append("<table width=\"880\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"") //$NON-NLS-1$
                .append(" class=\"tableRotate tableMain styledTable styledTableDefault wrappedTable\">") //$NON-NLS-1$
                .append("<tr>") //$NON-NLS-1$
                .append("<th width=\"15%\" bgcolor=\"#D9DCDE\"><span>SQL Hash Name</span></th>") //$NON-NLS-1$
                .append("<th width=\"85%\" bgcolor=\"#D9DCDE\"><span>SQL Text</span></th>") //$NON-NLS-1$
                .append("</tr>"); //$NON-NLS-1$

            // sqlNames is indexed in step with sqlTexts, so both arrays must have the same length
            // and order.
            for (int i = 0; i < sqlTexts.length; i++) {
                SQLText sqlText = sqlTexts[i];
                html.append("<tr>") //$NON-NLS-1$
                    .append("<td width=\"15%\" bgcolor=\"#D2D6D9\" valign=\"top\">"); //$NON-NLS-1$

                // if this is a group (list of databases), use a JS URL rather than a direct link.
                if (dbList.contains(",")) { //$NON-NLS-1$
                    // Flag 0 calls showSQLProps(dbList, hash), and flag 1 calls showSQLProps2 with
                    // a third argument of false.
                    if (renameSqlFlag == 0) {
                        html.append("<a href=\"")
                            .append("javascript:showSQLProps('").append(dbList) //$NON-NLS-1$
                            .append("','").append(sqlText.getHash()).append("')\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    } else {
                        html.append("<a href=\"")
                            .append("javascript:showSQLProps2('").append(dbList) //$NON-NLS-1$
                            .append("','").append(sqlText.getHash()).append("',false)\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                } else {
                    ZonedDateTime endTime, startTime;
                    // startTime and endTime must both be present, parsed as ISO offset date-times;
                    // if only one is given, both are replaced by the default window.
                    if (!StringUtils.isEmpty(request.getParameter("startTime")) && !StringUtils.isEmpty(request.getParameter("endTime"))) {
                        startTime = DateTimeUtils.zdtFromIsoOffsetString(request.getParameter("startTime"));
                        endTime = DateTimeUtils.zdtFromIsoOffsetString(request.getParameter("endTime"));
                    } else {
                        // the current time rounded to 10 minutes
                        endTime = DateTimeUtils.roundTime(ZonedDateTime.now(), 600000L, true);
                        // The default window is one hour ending at the rounded time; for example,
                        // if endTime rounds to 14:40, the window is 13:40 to 14:40.
                        startTime = endTime.minusHours(1);
                    }

                    // The interval is adjusted using the dimension data granularity limits and a
                    // one-hour slice, so the times in the link can differ from the requested ones.
                    ZonedInterval interval = HybridDataUtils.getAdjustedInterval(startTime, endTime, DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT.getLimits(), TimeSliceInterval.ONE_HOUR);
                    // Both times are converted back to ISO offset strings and query-encoded, so a
                    // '+' in the offset is not read as a space.
                    html.append("<a href=\"")
                            .append("ng/qpa?db_id=").append(dbList)
                            .append("&sqlHash=").append(sqlText.getHash())
                            .append("&startTime=").append(HttpUtils.queryEncode(DateTimeUtils.zdtToIsoOffsetString(interval.getStartTime())))
                            .append("&endTime=").append(HttpUtils.queryEncode(DateTimeUtils.zdtToIsoOffsetString(interval.getEndTime())))
                            .append("\">");
                }
                html.append(sqlNames[i]);
                html.append("</a></td>"); //$NON-NLS-1$
                html.append("<td width=\"85%\" bgcolor=\"#D2D6D9\">"); //$NON-NLS-1$
                // The text cell takes the markup from getHTMLTableFormat and appends it unchanged.
                html.append(sqlText.getHTMLTableFormat());
                html.append("</td>"); //$NON-NLS-1$
                html.append("</tr>"); //$NON-NLS-1$
            }

            html.append("</table>"); //$NON-NLS-1$

            // The report id comes last, after "!99", so the client can split it off the HTML.
            if (StringUtils.hasText(reportId)) {
                html.append("!99").append(reportId); //$NON-NLS-1$
            }

            out.print(html.toString());
            // The flush sends the whole buffered body once the table and optional report id are
            // written.
            out.flush();
        }
    }
}
