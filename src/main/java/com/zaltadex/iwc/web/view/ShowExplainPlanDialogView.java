/*
 * Renders the explain plan dialog's reply as "|99"-separated plain text. render checks the model
 * in a fixed order: a monitored-database connection exception, then a titled error, then a plain
 * err message. Only after those does it look for a plan. The plan's format depends on the database
 * type of monDB. Microsoft types get the plan XML, the plan HTML and advice. Oracle gets the plan
 * HTML. MySQL and MariaDB get an HTML table built from the MySQLExplainPlan object. PostgreSQL
 * gets the escaped plan text in a pre block. Any other type falls back to the raw explainPlan
 * string. Table cells, header titles, warning messages and PostgreSQL plan text are HTML-escaped
 * before insertion.
 */
package com.zaltadex.iwc.web.view;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.MySQLExplainPlan;
import com.zaltadex.iwc.explainplans.domain.MySQLExplainPlanWarning;
import com.zaltadex.iwc.explainplans.domain.MySQLPlanRow;
import com.zaltadex.iwc.explainplans.domain.PlanRow;
import com.zaltadex.iwc.explainplans.domain.PostgreSqlExplainPlan;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

public class ShowExplainPlanDialogView implements View {

	private static final Logger LOGGER = LoggerFactory.getLogger(
			ShowExplainPlanDialogView.class);

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public void render(
			final Map<String, ?> model,
			@NotNull final HttpServletRequest request,
			final HttpServletResponse response)
			throws Exception {
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");

		PrintWriter out = response.getWriter();
		String errorTitle = (String) model.get("error_desc");
		String errorMsg = (String) model.get("err");
		// The connection exception outranks every other key. When it is present, monDB must also
		// be in the model to supply the database type.
		final MonitoredDatabaseConnectionException monitoredDatabaseConnectionObject = (MonitoredDatabaseConnectionException) model.get("monitored_database_conn_err");
		if (monitoredDatabaseConnectionObject != null) {
			/* this response string needs to have the database type for displaying database specific error messages (the database type is always the 2nd element)*/
			final MonitoredDatabase monitoredDatabase = (MonitoredDatabase) model.get("monDB");
			final DatabaseType databaseType = monitoredDatabase.getDatabaseType();
			// The fields are ordered as follows: the marker, the database type, the exception
			// message, then either the Oracle connection string alone or the host name, SID or
			// service name, and port as three fields.
			String monitoredDatabaseErrorLine  = "monitored_database_conn_err|99" + databaseType +"|99" +monitoredDatabaseConnectionObject.getMessage();

			if(monitoredDatabaseConnectionObject.getOracleConnectionString() != null) {
				monitoredDatabaseErrorLine += "|99" + monitoredDatabaseConnectionObject.getOracleConnectionString();
			} else {
				monitoredDatabaseErrorLine += "|99" + monitoredDatabaseConnectionObject.getHostName() +"|99" +monitoredDatabaseConnectionObject.getSidOrServiceName()+"|99" +monitoredDatabaseConnectionObject.getPort();
			}
			LOGGER.info("MONITORED_DATABASE_CONNECTION_EXCEPTION message is {}", monitoredDatabaseErrorLine);
			out.print(monitoredDatabaseErrorLine);
		} else if (StringUtils.hasLength(errorTitle)) {
			String errorDesc = (String) model.get("error_desc2");
			String errorLine = "err|99" + (String) model.get("error_title") + "|99" + errorTitle + "|99" + errorDesc;
			out.print(errorLine);
		} else {
			// Only when no connection exception and no error_desc exist is the plain err message
			// checked.
			if (StringUtils.hasLength(errorMsg)) {
				String errLine = "err|99" + errorMsg;
				LOGGER.error("Unable to get the explain plan: {}", errLine);
				out.print(errLine);
			} else {
				String planXmlString = (String) model.get("planHTML");
				String explainPlanXMLString = (String) model.get("explainPlan");
				final MySQLExplainPlan explainPlanObject = (MySQLExplainPlan) model.get("explainPlanObj");
				final PostgreSqlExplainPlan postgresPlanObject = (PostgreSqlExplainPlan) model.get("postgresPlanObj");
				String advice = (String) model.get("advice");
				// monDB is required on the plan path, because every branch below depends on its
				// database type.
				final MonitoredDatabase monitoredDatabase = (MonitoredDatabase) model.get("monDB");
				final DatabaseType databaseType = monitoredDatabase.getDatabaseType();
				// Microsoft databases need both explainPlan and planHTML to contain text. The
				// reply then carries four fields, with advice last, and a missing advice prints as
				// "null".
				if (databaseType.isMicrosoftDatabase() && StringUtils.hasText(explainPlanXMLString) && StringUtils.hasText(planXmlString)) {
					String sqlServerPlanLine = "SQLServerPlan|99" + explainPlanXMLString + "|99" + planXmlString + "|99" + advice;
					out.print(sqlServerPlanLine);
				} else if (databaseType == DatabaseType.ORACLE && StringUtils.hasText(explainPlanXMLString) && StringUtils.hasText(planXmlString)) {
					String explanPlanLine = "ExplainPlan|99" + planXmlString;
					out.print(explanPlanLine);
				} else if (monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL || monitoredDatabase.getDatabaseType() == DatabaseType.MARIADB) {
					out.print("html|99" + convertMySQLPlanToHtml(explainPlanObject));
				} else if (databaseType == DatabaseType.POSTGRESQL) {
					out.print("html|99" + convertPostgresPlanToHtml(postgresPlanObject));
				} else {
					// The fallback sends any non-null explainPlan string, including an empty one,
					// as HTML. Only a null value produces the error line.
					if (explainPlanXMLString != null) {
						String htmlLine = "html|99" + explainPlanXMLString;
						out.print(htmlLine);
					} else {
						String errLine = "err|99The explain plan was null.";
						LOGGER.error("Unable to get the explain plan: {}", errLine);
						out.print(errLine);
					}
				}
			}
		}
	}

