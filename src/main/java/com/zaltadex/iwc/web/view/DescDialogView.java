package com.zaltadex.iwc.web.view;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.web.servlet.View;

/**
 * The view for the description dialogs.  This view writes the SQL text and solution to
 * the returned HTML, or the error given by the error_desc or err keys of the model.
 */
public class DescDialogView extends ApplicationObjectSupport implements View {

	private static final Logger LOGGER = LoggerFactory.getLogger(DescDialogView.class);

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public void render(Map<String,?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType(getContentType());
        response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        PrintWriter out = response.getWriter();

        String errorDesc = (String)model.get("error_desc"); //$NON-NLS-1$
        String err = (String)model.get("err"); //$NON-NLS-1$

        // error_desc takes precedence over err. Only when both lack text is the dialog HTML
        // written.
        if (errorDesc != null && !errorDesc.isEmpty()) {
            String errorTitle = (String)model.get("error_title"); //$NON-NLS-1$
            String errorDesc2 = (String)model.get("error_desc2"); //$NON-NLS-1$
            out.print("err|99" + errorTitle + "|99" + errorDesc + "|99" + errorDesc2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } else if (err != null && !err.isEmpty()) {
            String errorDescription = "err|99" + err; //$NON-NLS-1$
            LOGGER.error("Unable to show the description dialog: {}", errorDescription); //$NON-NLS-1$
            out.print(errorDescription);
        }else{
        	// The SQL section comes before the solution, and the whole body is prefixed with
        	// "html|99".
        	StringBuffer html = new StringBuffer(4096);
        	html.append(getSqlHTML(model));
        	html.append(getSolutionHTML(model));
        	out.print("html|99" + html.toString());
        }
	}

	/**
	 * Returns an empty string when sqlText is null or empty, so only the solution section appears.
	 */
	private String getSqlHTML(Map model) {
		StringBuffer html = new StringBuffer(512);
        String sqlText = (String)model.get("sqlText"); //$NON-NLS-1$
        if(sqlText!= null && !sqlText.isEmpty()){
        	html.append("SQL Text:<br />");
        	html.append("<textarea rows='10' style='height:188px' readOnly='true'>");
			// The SQL text is HTML-escaped. The solution HTML below is inserted without escaping,
			// so it must already be markup.
			html.append(StringEscapeUtils.escapeHtml(sqlText));
			html.append("</textarea><br/><br/>");
		}
		return html.toString();
	}

	/**
	 * The Solution section; if sqlText is empty, the div is wrapped in desc_dialog_solution_big instead of desc_dialog_solution
	 */
	private String getSolutionHTML(Map model) {
    	String html = (String)model.get("solutionHtml"); //$NON-NLS-1$
    	// A missing solution still yields an empty solution box.
    	if(html == null) {
    		html = "";
    	}
    	String sqlText = (String)model.get("sqlText"); //$NON-NLS-1$
        // This is the same emptiness test as getSqlHTML, so the larger box is used exactly when
        // the SQL section was left out.
        if(sqlText!= null && !sqlText.isEmpty()){
        	return "Solutions<br><div class='desc_dialog_solution'><div style='padding:2em;'>"+html+"</div></div><br/><br/>";
        }else{
        	return "<div class='desc_dialog_solution_big'><div style='padding:2em;'>"+html+"</div></div><br/>";
        }
    }
}
