/*
 * Extends Spring's SAML authentication-request filter in two ways. On the "/saml2/authenticate/"
 * endpoint it resends the session cookie with SameSite=None, Secure and HttpOnly, and when
 * producing the request fails it redirects to the login page. A wrapping filter chain records
 * whether the request was handed on, so errors from downstream filters, or errors after the
 * response was committed, are rethrown rather than turned into a redirect.
 */
package com.zaltadex.iwc.security;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml2.provider.service.servlet.filter.Saml2WebSsoAuthenticationRequestFilter;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;

public class CustomSaml2WebSsoAuthenticationRequestFilter extends Saml2WebSsoAuthenticationRequestFilter {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomSaml2WebSsoAuthenticationRequestFilter.class);

  /**
   * Appended to the rebuilt session cookie. SameSite=None lets browsers send the cookie on the
   * cross-site return from the identity provider, and browsers accept SameSite=None only together
   * with Secure.
   */
  private static final String SAME_SITE_ATTRIBUTE_VALUES = ";HttpOnly;Secure;SameSite=None";
  private static final String SESSION_COOKIE_NAME = "JSESSIONID";
  private static final String SESSION_PATH_ATTRIBUTE = ";Path=";

  public CustomSaml2WebSsoAuthenticationRequestFilter(Saml2AuthenticationRequestResolver authenticationRequestResolver) {
    super(authenticationRequestResolver);
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
    // A one-element array, so the lambda below can set the flag.
    final boolean[] passedDownstream = {false};
    FilterChain trackingChain = (req, res) -> {
      passedDownstream[0] = true;
      filterChain.doFilter(req, res);
    };
    try {
      //since we are at this point, attempt generating an AuthNRequest for SAML Authentication
      if (request.getRequestURI().contains("/saml2/authenticate/")) {
        alterSameSiteCookieValue(request, response);
      }
      super.doFilterInternal(request, response, trackingChain);
    } catch (Exception e) {
      // Rethrowing keeps exceptions from later filters intact. It also avoids a redirect on an
      // already committed response, where sendRedirect would throw IllegalStateException.
      if (passedDownstream[0] || response.isCommitted()) {
        throw e;
      }
      LOGGER.error("Error occurred while generating AuthNRequest for SAML Authentication...", e);
      request.getSession().setAttribute("lastSamlLoginFailed", "true");
      try {
        response.sendRedirect(request.getContextPath() + "/login.iwc");
      } catch (IOException e1) {
        LOGGER.error(e1.getMessage(), e1);
      }
    }
  }

  private void alterSameSiteCookieValue(HttpServletRequest request, HttpServletResponse response) {
    Cookie[] cookies = request.getCookies();
    // Used only when a JSESSIONID cookie is present. It then becomes the context path when that is
    // not blank, and "/iwc" otherwise.
    String path = "/iwc";
    if (cookies != null && cookies.length > 0) {
      List<Cookie> cookieList = Arrays.asList(cookies);
      Cookie sessionCookie = cookieList.stream()
          .filter(cookie -> SESSION_COOKIE_NAME.equals(cookie.getName())).findFirst()
          .orElse(null);
      if (sessionCookie != null) {
        path = (request.getServletContext() != null && StringUtils.isNotBlank(request.getServletContext().getContextPath())) ?
            request.getServletContext().getContextPath() :
            "/iwc";
        // setHeader replaces any Set-Cookie header already on the response. For example, session
        // value abc in context "/app" gives
        // "JSESSIONID=abc;Path=/app;HttpOnly;Secure;SameSite=None".
        response.setHeader("Set-Cookie", sessionCookie.getName() + "=" + sessionCookie.getValue() + SESSION_PATH_ATTRIBUTE + path + SAME_SITE_ATTRIBUTE_VALUES);
      }
    }
  }
}
