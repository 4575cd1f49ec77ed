/*
 * Serves the login page and finishes login attempts; apart from the upgrade-owner check, it never
 * checks passwords itself and instead reads the outcome Spring Security left in the security
 * context and in the SPRING_SECURITY_LAST_EXCEPTION request or session attribute. handleRequest
 * wraps the request so parameters saved on the session under originalPostParams fill in missing
 * ones. handleRequestImpl builds a model of login-page flags from repository parameters, then
 * answers SSO attempts with JSON, or checks a form submission and either stores a UserSession and
 * redirects, or hands the failure to processException. processException turns each exception type
 * into the login view with an error, a redirect, or the generic error view.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.central.CentralFlags;
import com.zaltadex.central.CentralUser;
import com.zaltadex.idc.ldap.DpaLdapName;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.repo.CommonRepositoryProperties;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.security.AmbiguousUsernameException;
import com.zaltadex.iwc.security.IgnitePasswordEncoder;
import com.zaltadex.iwc.security.InvalidPasswordException;
import com.zaltadex.iwc.security.ManagerUserCredentialsException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ArrayUtils;
import org.ietf.jgss.GSSException;
import org.opensaml.saml.common.SAMLException;
import org.opensaml.saml.common.SAMLRuntimeException;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.ldap.AuthenticationException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml2.Saml2Exception;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;
import org.springframework.security.web.csrf.CsrfException;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * LoginController handles login form submissions and renders the login page,
 * reporting authentication failures raised by Spring Security.
 */
public class LoginController extends ApplicationObjectSupport implements Controller {
	/**
	 * General diagnostic logger for page flow and failures.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LoginController.class);
	/**
	 * Separate logger category under the security package name, so authentication-exception
	 * details can be turned on independently of LOGGER.
	 */
	private static final Logger securityLogger = LoggerFactory
			.getLogger("com.zaltadex.iwc.security.LoginController");
	/**
	 * Key looked up in the saved original POST parameters to tell that a failed login came from a
	 * posted SAML response.
	 */
	private static final String SAML_RESPONSE_KEY = "SAMLResponse";

	/**
	 * Used for the repository name, the user-manager-only check, the SAML group check and the
	 * central-host test.
	 */
	private RepositoryManagementService repositoryManagementService;
	/**
	 * Only used to encode the password handed to CentralUser before the redirect to the central
	 * page.
	 */
	private IgnitePasswordEncoder encoder;
	/**
	 * Consulted only in the central redirect branch, which is skipped when a license
	 * overallocation exists.
	 */
	private LicenseStateService licenseStateService;
	/**
	 * Supplies every login-page flag; all of them are read again on each request.
	 */
	private IgniteParameterService parameterService;

