/*
 * Spring MVC controller that answers every request with the view named wizardindex, adding no
 * model data and reading nothing from the request.
 */
package com.zaltadex.idc.wizard.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class IdcWizardController extends AbstractController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

        return new ModelAndView("wizardindex");
	}
}
