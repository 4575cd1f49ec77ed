/*
 * Renders the welcome view with no model data for every request, after a debug log entry.
 */
package com.zaltadex.iwc.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class WelcomeController extends ApplicationObjectSupport implements Controller {

    private static final Logger LOGGER = LoggerFactory.getLogger(WelcomeController.class);

    /**
     * No state, user or repository check is made here, so every request that reaches this
     * controller gets the same view.
     */
    public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws Exception {
        LOGGER.debug("Show welcome page ");
        return new ModelAndView("welcome");
    }
}
