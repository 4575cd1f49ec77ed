package com.telletix.dpa.core.task;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * Custom rate limiting task scheduler. Each {@link TaskRateLimiter} implementation defines its own rate limiting rules.
 *
 * @param <T> return type of the executed job
 */
public interface TaskRateLimiter<T> {

    /**
     * Submits the given job to this {@link TaskRateLimiter}.
     * Note: the behavior when the job is rejected is defined by the particular implementation.
     * See {@link UniformTaskRateLimiter#submitTask(Callable)}.
     *
     * @param job the job to be submitted
     * @return a future representing the pending task
     */
    Future<T> submitTask(@NotNull Callable<T> job);
}
