/*
 * Gates a request on an SSO token and an Orion URL passed as request parameters. It looks up the
 * Orion integration entry for that URL and requires a service user on it, and it drops an existing
 * Orion service-user login tied to a different user id. It then asks the Orion server over SWIS to
 * validate the token. On a valid token it sets up a pre-authenticated login for the configured
 * service user when nobody is logged in, applies the session timeout and passes the request on.
 * Failed checks answer with 400 or 403, and any exception inside the validation block answers with
 * 503. All four setters must be called before filtering, because doFilter uses those fields
 * without null checks.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.telletix.dpa.orion.integration.OrionConnectionPortValidator;
import com.telletix.dpa.orion.integration.OrionIntegrationManager;
import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;
import com.telletix.informationservice.simpleclient.Swis;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter that checks if SSO token contains in current HTTP request, validates it, creates or destroy security context appropriately
 */
public class OrionSsoAuthenticationFilter extends GenericFilterBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrionSsoAuthenticationFilter.class);

    private RepositoryManager repoManager;

    private OrionIntegrationManager orionIntegrationManager;

    /**
     * Idle timeout in seconds, used both for the timeout sent with token validation and as the
     * HTTP session's max inactive interval.
     */
    private int orionSsoSessionTimeoutSecs;

    /**
     * Package-private, but set through setOrionConnectionPortValidator like the other
     * dependencies.
     */
    OrionConnectionPortValidator orionConnectionPortValidator;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Both casts assume an HTTP servlet request and response; any other type throws
        // ClassCastException here.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // Only parameter names are logged, so the token value does not reach the debug log.
        LOGGER.debug("Filtering URL {} with custom DPA SSO pre-authentication filter, parameters: {}", httpRequest.getRequestURI(), httpRequest.getParameterMap().keySet());
        String token = httpRequest.getParameter("token");
        String orionUrl = httpRequest.getParameter("orionUrl");
        // hasText rejects null, empty and whitespace-only values, so a request with token=%20 gets
        // 400 just like one with no token.
        if (!StringUtils.hasText(token) || !StringUtils.hasText(orionUrl)) {
            LOGGER.error("No token or Orion URL parameters provided");
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // A null result means no integration is configured for the URL exactly as the request
        // supplied it.
        OrionIntegrationConfig orionIntegrationConfigForOrionURL = getOrionIntegrationConfigForOrionURL(orionUrl);
        if (orionIntegrationConfigForOrionURL == null) {
            LOGGER.warn("Orion integration is not configured with specified Orion URL");
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String serviceUserId = orionIntegrationConfigForOrionURL.getServiceUserId();
        if (serviceUserId == null) {
            LOGGER.warn("No Orion service user is assigned to Orion integration entry related to specified Orion URL");
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Only a current Orion service-user login is checked; any other authenticated user keeps
        // their context untouched.
        if (SecurityUtils.isAuthenticated() && SecurityUtils.isOrionServiceUser()) {
            IgniteUserDetails igniteUserDetails = SecurityUtils.getIgniteUserDetails();
            // Example: the config's service user is "42" and the logged-in service user has id 7,
            // so the context and the "userSession" attribute are dropped. A non-numeric id throws
            // NumberFormatException here, outside the try, so it propagates to the caller.
            if (!Long.valueOf(serviceUserId).equals(igniteUserDetails.getId())) {
                SecurityContextHolder.clearContext();
                ((HttpServletRequest) request).getSession().removeAttribute("userSession");
            }
        }

        try {
            Swis swis = createSwis(orionIntegrationConfigForOrionURL);
            // Seconds are turned into milliseconds and formatted as a duration string for the
            // validation verb, so a 1800 s setting passes 1,800,000 ms.
            String timeout = DateTimeUtils.dateDifferenceInTime(0,orionSsoSessionTimeoutSecs * 1000, false, false);
            // Invokes the ValidateUserToken verb on the Orion.SSO entity with the token and
            // timeout, and maps the reply into ValidateUserTokenResponseVO.
            ValidateUserTokenResponseVO vo = swis.invoke(
                    "Orion.SSO", "ValidateUserToken", ValidateUserTokenResponseVO.class, token, timeout);
            // Both a null reply and IsValid=false are refused with 403.
            if (vo != null && vo.isValid) {
                // An existing authenticated login, such as a matching service user kept by the
                // check above, is reused instead of being replaced.
                if (!SecurityUtils.isAuthenticated()){
                    IgniteUserDetails principalById = getPrincipalById(serviceUserId);
                    // No credentials are stored; the authorities come from the repository's user
                    // details for the service user.
                    PreAuthenticatedAuthenticationToken token1 = new PreAuthenticatedAuthenticationToken(principalById, null, principalById.getAuthorities());
                    SecurityContextHolder.getContext().setAuthentication(token1);
                }

                // getSession() creates a session if there is none, and each validated request sets
                // its idle timeout again.
                httpRequest.getSession().setMaxInactiveInterval(orionSsoSessionTimeoutSecs);
                chain.doFilter(request, response);
            } else {
                LOGGER.warn("Received unexpected response from the SWIS validation verb");
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        } catch (Exception e) {
            LOGGER.error("Exception while validating SSO token, the session cancelled", e);
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Turns UsernameNotFoundException into IllegalArgumentException carrying the id;
     * RepositoryNotAccessibleException passes through unchanged.
     */
    private IgniteUserDetails getPrincipalById(String userId) throws RepositoryNotAccessibleException {
        try {
            return repoManager.getUserDetailsByUserId(userId);
        } catch (UsernameNotFoundException e) {
            throw new IllegalArgumentException("User with id '" + userId + "' was not found in the repository.", e);
        }
    }

    private OrionIntegrationConfig getOrionIntegrationConfigForOrionURL(String orionUrl) {
        return orionIntegrationManager.getConfiguredIntegration(orionUrl);
    }

    /**
     * The connection uses the URL stored in the config rather than the raw request parameter, with
     * the credential the integration manager holds for that config.
     */
    private Swis createSwis(OrionIntegrationConfig config) throws MalformedURLException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        NetworkCredential configuredIntegrationCredential = orionIntegrationManager.getConfiguredIntegrationCredential(config);
        String orionUrl = config.getOrionUrl();
        String userName = configuredIntegrationCredential.getUserName();
        String password = configuredIntegrationCredential.getPassword();
        return orionConnectionPortValidator.createSwisAfterPortValidation(orionUrl, userName, password);
    }

    public void setRepositoryManager(RepositoryManager repoManager) {
        this.repoManager = repoManager;
    }

    public void setOrionIntegrationManager(OrionIntegrationManager orionIntegrationManager) {
        this.orionIntegrationManager = orionIntegrationManager;
    }

    /**
     * Value is in seconds.
     */
    public void setOrionSsoSessionTimeout(int seconds) {
        this.orionSsoSessionTimeoutSecs = seconds;
    }

    public void setOrionConnectionPortValidator(OrionConnectionPortValidator orionConnectionPortValidator) {
        this.orionConnectionPortValidator = orionConnectionPortValidator;
    }
}
