package com.zaltadex.iwc.rest.common.logging;

import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * A base class for RESTful logging controllers. Descendants should call {@link #configureLoggingLevel} and
 * {@link #buildEmptyOkResponse} to configure logging level.
 */
public abstract class AbstractRestLoggingController extends RepositoryRestController {

    private static final String ACTION_DEBUG = "debug";
    private static final String ACTION_TRACE = "trace";
    private static final String ACTION_RESET = "reset";

    protected abstract RestLoggingService getRestLoggingService();

    /**
     * @return an 'OK' plain text response confirming the logging level change
     */
    protected ResponseEntity<String> buildEmptyOkResponse() {
        return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body("Logging level has been changed.");
    }

    /**
     * Change logging level for the specified session and path.
     *
     * @param level     new logging level
     * @param path      a regular expression, which matches given URIs
     * @param sessionId a session ID to limit configuration changes to
     * @throws IllegalArgumentException if the level is invalid
     */
    protected void configureLoggingLevel(String level, String path, String sessionId) {
        // String.valueOf turns a null level into "null", which falls to the default branch instead
        // of throwing NullPointerException, and lowercasing makes matching case-insensitive.
        switch (String.valueOf(level).toLowerCase()) {
            case ACTION_RESET:
                getRestLoggingService().resetLoggingLevel(sessionId, path);
                break;
            case ACTION_DEBUG:
                getRestLoggingService().setLoggingLevel(sessionId, path, RestLoggingLevel.DEBUG);
                break;
            case ACTION_TRACE:
                getRestLoggingService().setLoggingLevel(sessionId, path, RestLoggingLevel.TRACE);
                break;
            // Anything other than reset, debug or trace lands here, for example "info" or an empty
            // string.
            default:
                throw new IllegalArgumentException("level");
        }
    }
}
