/*
 * Marks a failed authentication as an SSO failure by setting the SSO_EXCEPTION request attribute
 * to TRUE, then hands off to Spring's URL failure handling, which is locked to forwarding.
 */
package com.zaltadex.iwc.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Sets an attribute on the request marking the authentication failure as an SSO one and forwards to the
 * failure url handling it.
 */
public class SsoAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    public static final String SSO_EXCEPTION = "SSO_EXCEPTION";

    public SsoAuthenticationFailureHandler() {
        super();
        // Forwarding keeps the same request, so the attribute set in onAuthenticationFailure stays
        // visible at the failure URL; a redirect would start a new request and lose it.
        setUseForward(true);
    }

    @Override
    public void setUseForward(boolean forward) {
        // Rejecting false keeps forwarding in force even if the setter is called again, for
        // example by bean configuration.
        if (!forward) {
            throw new UnsupportedOperationException("This class only supports forwarding");
        }
        super.setUseForward(forward);
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
        // Set before delegating so the attribute is already on the request when it is forwarded.
        request.setAttribute(SSO_EXCEPTION, Boolean.TRUE);
        super.onAuthenticationFailure(request, response, exception);
    }
}
