/*
 * Logs a user in from a one-time token passed in the "tkn" request parameter. autoLogin asks the
 * CustomTokenProvider for the holder mapped to that token; the provider removes the entry as it
 * returns it. When extended security is on, the value CentralUtils.getUserAgent reads from the
 * current request must also match the value stored with the token. Only then does autoLogin build
 * a CustomAuthenticationToken from the held user details. afterPropertiesSet rejects a missing
 * provider. loginFail and loginSuccess do nothing, so nothing is written back to the response.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.central.util.CentralUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.util.Assert;

public class CustomTokenBasedRememberMeServices implements InitializingBean, RememberMeServices {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    public static final String TOKEN_LOGIN_KEY = "tkn";

    private CustomTokenProvider centralAuthToken;
    /**
     * Defaults to true; when set to false, verifyTokenInformation accepts any holder the provider
     * returns without comparing request data.
     */
    private boolean useExtendedSecurity = true;

    public void setCentralAuthToken(CustomTokenProvider centralAuthToken) {
        this.centralAuthToken = centralAuthToken;
    }

    public void setUseExtendedSecurity(boolean useExtendedSecurity) {
        this.useExtendedSecurity = useExtendedSecurity;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(centralAuthToken, "A CustomTokenProvider is required");
    }

    @Override
    public Authentication autoLogin(HttpServletRequest request, HttpServletResponse response) {
        // With no token parameter the method returns null, so this service plays no part in the
        // request.
        String uuid = request.getParameter(TOKEN_LOGIN_KEY);
        if (uuid != null) {
            // The provider removes the token on lookup, so a second request with the same token
            // gets null here.
            CustomTokenUserHolder userHolder = centralAuthToken.getUserForToken(uuid);
            if (userHolder != null && verifyTokenInformation(request, userHolder)) {
                IgniteUserDetails user = userHolder.getIgniteUserDetails();
                return new CustomAuthenticationToken(user, user.getAuthorities());
            }
        }
        return null;
    }

    @Override
    public void loginFail(HttpServletRequest request, HttpServletResponse response) {
    }

    @Override
    public void loginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication successfulAuthentication) {
    }

    private boolean verifyTokenInformation(HttpServletRequest request, CustomTokenUserHolder customTokenUserHolder) {
        boolean valid = true;
        if (useExtendedSecurity) {
            String tokenRequest = CentralUtils.getUserAgent(request);
            // The comparison ignores case; a mismatch makes autoLogin return null after the token
            // has already been consumed, so that token cannot be retried.
            valid = tokenRequest.equalsIgnoreCase(customTokenUserHolder.getTokenRequest());
            logger.debug("tokenRequest in   :  {}", tokenRequest);
            logger.debug("tokenRequest saved:  {}", customTokenUserHolder.getTokenRequest());
            logger.debug("tokenRequest equal:  {}", valid);
        }
        return valid;
    }
}
