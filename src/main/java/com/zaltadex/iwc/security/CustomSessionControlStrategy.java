/*
 * Adds a step to Spring's concurrent-session check. After the superclass applies its session
 * limit, the shared CustomSessionRegistryImpl registers the current session if needed and records
 * the client's host and address on it.
 */
package com.zaltadex.iwc.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy;

public class CustomSessionControlStrategy extends ConcurrentSessionControlAuthenticationStrategy {
  private final CustomSessionRegistryImpl ourSessionRegistry;

  public CustomSessionControlStrategy(CustomSessionRegistryImpl sessionRegistry) {
    super(sessionRegistry);
    ourSessionRegistry = sessionRegistry;
  }

  @Override
  public void onAuthentication(
      Authentication authentication, HttpServletRequest request,
      HttpServletResponse response) {
    super.onAuthentication(authentication, request, response);

    // Runs after the limit check, so the limit is evaluated against sessions registered before
    // this one.
    ourSessionRegistry.updateNewSession(request, authentication.getPrincipal());
  }
}
