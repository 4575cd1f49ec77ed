package com.zaltadex.iwc.security;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.filter.DelegatingFilterProxy;

public class CustomDelegatingFilterProxy extends DelegatingFilterProxy {
  /**
   * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
   *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
   */
  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {

    // Assumes an HTTP request; other request types fail with a ClassCastException here.
    HttpServletRequest httpRequest = (HttpServletRequest) request;

    // Save the request parameters in the session before the chain runs
    saveOriginalPostParameters(request);

    try {
      // Expose the original request URI as a request attribute
      request.setAttribute("_OURL_", httpRequest.getRequestURI());

      // The attribute exists only while the chain runs; the finally block always removes it.
      super.doFilter(request, response, filterChain);
    } finally {
      request.removeAttribute("_OURL_");

      // Clear out the saved request if it points at login.sso
      HttpSession session = httpRequest.getSession(false);
      if (session != null) {
        Object savedRequest = session.getAttribute("SPRING_SECURITY_SAVED_REQUEST");
        // A saved request pointing at login.sso is dropped so a later login does not redirect back
        // to it.
        if (savedRequest != null && savedRequest.toString().contains("login.sso")) {
          // getSession() is used here, but a session is known to exist from the check above.
          httpRequest.getSession().removeAttribute("SPRING_SECURITY_SAVED_REQUEST");
        }
      }
    }
  }

  /**
   * Parse the request parameters into a HashMap. If there are any, save them in the
   * HttpSession as an attribute.
   * 
   * @param request A ServletRequest
   */
  private void saveOriginalPostParameters(ServletRequest request) {
    if (request instanceof HttpServletRequest) {
      HttpServletRequest httpRequest = (HttpServletRequest) request;
      try {
        Map<String, String> originalPostParams = new HashMap<String, String>();

        // Only the first value of each parameter is kept; repeated parameters lose their other
        // values.
        for (Enumeration<?> names = httpRequest.getParameterNames(); names.hasMoreElements();) {
          String nextElement = (String) names.nextElement();
          String paramValue = httpRequest.getParameter(nextElement);
          originalPostParams.put(nextElement, paramValue);
        }

        // A session is created only when there are parameters. The "getMethod" key holds the HTTP
        // method and overwrites a parameter of that name.
        if (!originalPostParams.isEmpty()) {
          originalPostParams.put("getMethod", httpRequest.getMethod());
          httpRequest.getSession().setAttribute("originalPostParams", originalPostParams);
        }
      } catch (Exception e) {
        // Saving the parameters is best effort; failures are ignored
      }
    }
  }
}
