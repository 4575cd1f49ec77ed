/*
 * Chooses which authentication entry point starts login for an unauthenticated request. If SSO is
 * enabled and the request URI contains login.sso, the SSO entry point is used; otherwise the
 * form-login one is used. Entry points are supplied through setters before requests arrive.
 */
package com.zaltadex.iwc.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class CustomDelegatingEntryPoint implements AuthenticationEntryPoint {
  private static final Logger LOGGER = LoggerFactory.getLogger(CustomDelegatingEntryPoint.class);

  private AuthenticationEntryPoint formLoginEntryPoint;
  private AuthenticationEntryPoint ssoLoginEntryPoint;
  private AuthenticationEntryPoint samlAuthenticationEntryPoint;

  public void setFormLoginEntryPoint(AuthenticationEntryPoint formLoginEntryPoint) {
    this.formLoginEntryPoint = formLoginEntryPoint;
  }

  public void setSsoLoginEntryPoint(AuthenticationEntryPoint ssoLoginEntryPoint) {
    this.ssoLoginEntryPoint = ssoLoginEntryPoint;
  }

  public void setSamlAuthenticationEntryPoint(AuthenticationEntryPoint samlAuthenticationEntryPoint) {
    this.samlAuthenticationEntryPoint = samlAuthenticationEntryPoint;
  }

  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response,
      AuthenticationException authException) throws IOException, ServletException {

    AuthenticationEntryPoint entryPoint = null;

    if (useSsoLoginEntryPoint(request)) {
      entryPoint = ssoLoginEntryPoint;
    } else {
      entryPoint = formLoginEntryPoint;
    }
    // The chosen entry point is dereferenced here, so its setter must have been called beforehand
    // or a NullPointerException results.
    LOGGER.debug("Request delegating to entryPoint {}", entryPoint.getClass().getSimpleName());
    entryPoint.commence(request, response, authException);
  }

  private boolean useSsoLoginEntryPoint(HttpServletRequest request) {
    // The URI is lowercased first, so /LOGIN.SSO also matches, and any substring counts, e.g.
    // /app/login.sso/extra.
    return SecurityUtils.isSsoEnabled() && request.getRequestURI().toLowerCase().
        contains("login.sso");
  }
}
