/*
 * Spring MVC view that returns the SQL text for a tooltip as one plain-text line of
 * "|99"-separated fields. A titled error (error_desc) is checked first, then a plain err, and only
 * after those must sqlHash be present. The success reply starts with "html", db_id, the hash and a
 * truncation flag of "1" or "0". Next comes either the SQL text or a fixed "not available"
 * message, and last comes an optional bind name.
 */
package com.zaltadex.iwc.web.view;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

public class SqlTextView implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlTextView.class);

    @Override
    public String getContentType() {
        return "text/plain";
    }
    
    /**
     * Renders the model as plain text to the response.
     * 
     * @param model
     *            a map containing the data elements to include in the page
     * @param request
     *            the current HttpServletRequest object
     * @param response
     *            the current HttpServletResponse
     */
    @Override
    public void render(Map<String, ?> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        
        // Check for error.
        String title = (String) model.get("error_desc");
        String err = (String) model.get("err");
        if (title != null && !title.isEmpty()) {
            String text = (String) model.get("error_desc2");
            out.print("err|99" + (String) model.get("error_title") + "|99" + title + "|99" + text);
        } else if (err != null && !err.isEmpty()) {
            String msg = "err|99" + err;
            LOGGER.error("Unable to get sql text for the tooltip: {}", msg);
            out.print(msg);
        } else {
            String sqlHash = (String) model.get("sqlHash");
            if (sqlHash != null) {
                String db_id = (String) model.get("db_id");
                SQLText sqlText = (SQLText) model.get("sqlText");
                // When sqlText is absent, isTruncated is false, so the flag field prints "0".
                boolean isTruncated = (sqlText!=null && sqlText.isTruncated());
                String bindName = (String) model.get("text");
                
                // For example, db_id "D1", hash "H" and truncated text give "html|99D1|99H|991"
                // before the text field is added.
                String dataStr = "html" + "|99" + db_id + "|99" +
                                    sqlHash + "|99" + (isTruncated?"1":"0");
                if(sqlText!=null && sqlText.hasText()) {
                    // Only the exact value "formattedText" selects the formatted text. Any other
                    // or missing sqlFormat uses the HTML tooltip format.
                    if("formattedText".equals((String)model.get("sqlFormat"))) {
                        dataStr += "|99" + sqlText.getFormattedText();
                    } else {
                        dataStr += "|99" + sqlText.getHTMLTooltipFormat();
                    }
                    // The bind name is appended only when there is SQL text, so the reply has 6
                    // fields with a bind name and 5 without.
                    if(StringUtils.hasText(bindName)) {
                        dataStr += "|99" + bindName;
                    }
                } else {
                    dataStr += "|99" + "SQL statement not available";
                }
                out.print(dataStr);
            }
            else {
            	// A missing hash is treated as an error even when sqlText is present in the model.
            	String msg = "err|99" + "SQL Hash was null.";
            	LOGGER.error("Unable to sql text for the tooltip: {}", msg);
            	out.print(msg);
            }
        }
    }
}
