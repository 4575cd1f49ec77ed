/*
 * Renders whatever View was injected through setView, with no model and without reading the
 * request.
 */
package com.zaltadex.iwc.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.Controller;

/** Test controller that renders the configured view */
public class IWCTestController implements Controller
{
	private View testView;
	
	public void setView(View testView) {
		this.testView = testView;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// If setView was never called, the view is null and view resolution is left to Spring.
		return new ModelAndView(testView);
	}
}
