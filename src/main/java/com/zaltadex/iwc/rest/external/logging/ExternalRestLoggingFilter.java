package com.zaltadex.iwc.rest.external.logging;

import com.zaltadex.iwc.rest.common.logging.AbstractRestLoggingFilter;

import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that is applied to all REST API requests (before REST API URI mapping). R/W of the message body is cached
 * so it can be written to the log file. Logging may be turned on with a REST API call and is
 * applied based on the request's URI (based on regex).
 * <p>
 * NOTE: Spring CommonsRequestLoggingFilter only outputs a log entry based on the application logging level (ERROR,
 * WARN, INFO, DEBUG, TRACE), and the filter logging level (DEBUG or TRACE). This filter supplies its own log entries
 * and does not use the framework logging.
 */
public class ExternalRestLoggingFilter extends AbstractRestLoggingFilter {
    /**
     * A fixed logger name lets this filter's output be routed separately from the application
     * loggers.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("EXTERNAL_REST_LOGGING_FILTER");
    private static final String ACCESS_TOKEN_JSON_KEY = "access_token";
    private static final String REFRESH_TOKEN_POST_KEY = "refresh_token";
    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";
    private static final String COOKIE_HEADER_NAME = "Cookie";
    private static final String SENSITIVE_INFORMATION_REPLACEMENT = "***";

    /**
     * Keys are lower-cased, so header lookups are expected to be lower-cased too; Authorization
     * and Cookie values are always logged as "***", whatever they contain.
     */
    private static final Map<String, Function<String, String>> HEADER_FILTERS = Map.of
            (AUTHORIZATION_HEADER_NAME.toLowerCase(), s -> SENSITIVE_INFORMATION_REPLACEMENT,
                    COOKIE_HEADER_NAME.toLowerCase(), s -> SENSITIVE_INFORMATION_REPLACEMENT);
    /**
     * Each refresh_token value, however many are posted, is replaced with a one-element array
     * holding "***".
     */
    private static final Map<String, Function<String[], String[]>> URLENCODED_POST_BODY_FILTER =
            Map.of(REFRESH_TOKEN_POST_KEY.toLowerCase(), token -> new String[]{SENSITIVE_INFORMATION_REPLACEMENT});

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected Map<String, Function<String, String>> getHeaderFilters() {
        return HEADER_FILTERS;
    }

    @Override
    protected Map<String, Function<String[], String[]>> getUrlencodedPostBodyFilters() {
        return URLENCODED_POST_BODY_FILTER;
    }

    /**
     * Only a top-level JSON object is masked; arrays and nested objects pass through unchanged.
     */
    @Override
    protected void filterJson(final Object jsonObj) {
        if (jsonObj instanceof Map) {
            @SuppressWarnings("unchecked") final Map<String, Object> jsonMap = (Map<String, Object>)jsonObj;
            // replace() only changes an existing key, so bodies without access_token gain no new
            // field; the map is changed in place.
            jsonMap.replace(ACCESS_TOKEN_JSON_KEY, SENSITIVE_INFORMATION_REPLACEMENT);
        }
    }

    /**
     * Always false, so every response is wrapped and its body can be logged.
     */
    @Override
    protected boolean dontWrapResponse(final String requestFullURI) {
        return false;
    }
}
