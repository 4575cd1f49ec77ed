/*
 * Lets a repository administrator remove a registered vSphere server connection from a web page.
 * handleRequest picks an action from the "action" parameter: "1" renders the server list, "2"
 * (POST only) runs unregistration on the task executor and waits for it, and "100" reports the
 * current status text. That status lives in a RegistrationStatus held per HTTP session in
 * statusMap. The unregister task receives it, and status requests from the same session read it.
 * Results and errors go back in the model ("msg", "err") through registrationAjaxView.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import com.zaltadex.idc.vsphere.registration.VSphereRegistrationService;
import com.zaltadex.idc.vsphere.registration.VSphereServerInfo;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.RedirectionUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.task.TaskExecutor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.HtmlUtils;

public class VSphereUnregisterController extends AbstractRepoController {
	private static final String GET_VSPHERE_INFO_ACTION = "1";
	private static final String GET_VSPHERE_UNREGISTER_ACTION = "2";
	protected static final String REGISTRATION_STATUS_ACTION = "100";
	private static final String UNREGISTER_SUCCESS_MESSAGE = "VMware connection has been successfully unregistered.";
	private static final String TIMEOUT_MESSAGE = "Unregistering is taking too long. The process will continue and when it is complete, you will no longer see a ''vm'' icon next to the database instances that were running on VMs.";
	/**
	 * 1000 * 60 * 5 = 300000 ms (five minutes). The same value is given to the status map and to
	 * every RegistrationServiceThread as its wait limit.
	 */
	protected long timeout = 1000 * 60 * 5;
	/**
	 * Keyed by HTTP session id, so each browser session has at most one status entry at a time.
	 */
	private TimeoutHashMap<String, RegistrationStatus> statusMap = new TimeoutHashMap<>(timeout);
	protected VSphereRegistrationService registrationService;
	protected TaskExecutor taskExecutor;
	protected final RegistrationAjaxView registrationAjaxView = new RegistrationAjaxView();

	public void setRegistrationService(VSphereRegistrationService registrationService) {
		this.registrationService = registrationService;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public void setRegistrationTimeout(long timeout) {
		// The timeout is fixed when the map is constructed, so a changed value needs a new map.
		// putAll carries over the existing entries so status objects already handed out stay
		// reachable. Passing the current value does nothing.
		if (this.timeout != timeout) {
			this.timeout = timeout;
			TimeoutHashMap<String, RegistrationStatus> newMap = new TimeoutHashMap<>(timeout);
			newMap.putAll(statusMap);
			statusMap = newMap;
		}
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> model = getModelMap(request, response);

		try {
			String action = request.getParameter("action");
			// if we were called from a ajax call that last page was on then the action is null so we go to the default
			// page since we can't return the same page we were on
			if (StringUtils.isEmpty(action) && !WebUtils.isAjaxRequest(request)) {
				// An ajax request with no action is not defaulted here, so it falls through to the
				// "invalidAction" error.
				action = GET_VSPHERE_INFO_ACTION;
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Action: {}", action);
				// At trace level, logs every request parameter with its value.
				for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
					String el = e.nextElement();
					logger.trace("Parameters: {} | {}", el, request.getParameter(el));
				}
			}

			IgniteUserDetails user = getIgniteUserDetails();
			if (user == null) {
				// With no logged-in user, the ajax view is returned with err "nouser" rather than
				// a redirect.
				model.put("err", "nouser");
				return new ModelAndView(registrationAjaxView, model);
			}
			/* Only repository administrators may unregister. */
			com.zaltadex.iwc.repository.Repository repo = getRepository();
			if (repo == null || !repo.getIsRepositoryAdministrator()) {
				// The false flag means the path is not prefixed with the servlet context path.
				return new ModelAndView(new RedirectView("/iwc/main.iwc", false));
			}
			model.put("user", user.getUsername());
			model.put("repo", repo);

			if (GET_VSPHERE_INFO_ACTION.equals(action)) {
				return doViewAction(request, model);
			} else if (GET_VSPHERE_UNREGISTER_ACTION.equals(action) && isPost(request)) {
				// Action "2" is honoured only for POST; a GET with that action ends in
				// "invalidAction".
				ModelAndView mv = doUnregisterAction(request, model);
				// Runs after every unregister attempt, including failure or timeout, because
				// doUnregisterAction reports errors in the model instead of throwing.
				repo.refreshDatabases();
				return mv;
			} else if (REGISTRATION_STATUS_ACTION.equals(action)) {
				return doCheckStatus(request, model);
			}
			model.put("err", "invalidAction");
			return new ModelAndView(registrationAjaxView, model);
		} catch (Exception e) {
			// Any exception from the steps above becomes a model error carrying only its message.
			model.put("err", e.getMessage());
			return new ModelAndView(registrationAjaxView, model);
		}
	}

	protected ModelAndView doViewAction(HttpServletRequest request, Map<String, Object> model) {

		String returnAddress = request.getParameter("returnAddress");
		// An empty or non-internal return address falls back to "ng/options". An accepted one is
		// HTML-escaped before it goes into the model.
		if (StringUtils.isEmpty(returnAddress) || !RedirectionUtils.isLinkInternal(returnAddress)) {
			returnAddress = "ng/options";
		} else {
			returnAddress = HtmlUtils.htmlEscape(returnAddress);
		}
		model.put("returnAddress", returnAddress);
		List<VSphereServerInfo> serverInfo = registrationService.getServerInfo();
		model.put("serverInfo", serverInfo);
		return new ModelAndView("vsphere/vSphereUnregister", "model", model);
	}

	protected ModelAndView doUnregisterAction(HttpServletRequest request, Map<String, Object> model) {
		Integer serverId = null;
		// Fetched and set before the task starts, so a status request from this session can read
		// "Starting unregistration" while the POST is still waiting.
		RegistrationStatus status = getRegistrationStatus(request);
		status.setStatus("Starting unregistration");
		try {
			// A missing or non-numeric serverId throws NumberFormatException, which the catch
			// below reports with serverId still null.
			serverId = Integer.valueOf(request.getParameter("serverId"));
			logger.trace("Unregister vSphere  serverId: [{}]", serverId);
			// serverId is reassigned, so the anonymous class needs this separate final copy.
			final Integer fServerId = serverId;

			RegistrationServiceThread t = new RegistrationServiceThread(timeout) {

				@Override
				public Object executeMethod() {
					registrationService.unregisterService(fServerId, status);
					return null;
				}
			};

			// Execute
			taskExecutor.execute(t);
			// Wait
			t.waitForCompletion();
			// Checked before getError, so a timed-out run is reported as a timeout even if it
			// later fails.
			if (t.exceededWaitTime()) {
				// The unregistration keeps running in the background
				model.put("err", TIMEOUT_MESSAGE);
				model.put("error_desc", "timeout");
			} else if (t.getError() != null) {
				// Failed
				throw t.getError();
			} else {
				// Done
				model.put("msg", UNREGISTER_SUCCESS_MESSAGE);
			}
			return (new ModelAndView(registrationAjaxView, model));

		} catch (Throwable e) {
			// The message includes the exception's toString; serverId shows as "null" when parsing
			// failed.
			String errorTxt = "Unable to unregister VMware connection for serverId: [" + serverId + "]: " + e;
			logger.error(errorTxt, e);
			model.put("err", errorTxt);
		} finally {
			// Runs on success, failure and timeout alike. After a timeout the task may still hold
			// the old status object, but later status requests from this session get a new empty
			// one.
			statusMap.remove(request.getSession().getId());
		}
		return new ModelAndView(registrationAjaxView, model);
	}

	protected ModelAndView doCheckStatus(HttpServletRequest request, Map<String, Object> model) {
		// May create a new entry when none exists, such as after an unregister has finished and
		// removed its entry.
		RegistrationStatus status = getRegistrationStatus(request);
		model.put("msg", status.getStatus());
		return new ModelAndView(registrationAjaxView, model);
	}

	protected RegistrationStatus getRegistrationStatus(HttpServletRequest request) {
		// getSession() creates a session when none exists, so there is always an id to key on.
		String sessionId = request.getSession().getId();
		RegistrationStatus status = statusMap.get(sessionId);
		if (status == null) {
			status = new RegistrationStatus();
			statusMap.put(sessionId, status);
		}
		return status;
	}

}
