package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.IWC;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Handles initial setup for the user password and timezone information.  Which
 * of them is required depends on the com.zaltadex.initial.setup.required property.
 */
public class InitialSetupController extends AbstractIWCController {
	private static final String ACTION_SUBMIT = "1";
	private static final String SYSTEM_PROPERTIES_LOCATION_PARAM = "systemPropertiesLocation";
	// values of the com.zaltadex.initial.setup.required system property
	public static final int INITIAL_TIMEZONE_REQUIRED = 1;
	public static final int INITIAL_PASSWORD_REQUIRED = 2;
	public static final int INITIAL_TIMEZONE_PASSWORD_REQUIRED = 3;
	/**
	 * Static, so it is shared by every instance of the controller and is never reset, which allows
	 * only one successful setup per JVM.
	 */
	private static boolean alreadySet = false;
	private RepositoryMonitor repoMonitor;
	
	public void setRepositoryMonitor(RepositoryMonitor repoMonitor) {
		this.repoMonitor = repoMonitor;
	}

	/** State used for determining the Ajax call response text */
	private enum AjaxState {
		COMPLETE, // Action is completed
		ERROR, // Error occurred
		ALREADY_FINISHED // setup is already complete
	}
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> model = new HashMap<>();
		model.put("igniteVersion", IWC.getVersion());
		
		IDCState idcState = IDCStateProviderService.getState();
		String action = request.getParameter("action");
		
		logger.trace("Action={}, idcState={}", action, idcState);
		
