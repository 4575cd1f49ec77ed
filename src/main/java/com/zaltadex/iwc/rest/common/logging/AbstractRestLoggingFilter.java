/*
 * Servlet filter that logs each HTTP request and response at a verbosity chosen per session and
 * URI by a RestLoggingService bean found in init. doFilter renames the thread with a request
 * counter and logs the request. Unless the subclass excludes the URL, it then buffers the response
 * in a wrapper, logs it with the elapsed time and copies the buffered bytes to the real output.
 * Subclasses supply the logger, mask header and form values, edit parsed JSON bodies before
 * printing and choose which URLs skip buffering. init must run before doFilter, which uses the
 * service it finds.
 */
package com.zaltadex.iwc.rest.common.logging;

import com.zaltadex.iwc.rest.internal.logging.LoggingHttpServletRequestWrapper;
import com.zaltadex.iwc.rest.internal.logging.LoggingHttpServletResponseWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The logger for REST requests and responses.
 * <p>
 * In order to turn extended logging on you may use {@link RestLoggingService}.
 * <p>
 * This filter should be configured to have init parameter {@link #REST_LOGGING_SERVICE_INIT_PARAM_NAME} associated
 * with the name of a bean registered in Spring context as implementation of {@link RestLoggingService}.
 */
public abstract class AbstractRestLoggingFilter implements Filter {

    /**
     * Receives only failures of the logging code itself and is kept apart from the subclass logger
     * used for request traffic.
     */
    private static final Logger SYSTEM_LOGGER = LoggerFactory.getLogger(AbstractRestLoggingFilter.class);

    private static final String REST_LOGGING_SERVICE_INIT_PARAM_NAME = "restLoggingService_beanName";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Shared by all requests; bodies are parsed with MAPPER and written back out indented with
     * this writer.
     */
    private static final ObjectWriter MAPPER_PRETTY_PRINTER = MAPPER.writerWithDefaultPrettyPrinter();

    /**
     * Gives each request handled by this filter instance a distinct suffix for the thread name; it
     * is atomic because concurrent requests share it.
     */
    private final AtomicLong requestCounter = new AtomicLong();

    /**
     * Set by init and cleared by destroy; doFilter calls it on every HTTP request.
     */
    private RestLoggingService restLoggingService;

    /**
     * Settings of HTTP header fields that are excluded from the log.
     * For each excluded field a method, which replaces the value, should be provided.
     *
     * @return map where keys are HTTP header fields, which should be excluded from the log, and values are methods,
     * which build a new value, a "clear" one; if a method returns {@code null}, the header is not logged
     */
    protected Map<String, Function<String, String>> getHeaderFilters() {
        // The default masks nothing. Lookups use this map's own key comparison against the header
        // name as it appears in the copied map.
        return Collections.emptyMap();
    }

    protected abstract Logger getLogger();

    /**
     * Maps a form parameter name to a function that replaces its values; a null result leaves the
     * parameter out of the log.
     */
    protected Map<String, Function<String[], String[]>> getUrlencodedPostBodyFilters() {
        return Collections.emptyMap();
    }

    /**
     * Receives the parsed body as maps, lists or scalars and may change it in place before it is
     * printed.
     */
    protected abstract void filterJson(Object obj);

    /**
     * Returning true sends the response straight through, so its status line, headers and body are
     * not logged.
     */
    protected abstract boolean dontWrapResponse(String url);

    @Override
    public void init(FilterConfig config) {
        final String restLoggingServiceBeanName = config.getInitParameter(REST_LOGGING_SERVICE_INIT_PARAM_NAME);
        if (restLoggingServiceBeanName == null) {
            // A missing init parameter makes filter startup fail instead of the first request.
            throw new IllegalArgumentException("FilterConfig." + REST_LOGGING_SERVICE_INIT_PARAM_NAME);
        }
        // Looks up the bean by name and required type in the web application context of this
        // servlet context.
        restLoggingService = WebApplicationContextUtils.getWebApplicationContext(config.getServletContext())
                .getBean(restLoggingServiceBeanName, RestLoggingService.class);
    }

    @Override
    public void destroy() {
        restLoggingService = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest && response instanceof HttpServletResponse)) {
            // Not HTTP request/response, ignore it.
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        final String requestUri = httpServletRequest.getRequestURI();
        final StringBuffer url = httpServletRequest.getRequestURL();
        // A null request URL skips the check, and the response is then wrapped.
        final boolean dontWrapResponse = url != null && dontWrapResponse(url.toString());
        // getSession() with no argument creates a session when the request has none, so every
        // request here runs with a session id.
        final String sessionId = httpServletRequest.getSession() != null ? httpServletRequest.getSession().getId() : null;
        // The service tries the session's settings, then the default settings, then INFO.
        final RestLoggingLevel restLoggingLevel = restLoggingService.getLoggingLevel(sessionId, requestUri);

        final long startTime = System.currentTimeMillis();

        final long number = requestCounter.incrementAndGet();
        final String threadName = Thread.currentThread().getName();
        // For example, a pool thread named exec-3 handling the 42nd request becomes
        // exec-3-rest-42, which tags log lines written by code further down the chain.
        final String requestThreadName = threadName + "-rest-" + number;
        try {
            Thread.currentThread().setName(requestThreadName);

            logJSessionId(sessionId);

            // The same wrapper is logged and passed down the chain, so code further down sees the
            // request through it.
            LoggingHttpServletRequestWrapper requestWrapper = new LoggingHttpServletRequestWrapper(httpServletRequest);

            logRequest(requestWrapper, restLoggingLevel);

            if (dontWrapResponse) {
                chain.doFilter(requestWrapper, response);
            } else {
                final LoggingHttpServletResponseWrapper responseWrapper = new LoggingHttpServletResponseWrapper(httpServletResponse);

                chain.doFilter(requestWrapper, responseWrapper);

                // The elapsed time covers the whole chain and is measured before the buffered body
                // is copied out.
                logResponse(responseWrapper, restLoggingLevel, System.currentTimeMillis() - startTime);

                // Output from further down the chain went to the wrapper; this copy sends it to
                // the real response, and only after it has been logged.
                httpServletResponse.getOutputStream().write(responseWrapper.getContentAsBytes());
            }
        } finally {
            // Restores the pool thread's name even if the chain throws.
            Thread.currentThread().setName(threadName);
        }
    }

    private <T> Map<String, T> caseInsensitiveMap(Map<String, T> map) {
        // The copy is sorted by key, ignoring case. Keys that differ only in case merge into one
        // entry that keeps the first key's spelling and the last value. The copy also lets
        // dumpRequestBody replace values without writing to the request's own map.
        Map<String, T> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        result.putAll(map);
        return result;
    }

    protected void logJSessionId(String jsessionId) {
        if (jsessionId != null) {
            // Logs at most the first five characters, so ABCDEF123 prints as ABCDE... and shorter
            // ids print whole.
            getLogger().info("Session: {}...", jsessionId.substring(0, Math.min(jsessionId.length(), 5)));
        }
    }

    private void logRequest(LoggingHttpServletRequestWrapper request, RestLoggingLevel level) {
        // The request line goes out at info. Headers go out at trace and the body at debug, each
        // only when the level enables it, and the logger's own level still applies. Any exception
        // is reported to the system logger and swallowed, so logging never fails the request.
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("Request: ").append(request.getMethod()).append(' ').append(request.getRequestURI());
            if (!StringUtils.isEmpty(request.getQueryString())) {
                sb.append('?').append(request.getQueryString());
            }
            getLogger().info(sb.toString());

            if (level.logHeaders()) {
                sb = new StringBuilder();
                sb.append("Request Headers: ");
                dumpHeaders(caseInsensitiveMap(request.getHeaders()), sb);
                getLogger().trace(sb.toString());
            }
            if (level.logBody()) {
                sb = new StringBuilder();
                dumpRequestBody(request, sb);
                getLogger().debug(sb.toString());
            }
        } catch (Exception e) {
            SYSTEM_LOGGER.error("Unexpected error when logging REST request", e);
        }
    }

    private void logResponse(LoggingHttpServletResponseWrapper response, RestLoggingLevel level, long execTimeMs) {
        try {
            // Built first but logged last, after any headers and body.
            final String message = "Response: " + response.getStatus() + " [" + execTimeMs + " ms]";
            if (level.logHeaders()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Response Headers: ");

                dumpHeaders(caseInsensitiveMap(response.getHeaders()), builder);

                getLogger().trace(builder.toString());
            }
            if (level.logBody()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Response Body: ");

                dumpBody(response.getContent(), builder);

                getLogger().debug(builder.toString());
            }
            getLogger().info(message);
        } catch (Exception e) {
            SYSTEM_LOGGER.error("Unexpected error when logging REST response", e);
        }
    }

    private void dumpHeaders(Map<String, String> headers, StringBuilder b) {
        headers.forEach((n, v) -> {
            // Filters are looked up for each header; a filter that returns null drops the header
            // from the log.
            if (getHeaderFilters().containsKey(n)) {
                String clearValue = getHeaderFilters().get(n).apply(v);
                if (clearValue != null) {
                    b.append("\n\t").append(n).append(": ").append(clearValue);
                }
            } else {
                b.append("\n\t").append(n).append(": ").append(v);
            }
        });
    }

    private void dumpRequestBody(LoggingHttpServletRequestWrapper request, StringBuilder b) {
        // Form posts are logged from the parsed parameter map with filters applied. Other bodies
        // are logged as raw content, pretty-printed when they are JSON.
        if (request.isFormPost()) {
            final Map<String, String[]> parameterMap = caseInsensitiveMap(request.getParameterMap());
            parameterMap.entrySet().forEach(e -> {
                if (getUrlencodedPostBodyFilters().containsKey(e.getKey())) {
                    String[] values = e.getValue();
                    String[] clearValues = getUrlencodedPostBodyFilters().get(e.getKey()).apply(values);
                    // Replacing the value of a key that already exists is not a structural change,
                    // so it is allowed while iterating the TreeMap.
                    parameterMap.put(e.getKey(), clearValues);
                }
            });
            b.append("Request POST Parameters: ");
            dumpRequestPostParams(parameterMap, b);
        } else {
            b.append("Request Body: ");
            dumpBody(request.getContent(), b);
        }
    }

    private void dumpRequestPostParams(Map<String, String[]> parameterMap, StringBuilder b) {
        if (parameterMap != null) {
            // Each value gets its own line, so a key with two values prints twice. For example,
            // a=[1,2] yields "a" : "1" and "a" : "2", with the block framed by newlines.
            // Parameters whose value array is null are left out.
            b.append(
                    parameterMap.entrySet().stream()
                            .filter(e -> e.getValue() != null)
                            .map(e -> Arrays.stream(e.getValue())
                                    .map(v -> "\"" + e.getKey() + "\" : \"" + v + "\"\n")
                                    .collect(Collectors.joining())
                            )
                            .collect(Collectors.joining("", "\n", "\n"))
            );
        }
    }

    private void dumpBody(String body, StringBuilder b) {
        // Null, empty or whitespace-only bodies add nothing, leaving just the prefix.
        if (StringUtils.isNotBlank(body)) {
            b.append('\n').append(formatJson(body)).append('\n');
        }
    }

    private String formatJson(String json) {
        try {
            // A generic read gives maps, lists and scalars that filterJson can edit.
            Object jsonTree = MAPPER.readValue(json, Object.class);

            filterJson(jsonTree);

            return MAPPER_PRETTY_PRINTER.writeValueAsString(jsonTree);
        } catch (Exception ignore) {
        }
        // Reached when parsing, filtering or writing throws, for example on a plain-text body,
        // which is then logged unchanged.
        return json;
    }

}
