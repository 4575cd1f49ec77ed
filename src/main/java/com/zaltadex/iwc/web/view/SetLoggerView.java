package com.zaltadex.iwc.web.view;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * The SetLoggerView is used to return a message after setting a logger on the monitoring component
 * (or components) and the value of that logger.
 */

public class SetLoggerView implements View {

	@Override
	public String getContentType()
	{
		return "text/plain";
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");

		//
		// Get the response stream
		//
		PrintWriter out = response.getWriter();

		String component = (String) model.get("component");
		String logger = (String) model.get("logger");
		String level = (String) model.get("level");

		// A non-null "level" means the set succeeded. When "component" is non-empty, the message
		// names it; otherwise it names the single logger.
		if (level != null) {
			if (!StringUtils.isEmpty(component)) {
				//
				// Loggers were set on a component
				//
				out.print("The loggers for the component '"+component+"' have been set to level "+level);
			} else {
				//
				// A single logger was set
				//
				out.print("The logger '"+logger+"' has been set to level "+level);
			}
		} else {
			// With no level, a named component means the lookup found nothing; otherwise the
			// single logger could not be set.
			if (!StringUtils.isEmpty(component)) {
				out.print("There was no logging component of name '"+component+"' found");
			} else {
				out.print("The logger level for '"+logger+"' was not set (check logs)");
			}
		}
	}
}
