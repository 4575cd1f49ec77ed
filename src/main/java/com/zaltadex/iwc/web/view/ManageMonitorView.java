/*
 * Reports the result of a monitor start or stop request as plain text. It checks err first, then
 * insufficient_db_privs, and prints "html|99success" only when both are missing or empty.
 */
package com.zaltadex.iwc.web.view;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

/**
 * The ManageMonitorView returns the result of stopping or starting a Database
 * monitor.
 */


public class ManageMonitorView implements View {
	private static final Logger LOGGER = LoggerFactory.getLogger(
			ManageMonitorView.class);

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

		String monitorError = (String) model.get("err");
		String insufficientPrivileges = (String) model.get("insufficient_db_privs");
		// hasLength treats whitespace-only text as present, so such a value still yields an error
		// line, which is also logged at error level.
		if (StringUtils.hasLength(monitorError)) {
			String errLine = "err|99" + monitorError;
			LOGGER.error("Unable to start/stop monitor: {}", errLine);
			out.print(errLine);
		} else if (StringUtils.hasLength(insufficientPrivileges)) {
			String errLine = "insufficient_db_privs|99" + insufficientPrivileges;
			LOGGER.debug("Unable to start/stop monitor: {}", errLine);
			out.print(errLine);
		} else {
			out.print("html|99success");
		}
	}
}
