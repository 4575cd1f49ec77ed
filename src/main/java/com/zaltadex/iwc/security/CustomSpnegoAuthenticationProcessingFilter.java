/*
 * Runs SPNEGO authentication only when single sign-on is enabled and the request URI contains
 * "login.sso"; other requests pass straight down the chain. With SSO enabled, it also remembers
 * under "saved_uri" the first page worth returning to, for an unauthenticated user who has a
 * session. The target comes from the referer or the current URL. An "ssoForward" parameter
 * pointing to this server may replace it, and it is dropped when it is a login or main page.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.kerberos.web.authentication.SpnegoAuthenticationProcessingFilter;

/**
 * Processing filter allowing to authenticate users against Ignite using SPNEGO mechanism
 * (typically Kerberos in Active Directory domain environment).
 *
 */
public class CustomSpnegoAuthenticationProcessingFilter extends SpnegoAuthenticationProcessingFilter {

  private final static Logger LOGGER = LoggerFactory.getLogger(CustomSpnegoAuthenticationProcessingFilter.class);

  private final String iwc = "/iwc/";

  /* (non-Javadoc)
   * @see org.springframework.web.filter.GenericFilterBean#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
   */
  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {

    String uri = ((HttpServletRequest) request).getRequestURI();

    if (SecurityUtils.isSsoEnabled()) {
      // The check ignores case, so "/iwc/Login.SSO" also triggers SPNEGO.
      if (uri.toLowerCase().contains("login.sso")) {
        try {
          // The "_SPNEGO_" attribute is present only while the SPNEGO filter runs, and finally
          // removes it even if the filter throws.
          request.setAttribute("_SPNEGO_", Boolean.TRUE);
          super.doFilter(request, response, chain);
        } finally {
          request.removeAttribute("_SPNEGO_");
        }
      } else {
        chain.doFilter(request, response);
      }

      // Runs after the rest of the chain has returned, so it sees the authentication state the
      // chain left behind.
      saveCurrentURL((HttpServletRequest) request);
    } else {
      chain.doFilter(request, response);
    }
  }

  private void saveCurrentURL(HttpServletRequest request) {
    // Once "saved_uri" is set it is not overwritten, so the first qualifying URL wins until
    // something else clears it.
    if (!SecurityUtils.isAuthenticated() && request.getSession(false) != null
        && request.getSession(false).getAttribute("saved_uri") == null) {
      String referer = null;

      if (request.getSession(false) != null) {
        if (WebUtils.isAjaxRequest(request)) {
          referer = WebUtils.getIwcReferer(request);
        } else {
          referer = WebUtils.getCurrentURL(request);
        }

        String forward = request.getParameter("ssoForward");
        // The forward replaces the referer only when it mentions "iwc", the referer is the SSO
        // login page itself, and isSameServerUrl accepts it.
        if (StringUtils.isNotEmpty(forward) && forward.toLowerCase().contains("iwc") && referer.contains("login.sso")
            && isSameServerUrl(request, forward)) {
          referer = forward;
        }

        if (StringUtils.isNotEmpty(referer)) {
          String cleanedUrl = cleanAndLowerUrl(referer);
          if (StringUtils.isNotEmpty(cleanedUrl) && !cleanedUrl.startsWith("login.iwc".toLowerCase()) && !cleanedUrl.startsWith("login.sso".toLowerCase())
              && !cleanedUrl.startsWith("main.iwc".toLowerCase())) {
            LOGGER.debug("Saving the uri to session: {}", referer);
            request.getSession().setAttribute("saved_uri", referer);
          }
        }
      }
    }
  }

  private boolean isSameServerUrl(HttpServletRequest request, String url) {
    try {
      URI uri = new URI(url);
      // A relative reference with no scheme or authority, such as "/iwc/reports.iwc", counts as
      // same-server. Absolute URLs must use http or https and name the request's server host,
      // compared without regard to case.
      if (uri.getScheme() == null && uri.getRawAuthority() == null) {
        return !url.startsWith("//");
      }
      String scheme = uri.getScheme();
      return scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
          && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
    } catch (URISyntaxException e) {
      return false;
    }
  }

  /**
   * Lowercases the URL and, if it contains "/iwc/", returns what follows it; otherwise returns the
   * whole lowercased URL.
   */
  private String cleanAndLowerUrl(String url) {
    String lowerCaseUrl = url.toLowerCase();
    if (StringUtils.isNotEmpty(lowerCaseUrl) && lowerCaseUrl.contains(iwc)) {
      String returnedUrl = null;
      try {
        URL myUrl = new URL(lowerCaseUrl);
        returnedUrl = myUrl.getPath();
        // Every "/iwc/" in the path is removed, not just the first.
        returnedUrl = returnedUrl.replace(iwc, "");
      } catch (MalformedURLException e) {
        // Relative URLs such as "/iwc/reports.iwc" do not parse as a URL and are cut after the
        // first "/iwc/", giving "reports.iwc".
        int ignitePos = lowerCaseUrl.indexOf(iwc) + iwc.length();
        if (ignitePos > 0) {
          returnedUrl = lowerCaseUrl.substring(ignitePos);
        }
      }
      return returnedUrl;
    }
    return lowerCaseUrl;
  }

}
