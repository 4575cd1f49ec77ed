/*
 * Spring MVC view that writes the data for the SQL properties dialog as one plain-text line whose
 * fields are separated by "|99". render checks the model in a fixed order: first a titled error
 * (error_desc), then a plain error (err), then the sqlProps object, and the first one that applies
 * decides the output. Both error replies begin with "err". The success reply gives, in this order,
 * the rename flag, the excluded-SQL flag, the database count, the enabled flag, the hash, the
 * name, the description, the formatted SQL text, the SQL id and the database id. The client must
 * read these fields by position.
 */
package com.zaltadex.iwc.web.view;

import com.zaltadex.iwc.sqlstatement.SQLProperties;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

public class SqlPropsDialogView implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlPropsDialogView.class);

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
        // A non-empty error_desc takes precedence over err. The reply then has four fields: "err",
        // error_title, error_desc and error_desc2, and a null title or second text is printed as
        // "null".
        if (title != null && !title.isEmpty()) {
            String text = (String) model.get("error_desc2");
            out.print("err|99" + (String) model.get("error_title") + "|99" + title + "|99" + text);
        } else if (err != null && !err.isEmpty()) {
            String msg = "err|99" + err;
            LOGGER.error("Unable to show the sql properties dialog: {}", msg);
            out.print(msg);
        } else {
            SQLProperties sqlProperties = (SQLProperties) model.get("sqlProps");
            if (sqlProperties != null) {
            	boolean canBeRenamed = sqlProperties.getCanBeRenamed();
            	// When the canRename entry is present it overrides the flag stored on the
            	// properties object, and any value other than the string "true" forces false.
            	if (model.get("canRename") != null) {
            		if (model.get("canRename").equals("true")) {
            			canBeRenamed = true;
            		} else {
                		canBeRenamed = false;
                	}
            	}
            	boolean enabled = true;
            	if (model.get("enabled") != null) {
            		// The enabled and canManageExcludedSQLs entries are cast straight to Boolean,
            		// so they must hold Boolean values and not strings.
            		enabled = (Boolean)model.get("enabled");
            	}
            	boolean hasExcludedSQLs = false;
            	if (model.get("canManageExcludedSQLs") != null) {
            	    hasExcludedSQLs = (Boolean)model.get("canManageExcludedSQLs");
            	}
            	// dbCount stays null when the model has no instanceGroupDBCount, and it then
            	// appears as "null" in the output.
            	Integer dbCount = null;
            	if(model.get("instanceGroupDBCount") != null) {
            	    dbCount = (Integer)model.get("instanceGroupDBCount");
            	}
            	String sqlId = (String) model.get("sqlId");
                // A null name, description, SQL text or sqlId becomes an empty field, which keeps
                // every field in its position. For example, a missing name puts "|99|99" between
                // the hash and the description.
                out.print(canBeRenamed + "|99" + hasExcludedSQLs + 
                		"|99" + dbCount + "|99" + enabled + "|99" +
                		sqlProperties.getHash() + "|99" + (sqlProperties.getName() != null ? sqlProperties.getName() : "") + 
                		"|99" + (sqlProperties.getDescription() != null ? sqlProperties.getDescription() : "") + "|99" + 
                		(sqlProperties.getSQLText() != null ? sqlProperties.getSQLText().getFormattedText() : "") + "|99" +
                		(sqlId != null ? sqlId : "") + "|99" +
                		sqlProperties.getDatabaseId() );
            } else {
            	String msg = "err|99" + "SQL properties were null.";
            	LOGGER.error("Unable to show the sql properties dialog: {}", msg);
            	out.print(msg);
            }
        }
    }
}
