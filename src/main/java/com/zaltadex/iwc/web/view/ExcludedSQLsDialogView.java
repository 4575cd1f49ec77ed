package com.zaltadex.iwc.web.view;

import com.zaltadex.iwc.sqlstatement.SQLProperties;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

/**
 * This view generates the HTML to be rendered in Excluded SQLs dialog
 * if no database is selected, a message is shown to the user, asking
 * to select a database. Otherwise, if a database is selected it
 * shows the remove excluded SQLs table which browse only the excluded SQL statements
 */
public class ExcludedSQLsDialogView implements View {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ExcludedSQLsDialogView.class);
	private static final String LOGGER_ERROR_PREFIX = "Unable to show the Excluded SQL Statements dialog: "; //$NON-NLS-1$
	private static final String SELECT_MONITORED_INSTANCE = "Select a DB instance to see the SQL statements that have been excluded from displaying on Trend charts for that DB instance. From here, you can re-include the SQL so that it will appear on Trend charts.<br/><br/>Note: Only multi-day and 1-day charts on the Trends view will exclude the SQL. Charts below 1 day will still show the SQL bar."; //$NON-NLS-1$
	private static final String INSUFFICIENT_PERMISSIONS_TO_MANAGE_EXCLUDED_SQLS = "You don&apos;t have permission to manage Excluded SQL Statements."; //$NON-NLS-1$
	private static final String NO_INSTANCE_HAVE_EXCLUDED_SQL = "None of your Monitored Instances have Excluded SQL Statements"; //$NON-NLS-1$
	private static final String SELECT_DATABASE_INSTANCE = "<Select a database instance>"; //$NON-NLS-1$
	
	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		response.setContentType(getContentType());
		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		PrintWriter out = response.getWriter();
		
		String errorDesc = (String)model.get("error_desc"); //$NON-NLS-1$
		String err = (String)model.get("err"); //$NON-NLS-1$

		if (errorDesc != null && !errorDesc.isEmpty()) {
			String errorTitle = (String)model.get("error_title"); //$NON-NLS-1$
			String errorDesc2 = (String)model.get("error_desc2"); //$NON-NLS-1$
			// Fields are joined with "|99" so the client can split them: "err", title,
			// description, second description. This branch wins over "err" and is not logged.
			out.print("err|99" + errorTitle + "|99" + errorDesc + "|99" + errorDesc2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return;
		} else if (err != null && !err.isEmpty()) {
			// A plain error sends only "err" and the message. It is also logged.
			out.print("err|99" + err); //$NON-NLS-1$
			LOGGER.error(LOGGER_ERROR_PREFIX + "{}", err); //$NON-NLS-1$
			return;
		}
		
		@SuppressWarnings("unchecked")
		List<SQLProperties> excludedSqls = (List<SQLProperties>) model.get("excludedSQLs"); //$NON-NLS-1$
		// Unboxing requires "selectedDatabaseId", "includeDropdown" and "prefereOracleId" in the
		// model; a missing key throws NullPointerException.
		int selectedDatabaseId = (Integer) model.get("selectedDatabaseId"); //$NON-NLS-1$
		@SuppressWarnings("unchecked")
		Map<Integer, String> allDatabases = (Map<Integer, String>) model.get("allDatabases");
		// This stays false unless a SQL list is rendered, so the "|99" trailer reports false when
		// no instance is selected.
		boolean canManageExcludedSecs = false;
		boolean includeDropdown = (Boolean) model.get("includeDropdown"); //$NON-NLS-1$
		boolean preferOracleId = (Boolean) model.get("prefereOracleId"); //$NON-NLS-1$
		StringBuilder html = new StringBuilder();
		
		// if the user has not excluded SQL yet (the map is empty)
		if (allDatabases.isEmpty()) {
			html.append("<div style='text-align: center'>").append(NO_INSTANCE_HAVE_EXCLUDED_SQL).append("<div>"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// A null list means no instance is selected, so the hint is shown. An empty list still
			// renders a header-only table.
			if (excludedSqls == null) {
				html.append("<div class='alert-box alert-box-info' style='margin-bottom: 10px'>") //$NON-NLS-1$
				.append(SELECT_MONITORED_INSTANCE).append("</div>"); //$NON-NLS-1$
			}
			// databases drop down
			if (includeDropdown) {
				html.append("<div style='text-align: left; witdh: 100%; padding-bottom: 10px'>Database Instance:&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
				// includeDropdown is passed back so the reloaded dialog keeps the dropdown.
				html.append("<select class='styled-text large' name='db_id' onchange='closeExcludedSQLsPanel(); showExcludedSQLs(this.options[this.selectedIndex].value, " + includeDropdown + ")'>"); //$NON-NLS-1$
				// Value 0 is the placeholder and is preselected when no instance is chosen.
				html.append("<option value='0'" + (selectedDatabaseId==0 ? " selected" : "") + ">" + StringEscapeUtils.escapeHtml(SELECT_DATABASE_INSTANCE) + "</option>"); //$NON-NLS-1$
				for (Map.Entry<Integer, String> dbMap : allDatabases.entrySet()) {
					// The key is unboxed here, so ids are compared by value.
					html.append("<option value='"+ dbMap.getKey() + "'" + (selectedDatabaseId==dbMap.getKey() ? " selected" : "") + ">" + StringEscapeUtils.escapeHtml(dbMap.getValue()) + "</option>"); //$NON-NLS-1$
				}
				html.append("</select></div>"); //$NON-NLS-1$
			}
			
			html.append("<div style='max-height: 388px; overflow:auto; overflow-x:hidden; padding-right: 10px'>");  //$NON-NLS-1$
			// If any database selected, browses the excluded SQLs table
			if (excludedSqls != null) {
				String disableCheckBox = !(Boolean) model.get("canManageExcludedSQLs") ? "disabled" : "";  // $NON-NLS-1$
				
				canManageExcludedSecs = (Boolean) model.get("canManageExcludedSQLs");
				// Show a message if user don't have permission to Remove Excluded SQL Statements
				if(!canManageExcludedSecs) {
					html.append("<div class='alert-box alert-box-info'>") //$NON-NLS-1$
						.append(INSUFFICIENT_PERMISSIONS_TO_MANAGE_EXCLUDED_SQLS).append("</div>"); //$NON-NLS-1$
				}
				
				html.append("<table width='100%' border='0' cellpadding='0' cellspacing='0' class='tableRotate styledTable styledTableDefault'>") //$NON-NLS-1$
					.append("<tr>") //$NON-NLS-1$
						.append("<th style='width: 5%'><input type='checkbox' onchange='excludedSQLsPanelCheckAll()' title='Select all' ").append(disableCheckBox).append("/></th>") //$NON-NLS-1$ //$NON-NLS-2$
						.append("<th style='width: 23%'>SQL</th>") //$NON-NLS-1$
						.append("<th>Text</th>") //$NON-NLS-1$
					.append("</tr>"); //$NON-NLS-1$
				
				int row = 0;
				for (SQLProperties sqlProps : excludedSqls) {
					// Shows the name, otherwise the Oracle SQL id when preferred and present,
					// otherwise the hash.
					String name = StringEscapeUtils.escapeHtml(ObjectUtils.toString(sqlProps.getName(),
							ObjectUtils.toString(preferOracleId ? sqlProps.getOracleSqlId() : null, sqlProps.getHash())));
					// Apostrophes are encoded because the text sits inside a single-quoted title
					// attribute.
					String formattedText = StringUtils.replace(StringEscapeUtils.escapeHtml(sqlProps.getSQLText().getFormattedText()), "'", "&#39;"); //$NON-NLS-1$ //$NON-NLS-2$
					String conciseUnformattedText = StringEscapeUtils.escapeHtml(sqlProps.getSQLText().getConciseUnformattedText(88));
					// The value packs instance and hash as id "!99" hash, e.g. instance 5 and hash
					// "ab12" give "5!99ab12".
					String checkboxValue = selectedDatabaseId + "!99" + sqlProps.getHash(); //$NON-NLS-1$
					
					// The first row (row 0) is "odd", then the classes alternate.
					html.append("<tr id='excludedSqlTableList' class='" + (((row++ & 1) == 0) ? "odd" : "even") + "'>") //$NON-NLS-1$	//$NON-NLS-2$
						.append("<td style='text-align: center'><input type='checkbox' name='excludedSQLsCheckBox' value='" + checkboxValue + "'" + disableCheckBox + " /></td>") //$NON-NLS-1$ //$NON-NLS-2
						.append("<td style='font-weight: bold'>" + name + "</td>") //$NON-NLS-1$ //$NON-NLS-2
						.append("<td><span title='" + formattedText + "'>" + conciseUnformattedText + "</span></td>") //$NON-NLS-1$ //$NON-NLS-2$
					.append("</tr>"); //$NON-NLS-1$
				}
				html.append("</table>"); //$NON-NLS-1$
			}
			html.append("</div>"); //$NON-NLS-1$
		}
		out.print(html.toString());
		// After the HTML, the trailer gives the client the permission flag, e.g. "...|99true".
		out.print("|99" + canManageExcludedSecs); // $NON-NLS-1$
	}

}
