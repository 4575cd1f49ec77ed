package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.services.StaticResourcesService;
import com.zaltadex.iwc.utils.IWC;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/*
 * Controller for in product EULA confirmation, will update the system.properties file setting
 * 'com.zaltadex.in.product.eula.confirmation.required=false' indicating that the user has seen the EULA and is agreeable.
 * AJAX is used to indicate to the user the result for confirming the EULA
 */
public class InProductEulaConfirmationController extends AbstractIWCController {
	/**
	 * The "action" parameter value that means the form was submitted; it is accepted only over
	 * POST.
	 */
	private static final String ACTION_SUBMIT = "1";
	// System properties file location context param key, used to locate the system properties file in web.xml
	private static final String SYSTEM_PROPERTIES_LOCATION_PARAM = "systemPropertiesLocation";
	
	/** State used for determining the Ajax call response text */
	private enum AjaxSate {
		COMPLETE,
		ERROR
	}
		
	private StaticResourcesService staticResourcesService;
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("igniteVersion", IWC.getVersion());
		
		IDCState idcState = IDCStateProviderService.getState();
		String action = request.getParameter("action");
		
		logger.trace("Action={}, idcState={}", action, idcState);
		
		if (ACTION_SUBMIT.equals(action)) {
			if (!isPost(request)) {
				return methodNotAllowed(response, model);
			}
			
			// Submission is handled only while EULA confirmation is still required.
			if (idcState != IDCState.IN_PRODUCT_EULA_CONFIRMATION_REQUIRED) {
				return new ModelAndView(new RedirectView("main.iwc"));
			}
			return confirmEula(request.getSession().getServletContext(), response);
			
		} else {
			// if EULA has already been confirmed then do nothing, send user to main page
			if (idcState != IDCState.IN_PRODUCT_EULA_CONFIRMATION_REQUIRED) {
				return new ModelAndView(new RedirectView("main.iwc"));
			}
			model.put("eulaDocument", staticResourcesService.getEulaAsHtml());		
			return new ModelAndView("inProductEulaConfirmation", model);
		}
	}
	
	/**
	 * Confirms the in product EULA
	 * @throws IOException 
	 */
	private ModelAndView confirmEula(ServletContext context, HttpServletResponse response) throws IOException {
		boolean success = false;
		String errorMsg = "Confirming EULA.";

		// Read before the state change so it can choose both the next IDC state and the redirect
		// below.
		int initialSetupRequired = Integer.getInteger("com.zaltadex.initial.setup.required", 0);

		// get system.properties File and update if found
		File systemPropsFile;
		if ((systemPropsFile = getSystemPropsFile(context)) != null) {
			try {
				logger.info("EULA confirmed");

				// set the value
				Map<String, String> replacementPairs = new HashMap<String, String>();
				replacementPairs.put("com.zaltadex.in.product.eula.confirmation.required", "false");

				// update the system.properties file
				PropertiesUtils.saveProperties(replacementPairs, systemPropsFile);
				System.setProperty("com.zaltadex.in.product.eula.confirmation.required", "false");

				// update our in memory version of the IDC State
				if (initialSetupRequired > 0) {
					IDCStateProviderService.setState(IDCState.INITIAL_SETUP_REQUIRED);
				} else {
					IDCStateProviderService.setState(IDCState.NOT_STARTED);
				}
				success = true;
				
			} catch (IOException e) {
				errorMsg = "Error occurred confirming EULA in system.properties file. " + e.getMessage();
				logger.warn(errorMsg);
			}
		} else {
			// unable to find the system.properties file
			errorMsg = "Unable to find system.properties file.";
			logger.warn(errorMsg);
		}

		// initial setup still required: go to the initial setup page
		if (initialSetupRequired > 0)
			return new ModelAndView(new RedirectView("initialSetup.iwc"));
		
		return success ? buildAjaxResponse(response, AjaxSate.COMPLETE) :
						 buildAjaxResponse(response, AjaxSate.ERROR, errorMsg);
	}
	
	/**
	 * Locates the system.properties File
	 * @return the file if found, otherwise null
	 */
	private File getSystemPropsFile(ServletContext context) {
		// The init parameter is a classpath resource name; null is returned if the parameter or
		// the resource is missing.
		String aSystemPropertiesLocation = context.getInitParameter(SYSTEM_PROPERTIES_LOCATION_PARAM);
		
		File systemPropsFile = null;
		
		if (aSystemPropertiesLocation != null) {
			URL systemPropertiesURL = getClass().getClassLoader().getResource(aSystemPropertiesLocation);
			if (systemPropertiesURL != null) {
				try {
					systemPropsFile = new File(systemPropertiesURL.toURI());
				} catch (URISyntaxException e) {
					// Fallback for URLs that are not valid URIs; only spaces written as %20 are
					// decoded.
					systemPropsFile = new File(systemPropertiesURL.getFile().replaceAll("%20", " "));
				}
			}
		}
		
		return systemPropsFile;
	}
	
	/**
	 * Use AjaxSate enum to determine the response text
	 */
	private ModelAndView buildAjaxResponse(HttpServletResponse response, AjaxSate state) throws IOException {
		return buildAjaxResponse(response, state, null);
	}
	
	private ModelAndView buildAjaxResponse(HttpServletResponse response, AjaxSate state, String errorMsg) throws IOException {
		// build the response
		StringBuilder buf = new StringBuilder();
		
		// state first
		buf.append(state.toString()).append("|99");
	
		// error message is optional
		if (StringUtils.isNotEmpty(errorMsg)) {
			buf.append(errorMsg).append("|99");
		}
	
		response.setCharacterEncoding("UTF-8");
		PrintWriter w = response.getWriter();
		w.write(buf.toString());
		w.flush();
		
		// return a null model and view as this is an AJAX call
		return null;
	}
	
	public void setStaticResourcesService(StaticResourcesService staticResourcesService) {
		this.staticResourcesService = staticResourcesService;
	}
}
