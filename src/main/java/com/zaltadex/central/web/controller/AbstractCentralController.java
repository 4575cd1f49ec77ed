package com.zaltadex.central.web.controller;

import com.zaltadex.central.CentralFlags;
import com.zaltadex.central.CentralService;
import com.zaltadex.central.CentralUser;
import com.zaltadex.central.util.CentralUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.zaltadex.iwc.web.controller.CentralSession;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * An abstract controller for Central operations.
 */
public abstract class AbstractCentralController extends AbstractRepoController {

    private static final String ADMIN_USER = "adminUser"; 

	/**
	 * The CentralService.
	 */
	protected CentralService centralService;

	/**
	 * Final so subclasses cannot skip the user check or the host and page routing; they supply
	 * doHandleRequest instead.
	 */
	@Override
	public final ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		// Authentication runs before any routing, so unauthenticated requests never reach
		// doHandleRequest, even on the Central host or a management page.
		ModelAndView mv = validateUser(request);

		if (mv != null) {
			return mv;
		} else if (CentralFlags.isCentralHost(repoMgmtService)) {
			// Central Host
			return doHandleRequest(request, response);
		} else if (isManagementPage(request)) {
			return doHandleRequest(request, response);
		} else {
			// Any other page
			String referer = request.getHeader("Referer");
			// A missing or foreign Referer falls back to main.iwc, so a non-host server never
			// redirects the browser to another site.
			if (StringUtils.isEmpty(referer) || !isSameHostReferer(request, referer)) {
				return new ModelAndView(new RedirectView("main.iwc"));
			} else {
				return new ModelAndView(new RedirectView(referer));
			}
		}
	}

	/**
	 * Accepts a Referer only when it has no scheme and no authority (a relative reference), or
	 * when it is http/https and its host matches the request's server name, ignoring case. Port is
	 * not compared. An unparsable Referer counts as foreign.
	 */
	private boolean isSameHostReferer(HttpServletRequest request, String referer) {
		try {
			URI uri = new URI(referer);
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			return scheme != null
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Matches by substring on the lower-cased URI, so a path that only contains one of these names
	 * anywhere, or any query-free variant of it, is also treated as a management page.
	 */
	private boolean isManagementPage(HttpServletRequest request) {
		String uri = request.getRequestURI().toLowerCase();
		if (uri.contains("centralManage.cen".toLowerCase())
				|| uri.contains("updateServer.cen".toLowerCase())
				|| uri.contains("deleteServer.cen".toLowerCase())) {
			return true;
		}

		return false;
	}

	protected abstract boolean isAjaxCall(HttpServletRequest request);

	protected abstract ModelAndView doHandleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;

	/**
	 * Ignite users get the full model from the parent. Central users get a fresh map without the
	 * parent's entries, carrying only the flags and, when present, the username.
	 */
	@Override
	protected Map<String, Object> getModelMap(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> model;
		if (isIgniteUser()) {
			model = super.getModelMap(request, response);
			model.put("igniteUser", Boolean.TRUE);
			model.put(ADMIN_USER, isAdminUser());
		} else {
			model = new HashMap<String, Object>();
			model.put("igniteUser", Boolean.FALSE);
			model.put(ADMIN_USER, Boolean.FALSE);
			CentralUser user = getCentralUser(request);
			if (user != null) {
				model.put("username", user.getUserName());
			}
		}

		// remember the local central URL in the session
		if (centralService.isCentralHost()) {
			// The local Central URL is stored only once per session. An empty value is retried on
			// later requests, and a null result leaves the session unchanged.
			CentralSession cSession = CentralSession.get(request);
			if (StringUtils.isEmpty(cSession.getLocalCentralUrl())) {
				String localCentralUrl = CentralUtils.getLocalCentralUrl(request);
				if (localCentralUrl != null) {
					cSession.setLocalCentralUrl(localCentralUrl);
				}
			}
		}

		return model;
	}

    /**
     * Returns null, after logging, when the repository cannot be obtained, so callers must handle
     * null.
     */
    private Repository getRepositoryLocal() {
        Repository repository = null;
        try {
            repository = getRepository();
        } catch (Exception e) {
    		String errStr = getMessage("err.repo", new String[]{e.toString()});
    		String causedBy = "";
    		if (e.getCause() != null) {
    			causedBy = getMessage("err.caused.by", new String[]{e.getCause().toString()});
    		}
    		logger.error("{} {}", errStr, causedBy);
        }
        
        return repository;
    }

	/**
	 * Saves the current URL in the saved_uri session variable so the user
	 * can be sent back to this page after login. If it already exists then
	 * it is left unchanged.
	 * 
	 * @param request
	 */
	protected void saveCurrentURL(HttpServletRequest request) {
		// The first saved URL wins, so later unauthenticated page hits do not replace the page the
		// user was first sent from.
		if (request.getSession().getAttribute("saved_uri") == null) {
			String currentURL = WebUtils.getCurrentURL(request);
			logger.debug("Saving the uri to session: {}", currentURL);
			if (currentURL != null && !currentURL.isEmpty()) {
				request.getSession().setAttribute("saved_uri", currentURL);
			}
		}
	}

	/**
	 * Retrieves the <code>CentralUser</code> as stored in the
	 * <code>CentralSession</code> object.
	 * 
	 * @param request
	 *            the HttpServletRequest
	 * @return the user, or null if one has not been set
	 */
	protected CentralUser getCentralUser(HttpServletRequest request) {
		return CentralSession.get(request).getCentralUser();
	}
	
	/**
	 * Checks if the logged in user is Ignite user or Central user.
	 * 
	 * @return true if Ignite user else false
	 */
	protected boolean isIgniteUser() {
		return getIgniteUserDetails() != null;
	}
	
	/**
	 * Retrieves the Ignite or Central username.
	 * 
	 * @param request
	 *            The HttpServletRequest
	 * @return Ignite or Central username
	 */
	protected String getLoggedInUsername(HttpServletRequest request) {
		// Ignite credentials take priority over Central session credentials when both are present.
		IgniteUserDetails userDetails = getIgniteUserDetails();
		if (userDetails != null) {
			return userDetails.getUsername();
		}
		
		CentralUser centralUser = getCentralUser(request);
		if (centralUser != null) {
			return centralUser.getUserName();
		}
		
		return null;
	}

	/**
	 * Checks the logged in user is Ignite or Central user. If Ignite user then
	 * retrieves password from User Details. If the user is Central user then
	 * from Central session.
	 * 
	 * @param request
	 * @return Ignite or Central password
	 */
	protected String getLoggedInPassword(HttpServletRequest request) {
		// Same precedence as getLoggedInUsername; returns null when no user is logged in.
		IgniteUserDetails userDetails = getIgniteUserDetails();
		if (userDetails != null) {
			return userDetails.getPassword();
		}
		
		CentralUser centralUser = getCentralUser(request);
		if (centralUser != null) {
			return centralUser.getPassword();
		}
		
		return null;
	}

	/**
	 * Checks for Central or Ignite user. If Ignite user then checks for admin 
	 * role. 
	 * 
	 * @return true for admin role else false.
	 */
	protected boolean isAdminUser() {
		// Only Ignite users can be administrators. Central users and a failed repository lookup
		// both yield false.
		if (isIgniteUser()) {
			Repository repository = getRepositoryLocal();
			return repository != null ? 
					repository.getIsRepositoryAdministrator() : false;
		}
		return false;
	}

	/**
	 * If no user has been logged in, this will check whether the requesting URL
	 * is an AJAX one.
	 * 
	 * @param request
	 *            the HttpServletRequest
	 * @return null if a user is logged in, a ModelAndView specifying need to
	 *         log in otherwise
	 */
	protected ModelAndView validateUser(HttpServletRequest request) {
		// A user counts as logged in when either an Ignite user or a Central user is present. Only
		// when neither exists is a login response built.
		if (SecurityUtils.getIgniteUserDetails() == null && getCentralUser(request) == null) {
			// if there was an ajax call, always respond with JSON, otherwise 
			// redirect to login
			if (isAjaxCall(request)) {
				// AJAX callers get JSON instead of a redirect, and the page saved for after login
				// is fixed to central.cen rather than the AJAX URL itself. Unlike saveCurrentURL,
				// this overwrites any saved_uri already present.
				request.getSession().setAttribute("saved_uri", "central.cen");
				Map<String, String> data = new HashMap<String, String>();
				data.put("nouser", "true");
				return new ModelAndView(new MappingJackson2JsonView(), data);
			} else {
				saveCurrentURL(request);
				return new ModelAndView(new RedirectView("login.iwc"));
			}
		}

		return null;
	}

	/**
	 * Spring setter method used to inject the <code>CentralService</code>
	 * 
	 * @param centralService
	 *            the <code>CentralService</code> interface to the Ignite
	 *            Central
	 */
	public void setCentralService(CentralService centralService) {
		this.centralService = centralService;
	}
	
	protected void handleException(Exception e, Map<String, Object> model) {
        	StringBuilder sb = new StringBuilder();
        	sb.append(e.getMessage());
        	if (e.getCause() != null) {
        		sb.append(" Root cause: ");
        		sb.append(e.getCause().getMessage());
        	}
        	logger.error(sb.toString());
        	// The model receives only the top-level message, which may be null; the cause is
        	// written only to the log.
        	model.put("error", e.getMessage());
	}
}
