/*
 * Records each failed form login with LoginThrottle, passing the request and its "user" parameter,
 * then leaves the redirect or forward to the standard failure handler.
 */
package com.zaltadex.iwc.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

public class CustomSimpleUrlAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {
  @Override
  public void onAuthenticationFailure(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException exception)
      throws IOException, ServletException {

    // The name is read from the "user" parameter, so the login form must post it under that name.
    LoginThrottle.onFailure(request, request.getParameter("user"));

    super.onAuthenticationFailure(request, response, exception);
  }
}
