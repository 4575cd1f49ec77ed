/*
 * Holds one immutable set of rate-limiter settings: buffer size, period, task timeout and the URL
 * pattern that selects them. TaskRateLimiterPatternLoadBalancer builds a UniformTaskRateLimiter
 * from each instance and keys it by the pattern.
 */
package com.telletix.dpa.core.balancer;

import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class TaskRateLimiterPatternSettings {

    private final int bufferSize;
    /**
     * Read from the delayMs system property in fromSystemProperties, which defaults it to 1000.
     */
    private final long periodMs;
    private final long taskTimeoutMs;
    @NotNull
    private final Pattern urlPattern;

    public TaskRateLimiterPatternSettings(int bufferSize, long periodMs, long taskTimeoutMs, @NotNull Pattern urlPattern) {
        this.bufferSize = bufferSize;
        this.periodMs = periodMs;
        this.taskTimeoutMs = taskTimeoutMs;
        this.urlPattern = urlPattern;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public long getPeriodMs() {
        return periodMs;
    }

    public long getTaskTimeoutMs() {
        return taskTimeoutMs;
    }

    @NotNull
    public Pattern getUrlPattern() {
        return urlPattern;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaskRateLimiterPatternSettings)) return false;
        TaskRateLimiterPatternSettings that = (TaskRateLimiterPatternSettings) o;
        // Pattern does not override equals, so two settings built from separately compiled
        // identical regexes compare unequal here; only the same Pattern instance matches.
        return bufferSize == that.bufferSize && periodMs == that.periodMs && taskTimeoutMs == that.taskTimeoutMs && urlPattern.equals(that.urlPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bufferSize, periodMs, taskTimeoutMs, urlPattern);
    }

    @Override
    public String toString() {
        return "TaskRateLimiterUrlSettings{" +
                "bufferSize=" + bufferSize +
                ", periodMs=" + periodMs +
                ", taskTimeoutMs=" + taskTimeoutMs +
                ", urlPattern=" + urlPattern +
                '}';
    }

}