	/**
	 * The wrapper holds a heading, then the plan table, then the warnings list. The two helpers
	 * must run in this order because both append to the same builder.
	 */
	private String convertMySQLPlanToHtml(final MySQLExplainPlan plan) {
		final StringBuilder planHtml = new StringBuilder();
		planHtml.append("<div class=\"structureInner\" id=\"live-plan-table-block\">");
		planHtml.append("<ul class=\"example-header\"><li><h3>Generated plan:</h3></li></ul>");

		generateMySQLPlanTable(planHtml, plan);
		generateMySQLPlanWarnings(planHtml, plan);
		planHtml.append("</div>");

		return planHtml.toString();
	}

	/**
	 * The partitions and filtered columns appear only when the plan reports them. Both the header
	 * and every row test the same two flags, so each row's cell count matches the header.
	 */
	private void generateMySQLPlanTable(final StringBuilder planHtml, final MySQLExplainPlan plan) {
		planHtml.append("<div class=\"dataTables_scrollHead\" style=\"overflow: auto; position: relative; border: 0px; width: 100%;\">");
		planHtml.append("<div class=\"dataTables_scrollHeadInner\" style=\"padding-right: 0px;\">");

		planHtml.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"sortable tableMain styledTable dataTable wrappedTable\" style=\"margin-left: 0px; width: 1121px;\">");

