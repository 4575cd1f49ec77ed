/*
 * Reports the result of a log purge as plain text. It prints "err|99" plus the message, also
 * logged at error level, when err is non-empty, and "html|99success" otherwise.
 */
package com.zaltadex.iwc.web.view;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

public class PurgeLogView implements View {
	private static final Logger LOGGER = LoggerFactory.getLogger(
			PurgeLogView.class);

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
		// A missing err and an empty err both count as success.
		if ((errMsg != null) && (!errMsg.isEmpty())) {
			String errLine = "err|99" + errMsg;
			LOGGER.error("Unable to purge the log: {}", errLine);
			out.print(errLine);
		} else {
			out.print("html|99success");
		}
	}
}
