/*
 * Writes a log entry's details as plain text. When the model has no error message, it prints
 * "html|99", the log message, then "|99Date: " and the log time. The database name line, if any,
 * and the stack trace follow, each after the platform line separator. Otherwise it prints "err|99"
 * plus the error and also logs that line at error level.
 */
package com.zaltadex.iwc.web.view;

import com.zaltadex.iwc.logs.RepositoryLogItemDetail;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

public class LogDetailView implements View {
	private static final Logger LOGGER = LoggerFactory.getLogger(
			LogDetailView.class);

	@Override
	public String getContentType() {
		return ("text/plain");
	}

	@Override
	public void render(
		final Map<String, ?> model,
		final HttpServletRequest request,
		final HttpServletResponse response)
		throws Exception {

		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");

		PrintWriter out = response.getWriter();

		String errMsg = (String) model.get("err");
		// Only a null or empty err selects the detail path. A whitespace-only err still counts as
		// an error, because this check is stricter than hasText.
		if ((errMsg == null) || (errMsg.isEmpty())) {
			// On this path the model must hold a logDetail entry, whose fields supply the database
			// name, message and stack trace.
			RepositoryLogItemDetail logItemDetail = (RepositoryLogItemDetail) model.get("logDetail");
			String databaseName = logItemDetail.getDBName();
			String logTime = (String) model.get("logTime");
			String logMessage = logItemDetail.getMessage();
			String stackTrace = logItemDetail.getStackTrace();

			StringBuffer buff = new StringBuffer(256);
			buff.append("html").append("|99").append(logMessage)
					.append("|99").append("Date: ").append(logTime);
			// The DB line is added only when the database name contains non-whitespace text.
			if (StringUtils.hasText(databaseName)) {
				buff.append(System.getProperty("line.separator"))
						.append("DB: ").append(databaseName);
			}
			// The stack trace is always appended, so a null value appears as the text "null".
			buff.append(System.getProperty("line.separator")).append(stackTrace);

			out.print(buff.toString());
		} else {
			String errLine = "err|99" + errMsg;
			LOGGER.error("Unable to get the details for the log: {}", errLine);
			out.print(errLine);
		}
	}
}