		planHtml.append("<thead>");
		planHtml.append("<tr class=\"styledTableDefault\" role=\"row\">")
		.append(addHtmlTh("id"))
		.append(addHtmlTh("select_type"))
		.append(addHtmlTh("table"));
		if (plan.hasPartitionsColumn()) {
			planHtml.append(addHtmlTh("partitions"));
		}
		planHtml.append(addHtmlTh("type"))
		.append(addHtmlTh("possible_keys"))
		.append(addHtmlTh("key"))
		.append(addHtmlTh("key_len"))
		.append(addHtmlTh("ref"))
		.append(addHtmlTh("rows"));
		if (plan.hasFilteredColumn()) {
			planHtml.append(addHtmlTh("filtered"));
		}
		planHtml.append(addHtmlTh("extra"))
		.append("</tr>");
		planHtml.append("</thead>");
		planHtml.append("<tbody>");
		int counter = 0;
		// Rows alternate classes by position. Counter 0 gives "odd", 1 gives "even" and 2 gives
		// "odd" again, matching the modulo over the two-entry array.
		String[] cellFormating = {"styledTableDefault odd", "styledTableDefault even"};
		for (PlanRow planRow : plan.getPlanRows()) {
			// Every plan row is cast to MySQLPlanRow, so the list must hold only that row type.
			final MySQLPlanRow mySQLPlanRow = (MySQLPlanRow) planRow;
			planHtml.append("<tr class=\"").append(cellFormating[counter++ % cellFormating.length]).append("\">");
			// Only the id cell carries the sorting_1 class; the others get an empty class.
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getSelectIdentifier(), "sorting_1"));
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getSelectType(), ""));
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getTable(), ""));
			if (plan.hasPartitionsColumn()) {
				planHtml.append(addHtmlTableCell(mySQLPlanRow.getPartitions(), ""));
			}
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getType(), ""));
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getPossibleKeys(), ""));
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getKey(), ""));
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getKeyLen(), ""));
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getRef(), ""));
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getRows(), ""));
			if (plan.hasFilteredColumn()) {
				planHtml.append(addHtmlTableCell(mySQLPlanRow.getFiltered(), ""));
			}
			planHtml.append(addHtmlTableCell(mySQLPlanRow.getExtra(), ""));
			planHtml.append("</tr>");
		}

		planHtml.append("</tbody>");
		planHtml.append("</table>");

		planHtml.append("</div></div>");
	}

	/**
	 * Builds one sortable header cell with fixed sort attributes. The title is HTML-escaped, and a
	 * null title leaves the sort-text div empty.
	 */
	private String addHtmlTh(final Object titleCellValue) {
		StringBuilder builder = new StringBuilder();
		builder.append("<th class=\"sorting_asc\"");
		builder.append(" role=\"columnheader\"");
		builder.append(" tabindex=\"0\"");
		builder.append(" rowspan=\"1\"");
		builder.append(" colspan=\"1\"");
		builder.append(" style=\"width: 50px;\"");
		builder.append(" aria-controls=\"blockTable3\"");
		builder.append(" aria-sort=\"ascending\"");
		builder.append(" aria-label=\"\">");
		builder.append("<div class=\"sort-text\">");
		if (titleCellValue != null) {
			builder.append(HtmlUtils.htmlEscape(titleCellValue.toString()));
		}
		builder.append("</div>");
		builder.append("<div class=\"sort-arrow\"></div>");
		builder.append("</th>");
		return builder.toString();
	}

	/**
	 * The role string becomes the cell's class attribute. The value is HTML-escaped through
	 * toString, and a null value gives an empty cell.
	 */
	private String addHtmlTableCell(final Object tableCellValue, final String role) {
		StringBuilder builder = new StringBuilder();
		builder.append("<td class=\"").append(role).append("\">");
		if (tableCellValue != null) {
			builder.append(HtmlUtils.htmlEscape(tableCellValue.toString()));
		}
		builder.append("</td>");

		return builder.toString();
	}

	/**
	 * Appends nothing when the warning list is empty. Otherwise each warning becomes a list item
	 * of the form "[level code] message", where the message goes through String.valueOf, so a null
	 * shows as "null" before escaping.
	 */
	private void generateMySQLPlanWarnings(final StringBuilder planHtml, final MySQLExplainPlan explainPlanObject) {
		final List warnings = explainPlanObject.getWarnings();
		if (warnings.isEmpty()) {
			return;
		}
		planHtml.append("<div class=\"live-plan-warnings\"><h3>SHOW WARNINGS Output:</h3>");
		planHtml.append("<ul>");
		for (Object w : warnings) {
			MySQLExplainPlanWarning warning = (MySQLExplainPlanWarning) w;
			planHtml.append("<li>");
			planHtml.append('[').append(warning.getLevel()).append(' ').append(warning.getCode()).append("] ").append(HtmlUtils.htmlEscape(String.valueOf(warning.getMessage())));
			planHtml.append("</li>");
		}
		planHtml.append("</ul>");

		planHtml.append("</div>");

	}

	/**
	 * The plan text goes through String.valueOf, so a null shows as "null". It is HTML-escaped so
	 * any markup in it is displayed literally inside the pre block.
	 */
	private String convertPostgresPlanToHtml(final PostgreSqlExplainPlan explainPlanObject) {
		StringBuilder planHtml = new StringBuilder();
		planHtml.append("<div class=\"structureInner\" id=\"live-plan-table-block\">");
		planHtml.append("<ul class=\"example-header\"><li><h3>Generated plan:</h3></li></ul>");
		planHtml.append("<pre class=\"text-live-plan-container\">").append(HtmlUtils.htmlEscape(String.valueOf(explainPlanObject.getPlanXML()))).append("</pre>");
		planHtml.append("</div>");

		return planHtml.toString();
	}

}
