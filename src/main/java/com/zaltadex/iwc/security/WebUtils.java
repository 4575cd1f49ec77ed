package com.zaltadex.iwc.security;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * A collection of static methods for HTTP related operations.
 * 
 */
public final class WebUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(WebUtils.class);

  private WebUtils() {}

  /**
   * Check to see if this is an ajax request.
   * 
   * @param httpRequest the http request to check
   * @return true of the request is for ajax, otherwise false.
   */
  public static boolean isAjaxRequest(final HttpServletRequest httpRequest) {

    boolean isAjax = false;

    if (httpRequest != null) {
      // Either the X-Requested-With header or an "ajx" first path segment marks the request as
      // ajax. A null request is never ajax.
      isAjax = "XMLHttpRequest".equals(httpRequest.getHeader("X-Requested-With"));
      if (!isAjax) {
        String uri = httpRequest.getRequestURI();
        // first one should be /"alias"/some/path/to/page
        uri = uri.substring(httpRequest.getContextPath().length() + 1);
        // check if the request is an ajax request.
        isAjax = uri.startsWith("ajx");
      }
    }
    return isAjax;
  }

  /**
   * Check to see if this is an REST request.
   * 
   * @param httpRequest the http request to check
   */
  public static boolean isRestRequest(final HttpServletRequest httpRequest) {
    String uri = httpRequest.getRequestURI();
    // first one should be /"alias"/some/path/to/page
    uri = uri.substring(httpRequest.getContextPath().length() + 1);
    return uri.startsWith("rest");
  }

  /**
   * This method will build a string representation for the url being requested,
   * if you passed in the excluded parameters you won't end up with them on the
   * final string.
   * <p>
   * You can pass in null or an empty string[] if you don't have anything to
   * exclude.
   * 
   * @param request
   * @param excludeParameters
   * @return a string containing the urlPath and parameters.
   */
  public static String getCurrentURL(final HttpServletRequest request, final String... excludeParameters) {

    // Set.of rejects duplicate elements and null elements, so passing the same name twice, or a
    // null entry, throws IllegalArgumentException or NullPointerException here rather than being
    // ignored.
    Set<String> excludeParamsSet = (excludeParameters == null || excludeParameters.length == 0) ? Set.of() : Set.of(excludeParameters);
    String uri = request.getRequestURI();
    // The returned path drops the context path and its trailing slash. For a context of /iwc and a
    // URI of /iwc/page/x, it returns page/x, not /page/x.
    uri = uri.substring(request.getContextPath().length() + 1);

    if (isAjaxRequest(request)) {
      LOGGER.debug("This is an ajax request don't save: {}", uri);
      // Only full requests are saved.
      return null;
    }
    String params = "";
    String[] paramArray = request.getParameterMap().keySet().toArray(new String[0]);

    // re-sort the list of parameters so chartType and tab are moved to the end
    Arrays.sort(paramArray, new Comparator<String>() {

      @Override
      public int compare(final String one, final String two) {

        if (one.equals("chartType")) {
          return 1;
        } else if (two.equals("chartType")) {
          return -1;
        } else if (one.equals("tab")) {
          return 1;
        } else if (two.equals("tab")) {
          return -1;
        }
        return 0;
      }

    });

    for (String param : paramArray) {
      // Only the first value of a multi-valued parameter is kept. For example, a=1&a=2 becomes
      // a=1.
      String pValue = request.getParameter(param);
      if (!excludeParamsSet.contains(param)) {
        if (!params.isEmpty()) {
          // Only the value is URL encoded and the name is appended as it is. For example, q with
          // the value "a b" becomes q=a+b.
          params += "&" + param + "=" + URLEncoder.encode(pValue, StandardCharsets.UTF_8);
        } else {
          // first one
          params = param + "=" + URLEncoder.encode(pValue, StandardCharsets.UTF_8);
        }
      }

    }

    if (!params.isEmpty()) {
      // append the parameters to the uri requested
      uri = uri + "?" + params;
    }
    return uri;

  }

  /**
   * Save a given url to the session so we can redirect back.
   * 
   * @param request the request to save the url for.
   * @param urlToSave the url to save.
   * @param overwrite if you want to overwrite an existing saved url set this to
   *        true, otherwise false.
   */
  public static void saveURL(final HttpServletRequest request, final String urlToSave, final boolean overwrite) {
    boolean doWrite = overwrite;

    if (!doWrite) {
      // Without overwrite, an existing saved_uri is kept and never replaced. Calling getSession()
      // creates a session if none exists.
      doWrite = request.getSession().getAttribute("saved_uri") == null;
    }

    if (doWrite) {
      LOGGER.debug("Saving the uri to session: {}", urlToSave);
      // An empty or null url never clears or replaces the saved value, even when overwrite is
      // true.
      if (StringUtils.isNotEmpty(urlToSave)) {
        request.getSession().setAttribute("saved_uri", urlToSave);
      }
    }
  }

  /**
   * Attempts to get the referer header for this request. Make sure the referer
   * came from the server.
   * 
   * @return the referer, if one is found matching the server.
   */
  public static String getIwcReferer(final HttpServletRequest httpRequest) {
    String referer = httpRequest.getHeader("Referer");
    if (StringUtils.isEmpty(referer)) {
      // Header lookup is normally case-insensitive in servlet containers, so this second lookup
      // only matters where a container is not.
      referer = httpRequest.getHeader("referer");
    }
    if (StringUtils.isNotEmpty(referer)) {
      // Both checks must pass. The "/iwc" test is a substring match anywhere in the referer, and
      // the host must also equal the server name.
      if (referer.toLowerCase().contains("/iwc") && isFromServer(referer, httpRequest)) { return referer; }
    }
    return null;
  }

  private static boolean isFromServer(final String referer, final HttpServletRequest httpRequest) {
    try {
      String host = new URI(referer).getHost();
      // Only the host is compared, ignoring case. The scheme and port are not checked, and a
      // relative referer has no host, so it is rejected.
      return host != null && host.equalsIgnoreCase(httpRequest.getServerName());
    } catch (URISyntaxException e) {
      return false;
    }
  }

  /**
   * The windows platform needs "\r\n" for a newline. Linux and others need "\n".
   * 
   * @param httpRequest
   * @return
   */
  public static String getUserAgentNewLine(final HttpServletRequest httpRequest) {

    // figure out the user agent so we know what the new line character is for
    // the os
    String userAgent = httpRequest.getHeader("User-Agent");
    // Any User-Agent that contains "windows", in any case, gets CRLF. A missing header falls back
    // to LF.
    String newLine = "\n";

    // if they are on windows, we need to find out so we can use a "\r\n" instead
    if (StringUtils.isNotEmpty(userAgent) && userAgent.toLowerCase().contains("windows")) {
      newLine = "\r\n";
    }

    return newLine;

  }

  /**
   * Write text into a response object indicating an access denied condition.
   * 
   * @param response the access denied msg is written here
   */
  public static void respondAccessDeniedLegacy(final HttpServletResponse response) throws IOException {
    response.setContentType("text/plain");
    response.setCharacterEncoding("UTF-8");
    StringBuilder value = new StringBuilder();
    // The body is the fixed text "err|99nouser", with no separator between 99 and nouser. Clients
    // parsing this legacy format depend on that exact text.
    value.append("err").append("|").append("99").append("nouser");
    // Closing the writer commits the response, so no more output can follow this call.
    try (PrintWriter out = response.getWriter()) {
      out.write(value.toString());
      out.flush();
    }
  }

  /**
   * Write JSON into a response object indicating an access denied condition.
   *
   * @param response the access denied msg is written here
   */
  public static void respondAccessDeniedJson(final HttpServletResponse response) throws IOException {
    // The status and headers must be set before getWriter, or the status and charset may not take
    // effect.
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    response.setCharacterEncoding("UTF-8");
    response.setContentType(MediaType.APPLICATION_JSON_VALUE);
    try (PrintWriter out = response.getWriter()) {
      out.write("{\"error\":\"403\", \"message\":\"Access Denied\"}");
      out.flush();
    }
  }

  /**
   * Sets the unauthorized status on the response of a rest request.
   * 
   * @param response the response to set the status on
   */
  public static void respondAccessDeniedRest(HttpServletResponse response) {
    // Only the status is set, with no body. This uses 401, while the JSON variant uses 403.
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
  }

  /**
   * @return the RemoteAddr of the current HttpServletRequest
   */
  public static String getCurrentRequestRemoteAddress() {
    // This returns null when it runs outside a request-bound thread, such as a background job.
    RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();

    if (requestAttributes != null) {
      Object request = requestAttributes.resolveReference(RequestAttributes.REFERENCE_REQUEST);

      if (request instanceof ServletRequest) { return ((ServletRequest) request).getRemoteAddr(); }
    }

    return null;
  }

}
