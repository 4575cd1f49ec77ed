package com.telletix.dpa.core.balancer;

import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.telletix.dpa.core.task.TaskRateLimiter;
import com.telletix.dpa.core.task.UniformTaskRateLimiter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rate limits new tasks based on {@link Pattern} provided as data load balancing key.
 * Underlying rate limiter is {@link UniformTaskRateLimiter}.
 * First matched pattern is used to represent the rate limiter. If pattern is matched multiple times, first match is
 * chosen. Ordering of pattern matching is determined by ordering of <b>taskRateLimiterPatternSettings</b>.
 */
public class TaskRateLimiterPatternLoadBalancer<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskRateLimiterPatternLoadBalancer.class);

    /**
     * Used only when no indexed properties are configured or none of them yields a valid pattern.
     * Each entry gives buffer size, period in ms and task timeout in ms, in that order.
     */
    private static final List<TaskRateLimiterPatternSettings> DEFAULT_TASK_LIMITERS = List.of(
            //Office365 url pattern.
            new TaskRateLimiterPatternSettings(
                    500,
                    1000L,
                    20000L,
                    Pattern.compile("https:\\/\\/[a-zA-Z0-9_\\-\\.]+\\.office\\.com\\/webhookb2\\/[a-zA-Z0-9_\\-@\\/]+")
            ),
            //Slack url pattern.
            new TaskRateLimiterPatternSettings(
                    3600,
                    1000L,
                    20000L,
                    Pattern.compile("https:\\/\\/hooks.slack.com\\/services\\/[A-Za-z0-9_\\-\\/]+")
            )
    );

    /**
     * Insertion order is the pattern configuration order, which decides which limiter wins when
     * several patterns match.
     */
    @NotNull
    private final LinkedHashMap<Pattern, TaskRateLimiter<T>> taskRateLimiters;

    /**
     * Used for any value that no configured pattern matches.
     */
    @NotNull
    private final TaskRateLimiter<T> defaultTaskRateLimiter;

    public TaskRateLimiterPatternLoadBalancer(@NotNull List<TaskRateLimiterPatternSettings> taskRateLimiterPatternSettings,
                                              @NotNull TaskRateLimiterPatternSettings defaultSettings) {
        this.defaultTaskRateLimiter =
                new UniformTaskRateLimiter<>(defaultSettings.getBufferSize(), defaultSettings.getPeriodMs(), defaultSettings.getTaskTimeoutMs());
        // Pattern does not override equals, so two settings with the same regex text stay separate
        // entries rather than replacing one another.
        this.taskRateLimiters = new LinkedHashMap<>(taskRateLimiterPatternSettings.size());
        taskRateLimiterPatternSettings.forEach(settings -> {
            taskRateLimiters.put(
                    settings.getUrlPattern(),
                    new UniformTaskRateLimiter<>(settings.getBufferSize(), settings.getPeriodMs(), settings.getTaskTimeoutMs()));
        });
    }

    /**
     * Creates {@link TaskRateLimiterPatternLoadBalancer} based on System properties.
     *
     * @param defaultPrefix System property prefix for task extractors. Pattern for task extractors is
     *                      &lt;prefix&gt;.&lt;order&gt;.urlPattern. When &lt;prefix&gt; is defined as {@code defaultPrefix}
     *                      example of configuration could look like this:
     *                      <ul>
     *                          <li>defaultPrefix.0.urlPattern=pattern</li>
     *                          <li>defaultPrefix.0.buffer.size=1000</li>
     *                          <li>defaultPrefix.0.delayMs=1000</li>
     *                          <li>defaultPrefix.0.timeoutMs=5000</li>
     *                          <li>defaultPrefix.1.urlPattern=pattern</li>
     *                          <li>defaultPrefix.1.buffer.size=1000</li>
     *                          <li>defaultPrefix.1.delayMs=1000</li>
     *                          <li>defaultPrefix.1.timeoutMs=5000</li>
     *                          <li>defaultPrefix.2.urlPattern=pattern</li>
     *                          <li>defaultPrefix.2.buffer.size=1000</li>
     *                          <li>defaultPrefix.2.delayMs=1000</li>
     *                          <li>defaultPrefix.2.timeoutMs=5000</li>
     *                      </ul>
     *
     *                      Default prefix defines the defaults:
     *                      <ul>
     *                          <li>defaultPrefix.buffer.size=1000</li>
     *                          <li>defaultPrefix.delayMs=1000</li>
     *                          <li>defaultPrefix.timeoutMs=5000</li>
     *                      </ul>
     *                      The default rate limiter always uses the pattern {@code .*}.
     */
    public static <S> TaskRateLimiterPatternLoadBalancer<S> fromSystemProperties(@NotNull String defaultPrefix) {
        // The delay and timeout properties are read as ints and widened to long, so values above
        // Integer.MAX_VALUE cannot be configured.
        TaskRateLimiterPatternSettings defaultSettings = new TaskRateLimiterPatternSettings(
                SystemPropertiesUtils.getIntProperty(defaultPrefix + ".buffer.size", 3600),
                SystemPropertiesUtils.getIntProperty(defaultPrefix + ".delayMs", 1000),
                SystemPropertiesUtils.getIntProperty(defaultPrefix + ".timeoutMs", 20000),
                Pattern.compile(".*")
        );

        // Only the index keys of this map are used; each property is then read again by its full
        // name.
        Map<Integer, List<String>> arraySystemProperties = SystemPropertiesUtils.getArraySystemProperties(defaultPrefix);
        List<TaskRateLimiterPatternSettings> additionalTaskLimiters;
        if (!arraySystemProperties.isEmpty()) {
            additionalTaskLimiters = arraySystemProperties
                    .keySet().stream()
                    .map(id -> {
                        // An index with other properties but no urlPattern is skipped with an
                        // error instead of failing the whole configuration.
                        String urlPatternProperty = defaultPrefix + "." + id + ".urlPattern";
                        String urlPattern = System.getProperty(urlPatternProperty);
                        if (urlPattern == null) {
                            LOGGER.error("System property is missing. Either remove configuration or define a property: {}", urlPatternProperty);
                            return null;
                        }
                        Pattern compiledPattern;
                        try {
                            // A pattern that does not compile drops only its own index, so the
                            // remaining valid indexes still take effect.
                            compiledPattern = Pattern.compile(urlPattern);
                        } catch (PatternSyntaxException ex) {
                            LOGGER.error(
                                    "Could not compile pattern for task rate limiter, property: {}. " +
                                            "Make sure the pattern is properly escaped. Pattern needs to be java-escaped and then properties-file escaped. " +
                                            "Loaded pattern: {}. Exception: {}",
                                    urlPatternProperty, urlPattern, ex.getMessage()
                            );
                            return null;
                        }
                        return new TaskRateLimiterPatternSettings(
                                SystemPropertiesUtils.getIntProperty(defaultPrefix + "." + id + ".buffer.size", 3600),
                                SystemPropertiesUtils.getIntProperty(defaultPrefix + "." + id + ".delayMs", 1000),
                                SystemPropertiesUtils.getIntProperty(defaultPrefix + "." + id + ".timeoutMs", 20000),
                                compiledPattern
                        );
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toUnmodifiableList());
            // When no index survives validation, the built-in defaults are used rather than
            // leaving only the catch-all limiter.
            if (additionalTaskLimiters.isEmpty()) {
                // All URL patterns from config file are invalid,
                // so we fall back to the default settings
                LOGGER.info("All custom webhook service URL patterns are invalid, falling back to default patterns.");
                additionalTaskLimiters = DEFAULT_TASK_LIMITERS;
            }
        } else {
            // No additional URL patterns were defined in the config, so we use the pre-written ones.
            additionalTaskLimiters = DEFAULT_TASK_LIMITERS;
        }
        return new TaskRateLimiterPatternLoadBalancer<>(additionalTaskLimiters, defaultSettings);
    }

    /**
     * Applies full-string matches() rather than find(), so a pattern must cover the whole value.
     * The first match in configuration order wins, and a value no pattern matches gets the default
     * limiter.
     */
    public TaskRateLimiter<T> getTaskRateLimiter(@NotNull String value) {
        return taskRateLimiters
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey().matcher(value).matches())
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(defaultTaskRateLimiter);
    }

}
