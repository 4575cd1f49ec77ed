/*
 * Changes the level of one named logger, or of the loggers under a component, from the "level",
 * "logger" and "component" request parameters. The change goes through LoggingService, and the
 * name used and the resulting level are handed to the configured view. A non-empty "component"
 * takes precedence over "logger".
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.logging.LoggingService;
import com.telletix.dpa.logging.LogLevel;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.Controller;

public class SetLoggerController implements Controller {

    private View setLoggerView;
    private LoggingService loggingService;

    public void setView(View setLoggerView) {
        this.setLoggerView = setLoggerView;
    }

    public void setLoggingService(LoggingService loggingService) {
        this.loggingService = loggingService;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String strLogLevel = request.getParameter("level");
        String logger = request.getParameter("logger");
        final String component = request.getParameter("component");
        LogLevel newLevel;
        // The component path is chosen on any non-empty "component" value, so "logger" is ignored
        // whenever both are sent.
        boolean isComponentLogger = !StringUtils.isEmpty(component);

        LogLevel logLevel = LogLevel.fromName(strLogLevel);
        if (isComponentLogger) {
            newLevel = loggingService.setLoggerLevelForComponent(component, logLevel);
            logger = component;
        } else {
            newLevel = loggingService.setLoggerLevel(logger, logLevel);
        }

        Map<String, String> map = new HashMap<String, String>();
        // The model holds exactly one of "component" or "logger", which tells the view which kind
        // of target was changed.
        if (isComponentLogger) {
            map.put("component", component);
        } else {
            map.put("logger", logger);
        }

        // No level when the component has no loggers; the view reports that.
        map.put("level", newLevel != null ? newLevel.getName() : null);

        return new ModelAndView(setLoggerView, map);
    }
}
