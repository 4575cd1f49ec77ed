package com.zaltadex.iwc.security;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Returns true for requests that need a CSRF token check; safe methods and, optionally, login.iwc
 * are excluded.
 */
public class CsrfSecurityRequestMatcher implements RequestMatcher {

  // Methods that are exempt from CSRF protection:
  // GET, HEAD, TRACE, OPTIONS
  private Pattern allowedMethods = Pattern.compile("^(GET|HEAD|TRACE|OPTIONS)$");

  private boolean csrfEnabled = true;

  public void setEnabled(boolean enabled) {
    this.csrfEnabled = enabled;
  }

  @Override
  public boolean matches(HttpServletRequest request) {
    // When disabled through setEnabled(false), no request is checked at all.
    if (!csrfEnabled)
      return false;
    // The pattern is anchored and case-sensitive, so "get" in lower case still requires a token.
    if (allowedMethods.matcher(request.getMethod()).matches()) {
      return false;
    }
    if (skipCsrfForLogin(request)) {
      return false;
    }
    return true;
  }

  // Skips CSRF protection for "login.iwc" when the login page check is
  // disabled through a system property
  private boolean skipCsrfForLogin(HttpServletRequest request) {
    boolean skipCsrf = false;
    // Matches by suffix only, so any URI ending in login.iwc qualifies, whatever its path.
    if (request.getRequestURI().endsWith("login.iwc")) {
      String systemProperty = System.getProperty("com.zaltadex.security.csrf.login.page.enabled");
      // Only the value "false", in any case, turns the check off; an unset or other value keeps it
      // on.
      if (StringUtils.isNotEmpty(systemProperty) && systemProperty.equalsIgnoreCase("false")) {
        skipCsrf = true;
      }
    }
    return skipCsrf;
  }
}
