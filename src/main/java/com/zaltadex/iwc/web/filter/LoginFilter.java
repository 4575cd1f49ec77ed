/*
 * Servlet filter that decides, for each request, whether to pass it down the chain or to redirect
 * it. It reads the logged-in UserSession from the HTTP session and stores a remote central URL
 * once its time-based code checks out. It then weighs a set of path fragments and the
 * application's IDCState to continue the request or send it to a setup, upgrade, error or login
 * page. When the state is STARTED and no one is logged in, checkAutoLogin can build a UserSession
 * from details a wizard left in the session. saveCurrentURL keeps the first protected URL the user
 * asked for, and init must run first because it stores the FilterConfig and injects the code
 * service doFilter uses.
 */
package com.zaltadex.iwc.web.filter;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.HtmlSanitizationUtils;
import com.zaltadex.iwc.web.controller.CentralSession;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.utils.CookieUtils;
import com.telletix.dpa.security.TimeBasedCodeService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * This filter ensures that users come in the door thru the login page.
 * If a user tries to access any other page while not logged in then redirect to
 * the login page.
*/
public class LoginFilter implements Filter {

     // Get an instance of the Logger
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginFilter.class);

    /** The Constant MEGDIVIDER. */
    private static final int MEGDIVIDER = 1024 * 1024;

    /** The filter config. */
    private FilterConfig filterConfig;

    /** The time based code service. */
    @Autowired
    private TimeBasedCodeService timeBasedCodeService;

 	@Override
    public void destroy() {
 	    LOGGER.debug("destroy login filter");
	}

 	/**
 	 * Works in stages: memory logging, session timeout, anonymous Ajax bypass, session lookup,
 	 * central URL handling, path whitelist, IDCState checks, and finally continue or redirect to
 	 * login. Each path through the method ends in either chain.doFilter or a single sendRedirect
 	 * followed by return.
 	 */
 	@SuppressWarnings("restriction")
	@Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
 	    // The Runtime figures are gathered only when debug logging is on, so normal requests skip
 	    // this work.
 	    if (LOGGER.isDebugEnabled()) {
 	        LOGGER.debug("doFilter Start");
            long heapMaxSize = Runtime.getRuntime().maxMemory();
            long heapSize = Runtime.getRuntime().totalMemory();
            long freeSize = Runtime.getRuntime().freeMemory();
            // Used memory is committed heap minus its free part: with 512 M committed and 200 M
            // free, 312 M is logged.
            long usedMemory = heapSize - freeSize;
            // Integer division by MEGDIVIDER drops the fraction, so 1,572,864 bytes logs as 1 M.
            LOGGER.debug("Heap Max Size: {} M", heapMaxSize / MEGDIVIDER);
            LOGGER.debug("Heap Size: {} M", heapSize / MEGDIVIDER);
            LOGGER.debug("Heap Free Size: {} M", freeSize / MEGDIVIDER);
            LOGGER.debug("Used Memory: {} M", usedMemory / MEGDIVIDER);
 	    }
	    // authenticated can also be set by whitelisted paths or auto-login, while
	    // sessionAuthenticated comes only from the session, so later checks can tell a real login
	    // from a page that is merely let through.
	    boolean authenticated = false;
        // true when the session already holds an authenticated user
        boolean sessionAuthenticated = false;

        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        HttpServletResponse httpServletResponse = (HttpServletResponse)response;
        // getSession() with no argument creates a session when none exists, so the attributes read
        // below may be absent on a first request.
        HttpSession session = httpServletRequest.getSession();
        try {
            String tsProp = System.getProperty("com.zaltadex.tomcat.session.timeout");
            if (!StringUtils.isEmpty(tsProp)) {
                try {
                    // The property is in minutes and setMaxInactiveInterval takes seconds, so "30"
                    // becomes 1800. A non-numeric value only logs a warning and leaves the current
                    // timeout in place. The override is reapplied on every request.
                    int timeout = Integer.parseInt(tsProp);
                    session.setMaxInactiveInterval(timeout*60);
                    LOGGER.debug("session-timeout override (minutes):{}", timeout);
                } catch (NumberFormatException nfe) {
                    LOGGER.warn("system.properties 'com.zaltadex.tomcat.session.timeout' value is invalid.");
                }
            }
        } catch (Exception e) {
            //do nothing
        }
	       LOGGER.debug("request URI:{}", httpServletRequest.getRequestURI());
	        LOGGER.debug("session ID:{}", session.getId());
        // The path excludes the context path and query string, and every path-fragment test below
        // runs on it.
        String requestPath = getRequestPath(httpServletRequest);
        // Anonymous callers reach the Ajax endpoints in allowAjaxCall with no session or state
        // checks. A logged-in caller on the same paths goes through the normal checks instead.
        if (SecurityUtils.isAnonymousUser() && allowAjaxCall(httpServletRequest)) {
            chain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }

        // checkAutoLogin writes the same "userSession" attribute. A UserSession whose
        // getAuthenticated() is false leaves both flags false.
        UserSession st = (UserSession)session.getAttribute("userSession");
        if (st != null && st.getUserDetails() != null) {
        	LOGGER.debug("Have a userState, user: {} is authenticated: {}", st.getUserDetails().getUsername(), st.getAuthenticated());
            if (st.getAuthenticated()) {
                authenticated = true;
                sessionAuthenticated = true;
            }
        }

        String centralUrl = httpServletRequest.getParameter("centralUrl");
        // If some centralUrl is provided make sure it is valid (starts with http)
        if (centralUrl != null) {
            // The central URL is stored only when secCode is valid for that exact URL under the
            // time-based code service. Otherwise it is ignored with a warning.
            String secCode = httpServletRequest.getParameter("secCode");
            // Time based code must match the central url
            if (timeBasedCodeService.isValidCode(secCode, centralUrl)) {
                centralUrl = HtmlSanitizationUtils.escapeHtmlTags(centralUrl);
                if (centralUrl.trim().startsWith("http") && centralUrl.trim().endsWith("/iwc/central.cen")){
                    // The value is decoded only after it passes the checks, and the decoded form
                    // is what CentralSession keeps.
                    centralUrl = URLDecoder.decode(centralUrl, StandardCharsets.UTF_8);
                    CentralSession centralSession = CentralSession.get(httpServletRequest);
                    centralSession.setRemoteCentralUrl(centralUrl);
                } else { // Invalid centralUrl provide
                    LOGGER.warn("The centralUrl is invalid");
                }
            } else {   // Invalid secCode. Do not set central url
                LOGGER.warn("The secure code is invalid. Central URL not set.");
            }
        }
        // User already authenticated in central. Direct them to the central page
        if (CentralSession.get(httpServletRequest).getCentralUser() != null) {
                httpServletResponse.sendRedirect("central.cen");
                return;
          }

        ServletContext servletContext = filterConfig.getServletContext();

        // The repository name and user are refreshed when the context has no repoName yet or this
        // session has no UserSession. Context attributes are shared by every session, so the most
        // recent write wins.
        if (!StringUtils.hasText((String)servletContext.getAttribute("repoName")) || (st == null)) {
            servletContext.setAttribute("repoName", IDCStateProviderService.getRepositoryProperties().getName());
            // A username cookie takes priority over the user from the repository properties.
            String user = CookieUtils.getUserNameCookieValue(httpServletRequest.getCookies());
            if (!StringUtils.hasText(user)) {
                servletContext.setAttribute("repoUser", IDCStateProviderService.getRepositoryProperties().getUser());
            } else {
                servletContext.setAttribute("repoUser", user);
            }
        }

        // Each fragment test uses indexOf > 0. The servlet path starts with "/", so "/logoff.iwc"
        // gives index 1 and matches. These pages are served whatever the login or state.
        if ((requestPath.indexOf("idcStateError.iwc")) > 0) {
            authenticated = true;
        } else if ((requestPath.indexOf("upgrading.iwc")) > 0) {
            authenticated = true;
        } else if ((requestPath.indexOf("inProductEulaConfirmation.iwc")) > 0) {
            authenticated = true;
        } else if ((requestPath.indexOf("initialSetup.iwc")) > 0) {
            authenticated = true;
        } else if ((requestPath.indexOf("ajxTest.iwc")) > 0) {
            authenticated = true;
        } else if ((requestPath.indexOf("logoff.iwc")) > 0) {
            authenticated = true;
        } else if ((((requestPath.indexOf("licenseManager")) > 0)
                || ((requestPath.indexOf("licenseActivation")) > 0))
                && IDCStateProviderService.getState() == IDCState.REPO_MIGRATION_REQUIRED_NO_LICENSE) {
            // The license pages are open only while a migration is waiting for a license. In any
            // other state they fall through to the normal checks.
            authenticated = true;
        } else if (requestPath.indexOf("repoStartupMsg.iwc") > 0) {
            authenticated = true;
        } else if (sessionAuthenticated && authenticated) {
            // Reached only for a real session login on a non-whitelisted path.
            IDCState state = IDCStateProviderService.getState();
            if (state == IDCState.NO_REPOSITORY) {
                LOGGER.debug("Bad idc state: {}", IDCStateProviderService.getState());
                String errorPage = httpServletRequest.getContextPath() + "/idcStateError.iwc";
                String logoffPage = null;
                try {
                    // With context path "/app" this gives "%2Fapp%2Flogoff.iwc", so the page
                    // parameter survives as a single query value.
                    logoffPage = URLEncoder.encode(httpServletRequest.getContextPath() + "/logoff.iwc", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //do nothing
                }
                httpServletResponse.sendRedirect(errorPage + "?page=" + logoffPage + "&link=Repository Creation Wizard");
                return;
            }
            // A logged-in user in any state outside these five is demoted. The unauthenticated
            // block below then redirects them by state, and clearing sessionAuthenticated keeps
            // the later upgrade redirect from applying.
            if (state != IDCState.STARTED && state != IDCState.REPO_MIGRATION_COMPLETED
                    && state != IDCState.REPO_MIGRATION_FAILED && state != IDCState.REPO_MIGRATION_IN_PROGRESS
                    && state != IDCState.REPO_MIGRATION_REQUIRED) {
                authenticated = false;
                sessionAuthenticated = false;
            }
        }
        // Entered by anonymous requests and by users demoted above.
        if (!authenticated) {
            IDCState state = IDCStateProviderService.getState();
            if (state == IDCState.NO_REPOSITORY) {
                LOGGER.debug("No repository defined go to wizard ");
                httpServletResponse.sendRedirect(httpServletRequest.getContextPath()
                        + "/idcwizard.idc?_flowId=base-menu-flow");
                return;
            }
            // Non-STARTED states are tried in order: EULA, initial setup, upgrading, missing
            // license, then a group of tolerated states. Any other state goes to the error page.
            if (state != IDCState.STARTED) {
                if (state == IDCState.IN_PRODUCT_EULA_CONFIRMATION_REQUIRED) {
                    LOGGER.debug("In-product EULA confirmation required.");
                    httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/inProductEulaConfirmation.iwc");
                    return;
                }
                if (state == IDCState.INITIAL_SETUP_REQUIRED) {
                    LOGGER.debug("Initial DPA set up required.");
                    httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/initialSetup.iwc");
                    return;
                }
                if (state.isUpgrading()) {
                    LOGGER.debug("Upgrade in progress go to the upgrading page");
                    httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/upgrading.iwc");
                    return;
                }
                if (state == IDCState.REPO_MIGRATION_REQUIRED_NO_LICENSE) {
                    LOGGER.debug("Upgrade required no valid licnense go to the alternate License Manager page");
                    httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/licenseManager.iwc");
                    return;
                }
                // States in this list fall through to repoStartupMsg.iwc. For example NOT_STARTED
                // with context "/app" redirects to "/app/repoStartupMsg.iwc", while an unlisted
                // state goes to idcStateError.iwc carrying the encoded current URL.
                if (state != IDCState.REPO_MIGRATION_COMPLETED && state != IDCState.REPO_MACHINE_IMAGE_SETUP_IN_PROGRESS
                        && state != IDCState.REPO_MACHINE_IMAGE_SETUP_REQUIRED_COMPLETED
                        && state != IDCState.REPO_MACHINE_IMAGE_SETUP_CONNECTION_RETRY && state != IDCState.NOT_STARTED
                        && state != IDCState.IDC_CHECK_COMPLETE) {
                    LOGGER.debug("Bad idc state: {}", IDCStateProviderService.getState());
                    String currentUrl = WebUtils.getCurrentURL(httpServletRequest);
                    String errorPage = httpServletRequest.getContextPath() + "/idcStateError.iwc";
                    if (currentUrl != null) {
                        try {
                            currentUrl = URLEncoder.encode(currentUrl, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            //do nothing
                        }
                        errorPage = errorPage + "?page=" + currentUrl;
                    }
                    httpServletResponse.sendRedirect(errorPage);
                    return;
                }
                httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/repoStartupMsg.iwc");
                return;
            }
            // Reached only in the STARTED state. The call also clears the auto-login attributes
            // from the session, even when the path matches the whitelist below.
            authenticated = checkAutoLogin(httpServletRequest, session);
            // These login and utility pages set authenticated to true even when auto-login failed.
            if (((requestPath.indexOf("setLogger.iwc")) > 0)
                || ((requestPath.indexOf("ajxTest.iwc")) > 0)
                || ((requestPath.indexOf("login.jsp")) > 0)
                || ((requestPath.indexOf("login.iwc")) > 0)
                || ((requestPath.indexOf("tabChartNoSession.jsp")) > 0)
                || ((requestPath.indexOf("unicodeUtil.iwc")) > 0)
                || ((requestPath.indexOf("logoff.iwc")) > 0)) {
                LOGGER.debug("This is the Login or CreateAccount page, so let thru");
                authenticated = true;
            } else if (((requestPath.indexOf("tabChart.jsp")) > 0)
                        || ((requestPath.indexOf("tabChart.iwc")) > 0)) {
                LOGGER.debug("This is the tabChart.jsp, so redirect to a warning page");
                httpServletResponse.sendRedirect(httpServletRequest.getContextPath()
                        + "/pages/tabChartNoSession.jsp");
                return;
            }
        }
        if (authenticated) {
            LOGGER.debug("LoginFilter user is authenticated continue with request");
            // These repository-management pages are never served through this filter. Even
            // logged-in users are sent to main.iwc.
            if (((requestPath.indexOf("registerRepo.iwc")) > 0)
                    || ((requestPath.indexOf("manageRepo.iwc")) > 0)) {
                LOGGER.debug("This is not an PI page redirect to the main page");
                httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/main.iwc");
                return;
            }
            // The wizard.iwc exclusion matters because the redirect target contains "wizard.iwc";
            // without it the next request would be redirected again. Whitelisted visitors without
            // a session login are not redirected here.
            if (sessionAuthenticated && requestPath.indexOf("wizard.iwc") == -1
                    && IDCStateProviderService.getState().isUpgrading()) {
                LOGGER.debug("Ignite is being upgraded; redirecting to upgrade status wizard");
                httpServletResponse.sendRedirect(
                        httpServletRequest.getContextPath() + "/wizard.iwc?action=4");
                return;
            }

            // The headers stop browsers and proxies from caching protected pages, and an Expires
            // date of 0 marks the response as already expired.
            httpServletResponse.setHeader("Pragma", "no-cache");
            httpServletResponse.setHeader("Cache-Control", "no-cache");
            httpServletResponse.setHeader("Cache-Control", "no-store");
            httpServletResponse.setDateHeader("Expires", 0);
            chain.doFilter(httpServletRequest, httpServletResponse);
        } else {
            String gotoPage = "login.iwc";
            // The URL is saved before the redirect so the page first asked for can be restored
            // after login.
            saveCurrentURL(httpServletRequest);
            LOGGER.debug("LoginFilter redirecting to: {}", gotoPage);
            httpServletResponse.sendRedirect(httpServletRequest.getContextPath() +"/" +gotoPage);
        }
    }

    /**
     * Check if automatic login is possible from credentials provided during the initial setup.
     * @param request Current request
     * @param session Current session
     * @return true if the user already provided login credentials
     */
    private boolean checkAutoLogin(HttpServletRequest request, HttpSession session) {
        // guid selects a user from IDCStateProviderService, and the first element of that result
        // is compared, ignoring case, with the username stored under "_al_". Only a match creates
        // a UserSession under "userSession". The finally block removes "_al_" and
        // "originalPostParams" on every outcome, so stored credentials are used at most once.
        try {
            String guid = request.getParameter("guid");
            String[] user = null;
            if (guid != null) {
                user = IDCStateProviderService.getCurrentUser(guid);
            }
            IgniteUserDetails ud = (IgniteUserDetails) session.getAttribute("_al_");
            boolean alreadyLoggedIn = false;
            if (user != null && ud != null && user[0].equalsIgnoreCase(ud.getUsername())) {
                UserSession userSt = new UserSession(ud);
                LOGGER.debug("already provided login credentials in the wizard so let on thru");
                // Apply the time slice cookie, if any
                String tSlice = CookieUtils.getTimeSliceCookieValue(request.getCookies());
                if (tSlice != null) {
                    LOGGER.debug("Got ts cookie value is {}", tSlice);
                    userSt.setTimeSliceInterval(tSlice);
                }
                session.setAttribute("userSession", userSt);
                alreadyLoggedIn = true;
            }
            return alreadyLoggedIn;
        } finally {
            // The finally block runs on return and on exceptions alike, so a failed lookup still
            // clears the stored details.
            session.removeAttribute("_al_");
            session.removeAttribute("originalPostParams");
        }
    }

	@Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // This injects timeBasedCodeService from the Spring context bound to this servlet context.
        // doFilter needs it whenever a centralUrl parameter is present.
        SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, this.filterConfig.getServletContext());
        LOGGER.debug("Init login filter");
        LOGGER.debug("Real Path is {}", filterConfig.getServletContext().getRealPath("/"));
        // default repo type
        filterConfig.getServletContext().setAttribute("RepoTypeId", "1");
	}

	/**
	 * Only the first URL is kept, and an SSO login URL is never saved. If "/app/reports.iwc" is
	 * already saved, a later "/app/other.iwc" does not replace it, and "LOGIN.SSO" is skipped as
	 * well because the test lowercases the URL.
	 */
	private void saveCurrentURL(HttpServletRequest request) {
	 	String urline = WebUtils.getCurrentURL(request);
	 	Object savedUri = request.getSession().getAttribute("saved_uri");
	 	LOGGER.debug("Saving the uri to session: {}", urline);
	 	// Only keep the first saved url, and never the SSO login page.
	 	if ((urline != null) && (!urline.isEmpty()) && (savedUri == null) &&
	 	        (!urline.toLowerCase().contains("login.sso"))) {
            request.getSession().setAttribute("saved_uri", urline);
        }
	}

    /*
     * Ajax pages that anonymous users may call.
     */
    private boolean allowAjaxCall(HttpServletRequest hsReq) {
        // contains matches a fragment at any position, including the start, unlike the indexOf > 0
        // tests in doFilter.
        String path = getRequestPath(hsReq);
        return path.contains("ajxVmDescDialog.iwc")
                || path.contains("ajxAlertBlackoutTab.iwc")
                || path.contains("ajxIoDriveMapping.iwc")
                || path.contains("ajxInstanceManager.iwc")
                || path.contains("ajxIoThresholds.iwc");
    }

    /*
     * Path of the request inside the web application, decoded and without path parameters.
     */
    private static String getRequestPath(HttpServletRequest hsReq) {
        // Null parts count as empty. With an extension mapping, "/app/main.iwc" has servlet path
        // "/main.iwc" and null path info, so the result is "/main.iwc".
        String servletPath = hsReq.getServletPath();
        String pathInfo = hsReq.getPathInfo();
        return (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
    }
}
