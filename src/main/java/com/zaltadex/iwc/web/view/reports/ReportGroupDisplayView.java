/*
 * Writes one chart of a report group as a plain-text reply whose fields are split by "|99". A
 * limited-licence flag overrides everything with "errLimitedLic", and error keys produce "err"
 * replies. Otherwise the reply is the chart id, an HTML img tag loading the chart by id and bound
 * to its image map, the image map itself, and optionally show/hide links for full SQL text. Model
 * values placed into HTML attributes or JavaScript arguments are escaped first, and the writer is
 * flushed after whichever branch ran.
 */
package com.zaltadex.iwc.web.view.reports;

import com.zaltadex.iwc.charts.ChartResult;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class ReportGroupDisplayView implements View {
    
    /**
     * Separator for the error and chart replies; the titled-error branch writes the same literal
     * directly.
     */
    private String separator = "|99";
    

    @Override
    public String getContentType()
    {
        return "text/plain";
    }
    
    @Override
    public void render(Map<String, ?> map, HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
    	resp.setContentType("text/plain");
    	resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
       
        String err = (String) map.get("err");
        String id = (String) map.get("id");
        String exception = (String) map.get("exception");
        String setImageWidth = (String) map.get("setImageWidth");

        
        String isFreeware = (String) map.get("isFreeware");
        
        // Any text in "isFreeware" wins over every other key, including errors.
        if (StringUtils.hasText(isFreeware)) {
            out.print("errLimitedLic");
        } else if (StringUtils.hasText(err) && err.equals("error")) {
        	String error_desc = (String) map.get("error_desc");
        	String error_desc2 = (String) map.get("error_desc2");
            out.print("err" + 
                  "|99" + 
                  (String) map.get("error_title") + 
                  "|99" + 
                  error_desc + 
                  "|99" + 
                  error_desc2);
        } else if (StringUtils.hasText(err)) {
            // A chart failure keeps the chart id as the second field and puts the chart
            // description, if any, before the error text, e.g.
            // "err|99<id>|99<description><br/><br/><err>". Exception text is sent without a
            // description.
            out.print("err" + separator + id + separator);
            StringBuffer buff = new StringBuffer();
            ChartResult chartResult = (ChartResult) map.get("chartResult");
            if (chartResult != null && chartResult.getChartDescription() != null) {
            	buff.append(chartResult.getChartDescription()).append("<br/><br/>");
            }
            buff.append(err);
            out.print(buff.toString());
            
        } else if (StringUtils.hasText(exception)) {
            out.print("err" + separator + id + separator + exception);
        } else {
            
            //Get the chart result holding the image map
            ChartResult chartResult = (ChartResult) map.get("chartResult");
            
            //Add id of chart being returned here
            out.print(id + separator);
            //Write HTML tag for image map
            if (StringUtils.hasText(setImageWidth)) {
                // When "setImageWidth" has text, the img tag also calls setWidths on load with the
                // chart's image width. Both variants name the image map that is printed right
                // after the tag.
                int imageWidth = chartResult.getImageWidth(); 
                StringBuffer strBuf = new StringBuffer();
                strBuf.append("<img class=\"chartImage\"  title=\"\" style=\"color:black;\" usemap=\"#")
                      .append(chartResult.getImageMapName())
                      .append("\"  alt=\"Unable to load image.  Try refreshing this page.  This may be a ")
                      .append("network problem or the server running DPA is overloaded.  If the image still ")
                      .append("does not display, check the DPA logs.\" src=\"chart.iwc?chart_id=")
                      .append(chartResult.getId())
                      .append("\" onLoad=\"setWidths('")
                      .append(imageWidth)
                      .append("');\"/>");
                
                out.print(strBuf.toString());
            } else {
            	//Write HTML tag for image map
                StringBuffer strBuf = new StringBuffer();
                strBuf.append("<img class=\"chartImage\" title=\"\" style=\"color:black;\" usemap=\"#")
                      .append(chartResult.getImageMapName())
                      .append("\"  alt=\"Unable to load image.  Try refreshing this page.  This may be a ")
                      .append("network problem or the server running DPA is overloaded.  If the image still does not ")
                      .append("display, check the DPA logs.\" src=\"chart.iwc?chart_id=")
                      .append(chartResult.getId())
                      .append("\"/>");
                
                out.print(strBuf.toString());
            }
           
            //Add formatted image map HTML code
            out.print(chartResult.getImageMap());
            
            //display "show full text SQL" if enabled for this report
            String groupedReportId = (String)map.get("groupedReportId");
            // A grouped report id, when present, is appended to the model keys read here and to
            // the element ids, so each grouped report gets its own set of SQL links on one page.
            // Without it, the bare ids are used and the JavaScript calls take no arguments.
            String postFix = StringUtils.hasText(groupedReportId) ? groupedReportId : "";
            if ("true".equals(map.get("showFullSQLLink"+postFix))) {
            	// javascript call
            	String jsSuffix = "";
            	if (!postFix.isEmpty()) {
            		// Each argument becomes a quoted string made by jsArg, e.g.
            		// showFullSQLText('<group>','<db>','<start>','<end>'). The start and end times
            		// may be any object and are turned into text.
            		jsSuffix = "'" + jsArg(groupedReportId) + "'," +
            				"'" + jsArg((String)map.get("reportDatabaseId")) +"'," +
            				"'" + jsArg(map.get("reportStartTime")) + "'," +
            				"'" + jsArg(map.get("reportEndTime")) + "'"; 
            	}
            	// The postfix is HTML-escaped because it goes inside double-quoted id attributes.
            	String htmlPostFix = HtmlUtils.htmlEscape(postFix);
            	out.print("<table width=\""+ HtmlUtils.htmlEscape((String)map.get("plotAreaWidth")) + "\">");
            	out.print("<tr>");
            	out.print("<td align=\"right\">");
            	out.print("<input type=\"hidden\" id=\"fullSQLHashes"+htmlPostFix+"\" value=\""+HtmlUtils.htmlEscape((String)map.get("sqlHashes"+postFix))+"\"/>");
            	out.println("<div id=\"showSQL"+htmlPostFix+"\">" +
                        "<a href=\"javascript:showFullSQLText(" + jsSuffix + ")\" " +
                                "id=\"fullSqlText_show\" " +
                                "style=\"color:#0000B4\">" +
                                "Show Full SQL Text" + 
                        "</a>" +
                        "</div>");
            	out.println("<div id=\"hideSQL"+htmlPostFix+"\" style=\"display:none;\">" +
                        "<a href=\"javascript:hideFullSQLText(" + jsSuffix + ")\" " +
                                "id=\"fullSqlText_hide\" " +
                                "style=\"color:#0000B4\">" +
                                "Hide Full SQL Text" + 
                        "</a>" +
				        "</div>");
	            	out.print("</td>");
	            	out.print("</tr>");
            	out.print("</table>");
            	out.print("<div id=\"fullSQLText"+htmlPostFix+"\" style=\"display: none;\"></div>");
            }
            
            out.print("<br>");
            out.print("<br>");
        }
        
        out.flush();
    }

    /**
     * Makes a value usable as a JavaScript string literal inside a javascript: link in an HTML
     * attribute. It applies JavaScript escaping, then turns "%" into "%25" because browsers
     * percent-decode such URLs, then applies HTML escaping for the attribute. A null value becomes
     * the text "null".
     */
    private static String jsArg(Object value)
    {
        return HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(String.valueOf(value)).replace("%", "%25"));
    }
}
