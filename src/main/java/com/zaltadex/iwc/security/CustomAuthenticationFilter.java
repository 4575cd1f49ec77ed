/*
 * Lets username/password authentication run only for POST requests; any other method skips it, and
 * a POST still has to pass the parent's own request-matching check.
 */
package com.zaltadex.iwc.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class CustomAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

  @Override
  protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
    if (request.getMethod().equals("POST")) {
      return super.requiresAuthentication(request, response);
    }
    return false;
  }

}