		// if initial setup is not required then do nothing, send user to main page
		if (idcState != IDCState.INITIAL_SETUP_REQUIRED) {
			return new ModelAndView(new RedirectView("main.iwc"));
		}
		if (ACTION_SUBMIT.equals(action)) {
			if (!isPost(request)) {
				return methodNotAllowed(response, model);
			}
			try {
				// the setup must only be done once
				synchronized (this) {
					if (alreadySet) {
						return buildAjaxResponse(response, AjaxState.ALREADY_FINISHED, "Initial setup was already completed.");
					} else {
						setTimezoneAndPassword(request);
						alreadySet = true;						
					}
				}
				// Reached only after setup has succeeded.
				IDCStateProviderService.setState(IDCState.NOT_STARTED);
			} catch (SetTimeZoneException | DataAccessResourceFailureException | DataSourceCreationException e) {
				logger.warn(e.getMessage());
				return buildAjaxResponse(response, AjaxState.ERROR, e.getMessage());
			} catch (TransientDataAccessResourceException e) {
				// report the root cause message
				Throwable cause = getRootCause(e);
				logger.warn(cause.getMessage());
				return buildAjaxResponse(response, AjaxState.ERROR, cause.getMessage());
			} catch (Exception e) {
				logger.error(e.getMessage());
				return buildAjaxResponse(response, AjaxState.ERROR, e.getMessage());
			}
			return buildAjaxResponse(response, AjaxState.COMPLETE);
		} else{ 
			return initialView(model);
		}
	}
	
	private Throwable getRootCause(TransientDataAccessResourceException e) {
		Throwable cause = e;
		while(cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	private void setTimezoneAndPassword(HttpServletRequest request) throws SetTimeZoneException, DataSourceCreationException, IOException {
		String timeZone = request.getParameter("tz");
		String password = request.getParameter("password");
		
		// do what is required
		File systemPropsFile = getSystemPropsFile(request.getSession().getServletContext());
		// The property is read again when the request arrives; it is reset to 0 only after all the
		// required steps have succeeded.
		int initialSetupRequired = Integer.getInteger("com.zaltadex.initial.setup.required", 0);
		switch (initialSetupRequired) {
		case InitialSetupController.INITIAL_TIMEZONE_REQUIRED:
			setTimeZone(timeZone, systemPropsFile);
			break;
		case InitialSetupController.INITIAL_PASSWORD_REQUIRED:
			repoMonitor.changeRepositoryPassword(password);
			break;
		case InitialSetupController.INITIAL_TIMEZONE_PASSWORD_REQUIRED:
		default:
			// the timezone is set before the password is changed
			setTimeZone(timeZone, systemPropsFile);
			repoMonitor.changeRepositoryPassword(password);
			break;
				
		}
		// save the new value
		Map<String, String> replacementPairs = new HashMap<>();
		replacementPairs.put("com.zaltadex.initial.setup.required", "0");
		// Runs only when no step threw; a null systemPropsFile still reaches this call in the
		// password-only case.
		PropertiesUtils.saveProperties(replacementPairs, systemPropsFile);
		System.setProperty("com.zaltadex.initial.setup.required", "0");
	}

	
	/**
	 * builds a view for displaying initial setup required action
	 */
	private ModelAndView initialView(Map<String, Object> model) {
		// Timezone construction
		model.put("tzList", getTimeZones().keySet());
		
		// Determines which of the initial setup fields should be required
		int initialSetupRequired = Integer.getInteger("com.zaltadex.initial.setup.required", 0);
		switch (initialSetupRequired) {
		case InitialSetupController.INITIAL_TIMEZONE_REQUIRED:
			model.put("timezoneRequired",  Boolean.TRUE.toString());
			break;
		case InitialSetupController.INITIAL_PASSWORD_REQUIRED:
			model.put("passwordRequired",  Boolean.TRUE.toString());
			break;
		default:
			model.put("passwordRequired", Boolean.TRUE.toString());
			model.put("timezoneRequired", Boolean.TRUE.toString());
			break;
		}
		return new ModelAndView("initialSetup", model);
	}

	/**
	 * creates a sorted map of time zone display names to time zone ids
	 */
	private Map<String, String> getTimeZones() {
		String[] zoneIds = TimeZone.getAvailableIDs();

		Map<String, String> timeZones = new TreeMap<String, String>();

		for (String zoneId : zoneIds) {
			try {
				ZoneId zoneIdObj = ZoneId.of(zoneId);
				//verify the zoneId here
				logger.trace("Adding TimeZone: {}", zoneIdObj.getId());
				TimeZone currentTimeZone = TimeZone.getTimeZone(zoneId);

				// Uses the raw offset, so daylight saving is ignored. For -05:30 this gives hours
				// -5 and minutes -30, shown as "GMT -5:30". An offset of -00:30 gives hours 0, so
				// the minus sign is lost.
				long offsetHours = TimeUnit.MILLISECONDS.toHours(currentTimeZone.getRawOffset());
				long offsetMins = TimeUnit.MILLISECONDS.toMinutes(currentTimeZone.getRawOffset()) -
						TimeUnit.HOURS.toMinutes(offsetHours);
				// we store the timezone display name for display puposes against its id
				String key = String.format("%s (%s) - (GMT %d:%02d)", currentTimeZone.getDisplayName(), zoneId, offsetHours, Math.abs(offsetMins));
				timeZones.put(key, currentTimeZone.getID());
			} catch (Exception e) {
				// IDs that ZoneId cannot parse are left out of the list.
				logger.trace("Ignoring time zone: {}", e.getMessage());
			}
		}
		return timeZones;
	}
	
	class SetTimeZoneException extends Exception {
		
		private static final long serialVersionUID = 476960825093427223L;

		SetTimeZoneException(String message) {
			super(message);
		}
		SetTimeZoneException(String message, Throwable e) {
			super(message, e);
		}
	}	
	/**
	 * Set the timezone.  It is saved to the system.properties file, set as the
	 * user.timezone system property and as the default time zone of Java.
	 * @throws SetTimeZoneException
	 */
	private void setTimeZone(String theTimeZone, File systemPropsFile) throws SetTimeZoneException {
		String idcTimeZone;
		boolean success = false;
		String errorMsg = "Setting time zone.";

		Map<String, String> timeZoneMap = getTimeZones();
		// Every path that does not set success ends in a SetTimeZoneException carrying the message
		// of the first check that failed.
		if (StringUtils.isNotEmpty(theTimeZone)) {
			idcTimeZone = timeZoneMap.get(theTimeZone);
			if (StringUtils.isNotEmpty(idcTimeZone)) {
				if (systemPropsFile != null) {
					try {
						logger.trace("Setting timezone to {}", idcTimeZone);
						// set the value
						Map<String, String> replacementPairs = new HashMap<>();
						replacementPairs.put("user.timezone", idcTimeZone);
						PropertiesUtils.saveProperties(replacementPairs, systemPropsFile);
						// also set it in the system properties for java itself.
						System.setProperty("user.timezone", idcTimeZone);
						TimeZone.setDefault(TimeZone.getTimeZone(idcTimeZone));
						try  {
							TimeZone.setDefault(TimeZone.getTimeZone(idcTimeZone));
						} catch (Exception e) {
							logger.warn("Error setting default time zone [{}] for Java: {}",idcTimeZone, e);
							// not setting it is not considered an error.
						}					
						success = true;
					} catch (IOException e) {
						errorMsg = "Error occurred updating timezone in system.properties file. " + e.getMessage();
						throw new SetTimeZoneException(errorMsg, e);
					}
				} else {
					errorMsg = "Unable to find system.properties file.";
				}
			} else {
				errorMsg = "Unable to find selected time zone for '" + theTimeZone + "'.";
			}
		} else {
			errorMsg = "No time zone selected.";
		}
		if (!success) {
			throw new SetTimeZoneException(errorMsg);
		}
	}
	
	/**
	 * Locates the system.properties File
	 * @return the file if found, otherwise null
	 */
	private File getSystemPropsFile(ServletContext context) {
		String aSystemPropertiesLocation = context.getInitParameter(SYSTEM_PROPERTIES_LOCATION_PARAM);
		
		File systemPropsFile = null;
		
		if (aSystemPropertiesLocation != null) {
			URL systemPropertiesURL = getClass().getClassLoader().getResource(aSystemPropertiesLocation);
			if (systemPropertiesURL != null) {
				try {
					systemPropsFile = new File(systemPropertiesURL.toURI());
				} catch (URISyntaxException e) {
					systemPropsFile = new File(systemPropertiesURL.getFile().replaceAll("%20", " "));
				}
			}
		}
		
		return systemPropsFile;
	}
	
	/**
	 * Use AjaxState enum to determine the response text
	 */
	private ModelAndView buildAjaxResponse(HttpServletResponse response, AjaxState state) throws IOException {
		return buildAjaxResponse(response, state, null);
	}
	
	private ModelAndView buildAjaxResponse(HttpServletResponse response, AjaxState state, String errorMsg) throws IOException {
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
}
