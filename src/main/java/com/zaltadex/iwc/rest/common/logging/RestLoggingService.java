package com.zaltadex.iwc.rest.common.logging;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Manages settings for REST requests logging. These settings are used by {@link AbstractRestLoggingFilter}.
 * Each settings object has optional session ID. If session ID is not set, settings are considered as default and applied
 * to all sessions, for which no settings are configured with a session ID.
 * Request URI (or a regular expression matching it) is used as a request key. Default settings have "default" key.
 * <p>
 * Session-specific settings take priority over default settings; within each, an exact path match comes first,
 * then a matching path pattern, then the "default" entry.
 */
public class RestLoggingService {

    private static final String DEFAULT = "default";
    private static final String PATH = "path";

    /**
     * Map from session ID to {@link RestLoggingLevel} per request path.
     */
    private final Map<String, Map<String, RestLoggingLevel>> configurations = new ConcurrentHashMap<>();

    /**
     * If session ID is not null, reset configuration for given session ID; otherwise remove all logging levels configured
     * for session IDs and reset the default configuration.
     *
     * @param sessionId a session ID for which a configuration should be reset ; if it's {@code null} then configuration
     *                  for default session is used.
     * @param path      a path which configuration should be reset; if it's empty then all configuration for
     *                  the session are reset
     */
    void resetLoggingLevel(String sessionId, String path) {
        if (sessionId == null) {
            // Changing the defaults always drops every session-specific setting, even when only
            // one path is reset.
            removeAllSessionSettings();
            if (StringUtils.isEmpty(path)) {
                configurations.clear();
            } else {
                final Map<String, RestLoggingLevel> defaultSettings = configurations.get(DEFAULT);
                if (defaultSettings != null) {
                    defaultSettings.remove(path);
                }
            }
        } else if (StringUtils.isEmpty(path)) {
            configurations.remove(sessionId);
        } else {
            final Map<String, RestLoggingLevel> settings = configurations.get(sessionId);
            if (settings != null) {
                settings.remove(path);
            }
        }
    }

    /**
     * If session ID is not null, set logging level for given session ID; otherwise assign given logging level to default configuration.
     *
     * @param sessionId a session ID for which a configuration should be applied ; if it's {@code null} then given level
     *                  will configure default session.
     * @param path      a path which configuration should be set; if it's empty then all configuration for the session are set
     * @param level     new logging level.
     */
    void setLoggingLevel(String sessionId, String path, RestLoggingLevel level) {
        // Validation runs before any state changes, so an invalid regexp leaves the configuration
        // untouched.
        checkIfPathIsValidRegexp(path);
        if (sessionId == null) {
            // Like reset, setting a default level clears all session overrides first.
            removeAllSessionSettings();
            if (StringUtils.isEmpty(path)) {
                // The new map is built before clearing, so the empty window between clear and put
                // is as short as possible.
                Map<String, RestLoggingLevel> newDefaultSettings = new ConcurrentHashMap<>();
                newDefaultSettings.put(DEFAULT, level);
                // Reset all configuration for all sessions.
                configurations.clear();
                // Apply level for default session ID.
                configurations.put(DEFAULT, newDefaultSettings);
            } else {
                // Set new default session logging level for path.
                configurations.computeIfAbsent(DEFAULT, k -> new ConcurrentHashMap<>()).put(path, level);
            }
        } else {
            final Map<String, RestLoggingLevel> settings = configurations.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<>());
            if (StringUtils.isEmpty(path)) {
                // Reset all configuration for given session.
                settings.clear();
                // Set new session logging level for all paths.
                settings.put(DEFAULT, level);
            } else {
                // Set new session logging level for path.
                settings.put(path, level);
            }
        }
    }

    /**
     * Return logging levels for given session and URL. It uses session-specific configuration if any matches, then
     * default configuration, then INFO level.
     *
     * @param sessionId session ID
     * @param path      URL
     * @return logging level
     */
    RestLoggingLevel getLoggingLevel(String sessionId, String path) {
        // A null session ID is passed to ConcurrentHashMap.getOrDefault, which throws
        // NullPointerException rather than returning the default.
        final Map<String, RestLoggingLevel> sessionConfigurations = configurations.getOrDefault(sessionId, Collections.emptyMap());
        final Map<String, RestLoggingLevel> defaultConfigurations = configurations.getOrDefault(DEFAULT, Collections.emptyMap());

        // A session map that only holds other paths still falls back to its own DEFAULT entry
        // before the global defaults.
        return getLoggingLevel(sessionConfigurations, path).orElseGet(
                () -> getLoggingLevel(defaultConfigurations, path).orElse(RestLoggingLevel.INFO)
        );
    }

    /**
     * For a given path in does the following: <ol> <li>if there is an exact match, returns matched RestLoggingLevel;</li>
     * <li>if some configurations are URI patterns and they match - a corresponding RestLoggingLevel is returned;</li>
     * <li>if no URI pattern matched, the default one is returned;</li>
     * <li>otherwise - {@code Optional.empty()} is returned.</li> </ol>
     */
    private Optional<RestLoggingLevel> getLoggingLevel(Map<String, RestLoggingLevel> configurations, String path) {
        // An exact key match wins over any regexp; every key, including "default", is then tried
        // as a pattern.
        RestLoggingLevel level = configurations.get(path);
        if (level == null) {
            // Path is supposed to be a regexp
            level = configurations.entrySet().stream()
                    .filter(entry -> path.matches(entry.getKey()))
                    .findFirst().map(Map.Entry::getValue)
                    .orElseGet(() -> configurations.get(DEFAULT));
        }
        return Optional.ofNullable(level);
    }

    /**
     * The keys are collected first and then removed, so the key set is never changed while it is
     * being streamed.
     */
    private void removeAllSessionSettings() {
        final Set<String> allSessions = configurations.keySet().stream()
                .filter(key -> !Objects.equals(key, DEFAULT))
                .collect(Collectors.toSet());
        configurations.keySet().removeAll(allSessions);
    }

    /**
     * Check whether given path is a valid pattern.
     *
     * @param path path to check.
     * @throws InvalidPathRegexpException if the path is not a valid pattern.
     */
    private void checkIfPathIsValidRegexp(String path) {
        if (StringUtils.isNotEmpty(path)) {
            try {
                Pattern.compile(path);
            } catch (PatternSyntaxException e) {
                String error = e.getDescription();
                // getIndex() is -1 when the error has no position; only a real index is added to
                // the message.
                if (e.getIndex() >= 0) {
                    error += " near index " + e.getIndex();
                }
                final InvalidPathRegexpException invalidPathRegexpException = new InvalidPathRegexpException(e);
                invalidPathRegexpException.addContextInfo(new DpaContextParameter(PATH, ParameterType.STRING, error));
                throw invalidPathRegexpException;
            }
        }
    }

    @VisibleForTesting
    Map<String, Map<String, RestLoggingLevel>> getConfigurations() {
        return configurations;
    }
}