	public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
		this.repositoryManagementService = repositoryManagementService;
	}

	public void setLicenseStateService(LicenseStateService licenseStateService) {
		this.licenseStateService = licenseStateService;
	}

	public void setPasswordEncoder(IgnitePasswordEncoder encoder) {
		this.encoder = encoder;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	/**
	 * Wraps the request so that original POST parameters stored on the session are used,
	 * and removes them from the session afterwards.
	 */
	@Override
	public ModelAndView handleRequest(final HttpServletRequest oldRequest, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			// The wrapper reads originalPostParams once, when it is built, so the removal in the
			// finally block cannot affect this request.
			return handleRequestImpl(new HttpServletRequestWrapper(oldRequest), response);
		} finally{
			// Runs even when handleRequestImpl throws, so saved POST parameters apply to exactly
			// one request; getSession() creates a session if none exists.
			oldRequest.getSession().removeAttribute("originalPostParams");
		}
	}

	/**
	 * Branch order matters: an SSO attempt is answered first, then a form submission, then an
	 * exception pending from an earlier request, and only otherwise is the plain login page
	 * rendered with the flags collected here.
	 */
	private ModelAndView handleRequestImpl(HttpServletRequestWrapper request, HttpServletResponse response) {
		Map<String, Object> model = new HashMap<>();

		// Each flag becomes a model key read by the login view.
		boolean showDomain = parameterService.getRepositoryParameterValue(Parameter.LOGIN_SHOW_DOMAIN_NAME).getBoolean();
		model.put("showDomain", showDomain);
		boolean showVersion = parameterService.getRepositoryParameterValue(Parameter.LOGIN_SHOW_DPA_VERSION).getBoolean();
		model.put("showVersion", showVersion);
		boolean showRepo = parameterService.getRepositoryParameterValue(Parameter.LOGIN_SHOW_REPO_NAME).getBoolean();
		model.put("showRepo", showRepo);
		boolean fillRepoUserOnLogin = parameterService.getRepositoryParameterValue(Parameter.LOGIN_FILL_REPO_USER).getBoolean();
		boolean fillUser = parameterService.getRepositoryParameterValue(Parameter.LOGIN_FILL_USER).getBoolean();
		// LOGIN_FILL_REPO_USER is exposed under the key fillUserOnFirstLogin; fillUser is also
		// used later to decide whether a username cookie is written.
		model.put("fillUserOnFirstLogin", fillRepoUserOnLogin);
		model.put("fillUser", fillUser);
		boolean browserWarning = parameterService.getRepositoryParameterValue(Parameter.BROWSER_SUPPORT_WARNING).getBoolean();
		model.put("browserSupportWarningEnabled", browserWarning);

		// Read from a JVM system property with default false, separately from the
		// SecurityUtils.isSamlEnabled check used in the submission branch.
		boolean isSamlEnabled = SystemPropertiesUtils
				.getBooleanProperty("com.zaltadex.security.saml.enabled", false);
		model.put("isSamlEnabled", isSamlEnabled);
		model.put("samlLoginUriSuffix", "/saml2/authenticate/saml2login");

		// Product usage
		final boolean productUsageOptIn = parameterService.getRepositoryParameterValue(
				Parameter.PRODUCT_BEHAVIOR_OPT_IN).getBoolean();
		model.put("productBehaviorOptIn", productUsageOptIn);
		// Account identifier and feature version passed to the page for product usage reporting,
		// alongside the application version.
		String accountIdForPendo = parameterService.getRepositoryParameterValue(Parameter.SWIP_USER_UUID).getString();
		model.put("accountIdForPendo", accountIdForPendo);
		model.put("pendoFeatureVersion", "v1");
		model.put("igniteVersion", IWC.getVersion());

		boolean lastSamlLoginFailed = false;
		// processException sets this to "true" before redirecting back here after a SAML failure;
		// it is removed once read so the error shows on one page load only, e.g. "true" sets
		// customError, any other string leaves no error.
		Object attribute = request.getSession().getAttribute("lastSamlLoginFailed");
		if(attribute != null && attribute instanceof String ) {
			lastSamlLoginFailed = Boolean.parseBoolean((String) attribute);
			request.getSession().removeAttribute("lastSamlLoginFailed");
		}
		if(lastSamlLoginFailed) {
			model.put("customError", getMessageSourceAccessor().getMessage("saml.authentication.error"));
		}

		// The domain is derived from the LDAP base DN and lowercased; it stays null when the DN
		// cannot be parsed.
		if (SecurityUtils.isLdapEnabled()) {
			String domainName = getAdDomain();
			if (StringUtils.hasText(domainName)) {
				domainName = domainName.toLowerCase();
			}
			model.put("ssoEnabled", SecurityUtils.isSsoEnabled());
			model.put("domainName", domainName);
			model.put("isAd", SecurityUtils.isAd());
		}

		// Entered only when SSO is enabled and the request is a SPNEGO attempt or its original URL
		// targets login.sso.
		if (SecurityUtils.isSsoEnabled() && isSsoAuthenticationAttempt(request)) {
			// remove the saved request information since we are going to handle the request and return value here
			request.getSession().removeAttribute("SPRING_SECURITY_SAVED_REQUEST");

			if(request.getAttribute("_OURL_") != null) {
				String url = request.getAttribute("_OURL_").toString();

				// A GET to login.sso is not handled here: redirect to main.iwc when already
				// authenticated, otherwise back to login.iwc.
				if("GET".equals(request.getRequest().getMethod()) && url.toLowerCase().contains("login.sso")) {
					if (SecurityUtils.isAuthenticated()) {
						return new ModelAndView(new RedirectView("main.iwc"));
					}
					else {
						return new ModelAndView(new RedirectView("login.iwc"));
					}
				}
			}

			// Return the SSO result as JSON
			Map<String,Object> returnJson = new HashMap<>();
			// Success returns JSON such as {"success":"main.iwc"} for the client to navigate to.
			if (SecurityUtils.isAuthenticated()) {
				returnJson.put("success", getSavedURI(request));
				return new ModelAndView(new MappingJackson2JsonView(), returnJson);
			} else {
				// When not authenticated and no exception is pending, control falls through to the
				// form-submission check below.
				Throwable t = checkRequestForException(request);
				if (t != null) {
					String msg = t.getMessage();
					// Message choice: a GSS or privileged-action failure anywhere in the stack
					// gives the localized SSO message; a bad-credentials error with an LDAP cause
					// gives the LDAP message; anything else keeps the exception's own message.
					if (isSsoException(t)) {
						msg = getMessageSourceAccessor().getMessage("err.login.sso.failed");
					} else if (t instanceof ManagerUserCredentialsException){
						msg = t.getMessage();
					} else if (t instanceof BadCredentialsException) {
						// TODO - Is it possible that msg is already set to something equivalent to the following getMessageFromException(...)
						Throwable cause = t.getCause();
						if (cause instanceof AuthenticationException)	{
							msg = LdapUtils.getMessageFromException((AuthenticationException) cause, false);
						}
					}
					returnJson.put("failure", msg);
					return new ModelAndView(new MappingJackson2JsonView(), returnJson);
				}
			}
		} // end SSO
		// Check if this is a form submission from an attempted login.
		if (isFormSubmission(request)) { // SUBMISSION

			String user = request.getParameter("user");
			// The password stays null when the parameter is absent in both the request and the
			// saved parameters.
			char[] passwordChars = (request.getParameter("password") != null) ? request.getParameter("password")
					.toCharArray() : null;
			// Fixed to "<default>", so checkForSpringSecurityException always takes its
			// repository-name branch.
			String repoSelected = "<default>";

			// When the security context already holds user details, they supply any user or
			// password missing from the form.
			IgniteUserDetails oidcDetails = SecurityUtils.getIgniteUserDetails();
			if (oidcDetails != null) {
				if (StringUtils.isEmpty(user)) {
					user = oidcDetails.getUsername();
				}

				if(StringUtils.isEmpty(passwordChars)) {
					passwordChars = (oidcDetails.getPassword() == null) ?  null : oidcDetails.getPassword().toCharArray();
				}
			}

			LOGGER.debug("This is a form submission [user={}, repo={}]", user, repoSelected);

			// Three outcomes: an empty user only triggers the SAML check and then falls through to
			// the login page, a user without a password returns the page with an error, and a user
			// with a password goes through the full check.
			if ((user == null || user.isEmpty())) {
				// Only when neither field arrived at all; an empty string does not count.
				if( user == null && passwordChars == null && SecurityUtils.isSamlEnabled()) {
					// If no user data is provided via form contents check whether we can
					// authenticate SAML user and if so return to client.
					// check for authentication failure status in session and display error message accordingly.
					try {
						checkForSpringSecurityException(request, user, repoSelected);
					} catch (Exception e) {
						return processException(e, request, model, user, passwordChars);
					}
				}
			} else if (passwordChars == null || passwordChars.length == 0) {
				// password must be entered
				LOGGER.debug("Go to page login with no password.");
				model.put("user", user);
				model.put("errKey", "err.password.does.not.exist");
				return new ModelAndView("login", "model", model);
			} else {
				// Captured before the checks because the SAML group test, the username cookie and
				// the new UserSession all use these same details.
				final IgniteUserDetails igniteUserDetails = SecurityUtils.getIgniteUserDetails();

				// Treat the request as a login submission and report any errors back to the user.
				try {
					// A SAML user whose groups are not registered in DPA cannot log in; report it.
					if (igniteUserDetails != null
							&& igniteUserDetails.isSamlUser()
							&& !repositoryManagementService.isSamlUserGroupRegisteredInDpa(igniteUserDetails)) {
						// Thrown into the catch below so it follows the same path as exceptions
						// raised by Spring Security.
						NoMatchingGroupsFoundException ePrime = new NoMatchingGroupsFoundException(
								igniteUserDetails.getUsername());
						LOGGER.error(ePrime.getMessage(), ePrime);
						throw ePrime;
					}
					
					// Returns normally only when no authentication exception is pending; otherwise
					// it throws a more specific exception for processException.
					checkForSpringSecurityException(request, user, repoSelected);
				} catch (Exception e) {
					// For a SAML user without matching groups, keep the exception on the session and
					// clear the security context and user session so the next request is not treated
					// as already authenticated.
					if (igniteUserDetails != null && igniteUserDetails.isSamlUser()
							&& e instanceof NoMatchingGroupsFoundException) {
						// Stored on the session so a later non-submission request reports it
						// through the branch that checks NoMatchingGroupsFoundException.
						request.getSession().setAttribute("SPRING_SECURITY_LAST_EXCEPTION", e);
						try {
							// Clearing the context and the user session keeps isFormSubmission
							// from treating the next request as an already completed login.
							SecurityContextHolder.clearContext();
							request.getSession().removeAttribute("userSession");
						} catch(Exception ex) {
							// safe to ignore this exception, we can continue here
						}
					}

					return processException(e, request, model, user, passwordChars);
				}

				try {
					// During a repository upgrade only the repository owner may log in; the user
					// is compared ignoring case.
					if (IDCStateProviderService.getState().isUpgrading()) {
						// A mismatch throws a plain Exception, which processException shows
						// through the generic error view.
						validateAdminUserForUpgrade(user, passwordChars);
					}

					if (fillUser && igniteUserDetails != null) {
						boolean secure = request.getRequest().isSecure();
						// The cookie carries the authenticated username and is marked secure only
						// when the request came over HTTPS.
						Cookie userCookie = CookieUtils.createUserNameCookie(igniteUserDetails.getUsername(), secure);
						response.addCookie(userCookie);
					}
				} catch (Exception e) {
					return processException(e, request, model, user, passwordChars);
				}

				// Successful login: store a user session.
				UserSession us = new UserSession(igniteUserDetails);
				String timeSliceInterval = CookieUtils.getTimeSliceCookieValue(request.getCookies());
				if (timeSliceInterval != null){
					LOGGER.debug("Got ts cookie value is {}", timeSliceInterval);
					us.setTimeSliceInterval(timeSliceInterval);
				}
				request.getSession().setAttribute("userSession", us);

				// Redirect user to their attempted page after login succeeds.
				String nextPage = getSavedURI(request);
				LOGGER.debug("Go to page {}", nextPage);
				return new ModelAndView(new RedirectView(nextPage));
			}
		} else {
			// Not a submission: only four exception types stored by earlier requests are reported,
			// each removed from the session first so it shows once; any other pending exception
			// leaves the plain login page.
			Throwable t = checkRequestForException(request);
			if (t != null) {
                if (t instanceof NoMatchingGroupsFoundException) {
                    IgniteUserDetails details = SecurityUtils.getIgniteUserDetails();

                    String username = null;
                    if (details != null) {
                        username = details.getUsername();
                    }
				    request.getSession().removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
					// The username comes from the current security context, since no form data
					// exists on this path.
					return processException((NoMatchingGroupsFoundException)t, request, model, username, null);
				} else if (t instanceof RepositoryAccessException) {
					request.getSession().removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
					return processException((RepositoryAccessException)t, request, model, null, null);
				} else if (t instanceof CsrfException) {
					request.getSession().removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
					return processException((CsrfException)t, request, model, null, null);
				} else if (t instanceof Saml2AuthenticationException) {
					request.getSession().removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
					return processException((Exception) t, request, model, null, null);
				}
			}
		}

		// If we get here we want to stay on the login page for this request
		// Default display to the Login page
		LOGGER.debug("Go to page login");

		// A non-empty ce parameter in the URL shows the generic invalid-login error on the page.
		String contextError = request.getParameter("ce");
		if (!StringUtils.isEmpty(contextError)) {
			// There was a context error in the URL.
			model.put("errKey", "err.login.invalid");
		}

		// Boolean.getBoolean is true only when that system property equals "true" ignoring case;
		// both demo values must have text before either is filled in.
		if (model.get("user") == null && Boolean.getBoolean("com.zaltadex.ignite.demoMode")) {
			String demoUser = System.getProperty("com.zaltadex.ignite.demoModeUser");
			String demoPassword = System.getProperty("com.zaltadex.ignite.demoModePassword");
			if (StringUtils.hasText(demoUser) && StringUtils.hasText(demoPassword)) {
				model.put("user", demoUser);
				model.put("password", demoPassword);
			}
		}

		return new ModelAndView("login", "model", model);
	}

	/**
	 * Default target is main.iwc, or ng/options when the repository is user-manager-only;
	 * repository errors are logged and keep the default.
	 */
	private String getSavedURI(HttpServletRequestWrapper request) {
		String nextPage = "main.iwc";
		try {
			if(repositoryManagementService.getRepository().isUserManagerOnly()) {
				nextPage = "ng/options";
			}
		} catch (RepositoryNotAccessibleException | RepositoryAccessException e) {
			LOGGER.error("Unable to authenticate. Repository not accessible.", e);
		}

		// saved_uri wins; otherwise the redirect URL of the Spring saved request is used.
		String savedURI = (String) request.getSession().getAttribute("saved_uri");
		if (StringUtils.isEmpty(savedURI)) {
			DefaultSavedRequest dsr = (DefaultSavedRequest) request.getSession().getAttribute(
					"SPRING_SECURITY_SAVED_REQUEST");
			if (dsr != null) {
				savedURI = dsr.getRedirectUrl();
			}
		}

		if (savedURI != null && !savedURI.isEmpty()) {
			// A saved URI containing login.sso is ignored, e.g. "reports.iwc" is returned while
			// "LOGIN.SSO?x" yields the default, and saved_uri is cleared in both cases.
			if (!savedURI.toLowerCase().contains("login.sso")){
				nextPage = savedURI;
			}
			request.getSession().removeAttribute("saved_uri");
		}

		return nextPage;
	}

	private boolean isFormSubmission(HttpServletRequestWrapper req) {
		if(req.isPost()){
			return true;
		}

		boolean existingSession = req.getSession().getAttribute("userSession") != null;
		Authentication auth = SecurityUtils.getAuthentication();

		// A request already authenticated before reaching this controller, without a UserSession,
		// is treated as a submission so the session is created here.
		if(!existingSession && auth != null && auth.isAuthenticated()) {
			//If authenticated but the user is anonymous then we did not really authenticate
			for(GrantedAuthority authority : auth.getAuthorities()) {
				// An anonymous token also counts as authenticated, so it is excluded explicitly.
				if("ROLE_ANONYMOUS".equals(authority.getAuthority())) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Turns a pending Spring Security authentication failure into a more specific exception for
	 * processException, and returns quietly when there is none.
	 */
	private void checkForSpringSecurityException(HttpServletRequestWrapper request, String user, String repoSelected)
			throws RepositoryAccessException, RepositoryNotAccessibleException
	{
		Throwable t = checkRequestForException(request);

		// If login failed, store the repo name and the user cookie value on the servlet context.
		if(t != null && t instanceof org.springframework.security.core.AuthenticationException) {
			org.springframework.security.core.AuthenticationException ae = (org.springframework.security.core.AuthenticationException) t;
			securityLogger.debug("AuthenticationException: {}", ae.toString() );

			// These values go on the ServletContext, which is shared by every session of the
			// application, not just this user's.
			if ("<default>".equals(repoSelected)) {
				String repoName = repositoryManagementService.getRepositoryName();
				if (repoName != null) {
					ServletContext context = request.getSession().getServletContext();
					context.setAttribute("repoName", repoName);
					Cookie[] cookies = request.getCookies();
					context.setAttribute("repoUser", CookieUtils.getUserNameCookieValue(cookies));
				}
			}

			// If any of these exceptions occurred, we would rather throw them than just
			// report that Ldap credentials are invalid.
			if ((ae instanceof AmbiguousUsernameException)
					|| (ae instanceof ManagerUserCredentialsException)
					|| (ae instanceof AuthenticationServiceException)) {
				throw ae;
			} else if (ae instanceof BadCredentialsException) {
				// A bad-credentials error without an LDAP cause is not rethrown here and falls
				// through to the checks below.
				Throwable cause = ae.getCause();
				if (cause instanceof AuthenticationException) {
					String message = LdapUtils.getMessageFromException((AuthenticationException) cause, false);
					String adErrvalue = null;
					if (SecurityUtils.isAd()) {
						// The AD error code is only extracted on Active Directory; otherwise the
						// exception carries a null code.
						adErrvalue = LdapUtils.getAdErrorCodeFromException((AuthenticationException) cause);
					}
					throw new LdapCredentialsException(message, adErrvalue, cause);
				}
			} 

			// Repository exceptions anywhere in the cause chain take priority over the generic
			// credential error.
			Throwable cause = ExceptionUtils.findExceptionOrSubclassInStack(RepositoryAccessException.class, ae);
			if (cause != null && cause instanceof RepositoryAccessException) {
				throw (RepositoryAccessException)cause;
			} else {
				cause = ExceptionUtils.findExceptionOrSubclassInStack(RepositoryNotAccessibleException.class, ae);
				if (cause != null) {
					throw (RepositoryNotAccessibleException)cause;
				}
			}

			// When the failed request was a posted SAML response, the failure is reported as SAML
			// so processException redirects with the SAML error flag.
			if (request.origRequestMap != null && request.origRequestMap.containsKey(SAML_RESPONSE_KEY)) {
				throw new Saml2Exception("Error occurred while authenticating SAML User");
			}

			// Fallback for any other authentication failure.
			throw new InvalidRepositoryCredentialsException(user);
		}
	}

	/**
	 * The username is compared ignoring case and the password exactly against the repository
	 * owner's credentials; callers reach this only with a non-empty user and password.
	 */
	private void validateAdminUserForUpgrade(String user, char[] passwordChars) throws Exception {
		CommonRepositoryProperties repoProps = IDCStateProviderService.getRepositoryProperties();
		if (!user.equalsIgnoreCase(repoProps.getUser())
				|| !new String(passwordChars)
				.equals(repoProps.getCredentialsSupplier().getStringPassword())) {
			throw new Exception("Repository is currently being upgraded.  "
					+ "Please login as the Repository owner to view the upgrade status.");
		}
	}

	/**
	 * Not a servlet wrapper: it exposes only the calls this controller needs, adding a fallback to
	 * the original POST parameters saved on the session.
	 */
	private static class HttpServletRequestWrapper {
		HttpServletRequest request;
		HashMap<String, String> origRequestMap;

		public HttpServletRequestWrapper(HttpServletRequest request) {
			this.request = request;
			try {
				//If we are proxied, check if the original request is stored on the session
				origRequestMap = (HashMap<String, String>) request.getSession().getAttribute("originalPostParams");
			} catch (Exception e) {
				//Safe to ignore, origRequestMap won't be set
			}
		}

		public HttpServletRequest getRequest() {
			return request;
		}

		public HttpSession getSession() {
			return request.getSession();
		}

		public Object getAttribute(String name) {
			return request.getAttribute(name);
		}

		public Cookie[] getCookies() {
			return request.getCookies();
		}

		/**
		 * The live request wins, even with an empty value; e.g. a missing user parameter with the
		 * saved map holding user=alice returns alice.
		 */
		public String getParameter(String name) {
			String value = request.getParameter(name);
			if ((value == null) && (origRequestMap != null)) {
				value = origRequestMap.get(name);
			}
			return value;
		}

		public boolean isPost() {
			boolean isPost = "POST".equals(request.getMethod());
			if (!isPost && origRequestMap != null) {
				// The saved map records the original HTTP method under the key getMethod.
				isPost = "POST".equals(origRequestMap.get("getMethod"));
			}
			return isPost;
		}
	}

	/**
	 * Returns null when the base DN cannot be parsed, after logging a warning.
	 */
	private String getAdDomain() {
		try {
			return LdapUtils.getDomainFromDistinguishedName(new DpaLdapName(SecurityUtils.getLdapBaseDn()));
		} catch (InvalidNameException e) {
			LOGGER.warn("Unable to parse ldapBaseDn to determine LDAP server's base domain");
		}
		return null;
	}

	/**
	 * The exception is rethrown inside the try so the catch clauses below dispatch on its type;
	 * every path yields a view, and only the SAML branch sets a flag for the next request.
	 */
	public ModelAndView processException(Exception e,  HttpServletRequestWrapper request,
										 Map<String, Object> model, String user, char[] passwordChars) {
		ModelAndView modelAndView;
		try{
			LOGGER.debug("Processing login exception...", e);

			//BEGIN This is the main error handling block for all authentication failures
			if (e instanceof org.springframework.security.core.AuthenticationException
					&& !(e instanceof AmbiguousUsernameException)
					&& !(e instanceof ManagerUserCredentialsException)) {

				// The root cause decides whether the failure is a SAML one and is named in the
				// message.
				Throwable cause = ExceptionUtils.getRootException(e);

				if (e instanceof Saml2AuthenticationException) {
					LOGGER.error("Saml2AuthenticationException occurred while authenticating SAML user: {} ",
							e.getMessage());
					// A Saml2AuthenticationException is itself a Spring authentication exception,
					// so it is rethrown unchanged to reach the SAML catch below.
					throw e;
				} else if (cause instanceof Saml2Exception || cause instanceof SAMLException ||
						cause instanceof SAMLRuntimeException || cause instanceof Saml2AuthenticationException ||
						cause instanceof DecryptionException){
					LOGGER.error("Exception occurred while authenticating SAML user: {} ", cause.getMessage());
					throw new Saml2Exception(e);
				}

				// Produces a message such as the localized LDAP error text followed by
				// "(CommunicationException)", wrapped in an exception whose error code is "-1".
				String message = getMessageSourceAccessor().getMessage("ldap.authentication.error") +
						" (" + cause.getClass().getSimpleName() + ")";
				LOGGER.debug("Rethrowing as UnexpectedLdapException...");
				throw new UnexpectedLdapException(message, e);
			}

			// Every other exception, including CsrfException and repository exceptions, is
			// rethrown unchanged for the catches below.
			throw e;
			//END This is the main error handling block for all authentication failures

		}   catch (AmbiguousUsernameException aue) {
			//BEGIN Handle ambiguous user errors
			StringBuilder sb = new StringBuilder();
			// The message contains HTML line breaks and example username formats for the user to
			// pick from.
			sb.append("Multiple domain users found with name '").append(aue.getUsername())
					.append("'.<br/>")
					.append("To login, specify the fully-qualified domain username using one of the following formats:")
					.append("<br>").append("username@domain.local")
					.append("<br>").append("username@childdomain.domain.local");

			model.put("user", user);
			model.put("customError", sb);

			modelAndView = new ModelAndView("login", "model", model);
			//END Handle ambiguous user errors
		} catch (ManagerUserCredentialsException muce) {
			//BEGIN credentials provided for the configured manager user are not valid.
			StringBuilder sb = new StringBuilder();
			String serverType = SecurityUtils.getServerTypeString();
			sb.append("Unable to access ").append(serverType).append(" server.")
					.append("<br/>").append("Error: ").append(muce.getMessage());

			// The user field is cleared, since the failure is with the configured manager account
			// rather than the person logging in.
			model.put("user", "");
			model.put("customError", sb);

			modelAndView = new ModelAndView("login", "model", model);
			//END credentials provided for the configured manager user are not valid.
		} catch (CsrfException ce) {
			//BEGIN csrf exception retry
			String errorMessage = getMessageSourceAccessor().getMessage("err.invalid.session.login");
			model.put("user", user);
			model.put("customError", errorMessage);
			modelAndView = new ModelAndView("login", "model", model);
			//END csrf exception retry
		} catch (InvalidPasswordException ipe) {
			String errorMessage = getMessageSourceAccessor().getMessage("err.login.invalid");
			model.put("user", user);
			model.put("customError", errorMessage);
			modelAndView = new ModelAndView("login", "model", model);
		} catch(RepositoryAccessException rae) {
			//BEGIN Invalid login
			//Save encoded user/password for Central and redirect to Central.
			if (CentralFlags.isCentralHost(repositoryManagementService) && ArrayUtils.isNotEmpty(passwordChars) &&
					!licenseStateService.getLicenseOverallocationExists()){
				String encodedPW = encoder.encode(String.valueOf(passwordChars));
				CentralUser centralUser = new CentralUser(user, encodedPW);
				CentralSession centralSession = CentralSession.get(request.getRequest());
				centralSession.setCentralUser(centralUser);
				//Save exception w/ http session to show error after redirect.
				request.getSession().setAttribute("SPRING_SECURITY_LAST_EXCEPTION", rae);

				// The existing saved_uri is kept if set, so the page originally requested survives
				// the trip through the central page.
				if(request.getSession().getAttribute("saved_uri") == null) {
					request.getSession().setAttribute("saved_uri", getSavedURI(request));
				}
				modelAndView = new ModelAndView(new RedirectView("central.cen"));
			} else {
				LOGGER.info("Go to page login with invalid login");

				boolean ldapAdPwChangeErr = false;
				// An UnexpectedLdapException carries code "-1", so on AD it is shown with its own
				// message, while elsewhere it gets the generic invalid-login text.
				if(rae instanceof LdapCredentialsException) {
					String errorCode = ((LdapCredentialsException) rae).getErrorCode();
					if(SecurityUtils.isAd() && StringUtils.isNotEmpty(errorCode)) {
						// AD codes other than 525 and 52e are reported with their message
						if(!"525".equals(errorCode) && !"52e".equalsIgnoreCase(errorCode)) {
							ldapAdPwChangeErr = true;
						}
					}
				}

				model.put("user", user);
				// This check can match because NoMatchingGroupsFoundException is a
				// RepositoryAccessException.
				if(rae instanceof NoMatchingGroupsFoundException) {
					model.put("errKey", "err.groups.invalid");
				} else if(ldapAdPwChangeErr) {
					String errMessage = "Login failed: " + rae.getMessage();
					model.put("customError", errMessage);
				} else {
					model.put("errKey", "err.login.invalid");
				}
				modelAndView = new ModelAndView("login", "model", model);
				//END Invalid login
			}
		} catch (Saml2AuthenticationException | Saml2Exception ex) {
			// The flag is read and removed near the start of handleRequestImpl on the redirected
			// request, which then shows the SAML error.
			request.getSession().setAttribute("lastSamlLoginFailed", "true");
			modelAndView = new ModelAndView("redirect:/login.iwc");
		} catch (Exception e1) {
			// Display a generic error page if a general error occurs.
			String defaultMsg = getMessageSourceAccessor().getMessage("err.login", new String[] { e1.toString() });
			String causeMsg = "";
			if (e1.getCause() != null) {
				causeMsg = getMessageSourceAccessor().getMessage("err.caused.by",
						new String[] { e1.getCause().toString() });
			}

			if (ExceptionUtils.exceptionExistsInStack(CommunicationException.class, e1)
					|| ExceptionUtils.exceptionExistsInStack(UnknownHostException.class, e1)) {
				// For network and host-lookup failures, class names of the exception and its root
				// cause replace the full exception text in the messages.
				Throwable cause = ExceptionUtils.getRootException(e1);
				defaultMsg = getMessageSourceAccessor().getMessage("err.login",
						new String[] { e1.getClass().getName() });
				causeMsg = getMessageSourceAccessor().getMessage("err.caused.by",
						new String[] { cause.getClass().toString() });
			}

			LOGGER.error("{} {}", defaultMsg, causeMsg, e1);
			model.put("error_title", getMessageSourceAccessor().getMessage("login.error.title"));
			model.put("error_desc", defaultMsg.trim());
			model.put("error_desc2", causeMsg.trim());
			// Uses the error view, not the login page, so the failure is shown without the login
			// form.
			modelAndView = new ModelAndView("error", model);
		}

		return modelAndView;
	}


	/**
	 * A _SPNEGO_ attribute parsing as true settles it; otherwise the original URL must contain
	 * login.sso, compared in lowercase.
	 */
	private boolean isSsoAuthenticationAttempt(HttpServletRequestWrapper request) {
		Object attribute = request.getAttribute("_SPNEGO_");
		boolean isSpnego = attribute != null && Boolean.parseBoolean(attribute.toString());

		if(!isSpnego && request.getAttribute("_OURL_") != null) {
			String url = request.getAttribute("_OURL_").toString();
			return url.toLowerCase().contains("login.sso");
		} else {
			return isSpnego;
		}
	}

	/**
	 * Check if the exception stack contains any of these exceptions which are related to SSO authentication.
	 */
	private boolean isSsoException(Throwable e) {
		if (e != null
				&& (ExceptionUtils.exceptionExistsInStack(GSSException.class, e)
				|| ExceptionUtils.exceptionExistsInStack(PrivilegedActionException.class, e))) {
			return true;
		}

		return false;
	}

	/**
	 * Check for a spring security failure attribute in the current request, or previous
	 * Returns the exception or null if none is found
	 */
	private Throwable checkRequestForException(HttpServletRequestWrapper request) {
		// The current request's attribute is checked first, then the session, which holds failures
		// from an earlier request or a redirect; values that are not Throwable are ignored.
		Object throwable = request.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");

		// fall back to the exception stored on the session
		if (throwable == null) {
			throwable = request.getSession().getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
		}

		if(throwable != null && throwable instanceof Throwable) {
			return (Throwable)throwable;
		}
		return null;
	}

	/**
	 * Always uses error code "-1", which is not one of the two AD codes treated as generic, so AD
	 * users see its message.
	 */
	private class UnexpectedLdapException extends LdapCredentialsException {
		private static final long serialVersionUID = -1380585185434644277L;

		public UnexpectedLdapException(String msg, Throwable t) {
			super(msg, "-1", t);
		}
	}

	/**
	 * A RepositoryAccessException that also carries the AD error code, null outside AD, for the
	 * message choice in processException.
	 */
	private class LdapCredentialsException extends RepositoryAccessException {
		private static final long serialVersionUID = -1380585185434644276L;
		private String errorCode;

		public LdapCredentialsException(String msg, String errCode, Throwable t) {
			super(msg, t);
			errorCode = errCode;
		}

		public String getErrorCode() {
			return errorCode;
		}
	}
}
