package com.telletix.dpa.core.task;

import java.nio.BufferOverflowException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link TaskRateLimiter} which keeps a uniform time interval between task starts. Each task is scheduled in such a way,
 * so that the interval between task starts equals {@link UniformTaskRateLimiter#periodMs}.
 * <p>
 * Tasks may be postponed for a long time when many are submitted; to limit this, the number of current tasks is limited by
 * {@link UniformTaskRateLimiter#bufferSize} as well.
 * <p>
 * To mitigate issues with hanged jobs, each job has its timeout {@link UniformTaskRateLimiter#timeoutMs}.
 * <p>
 * Note that this implementation is counting all pending jobs as well, it is imperative to limit {@link UniformTaskRateLimiter#bufferSize} accordingly.
 *
 * @param <T> return type of the executed job
 */
public class UniformTaskRateLimiter<T> implements TaskRateLimiter<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UniformTaskRateLimiter.class);

    private final int bufferSize;
    private final long periodMs;
    private final long timeoutMs;

    private final ScheduledExecutorService cancellationExecutor;
    private final ScheduledExecutorService executor;

    private final AtomicInteger scheduledTasks = new AtomicInteger();
    private ZonedDateTime lastScheduledTask;

    /**
     * @param bufferSize  maximum number of pending tasks
     * @param periodMs    a period in ms between two scheduled tasks
     * @param timeoutMs   a timeout in ms after which a running task is considered as dead and cancelled
     */
    public UniformTaskRateLimiter(int bufferSize, long periodMs, long timeoutMs) {
        this.cancellationExecutor = Executors.newSingleThreadScheduledExecutor();
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.lastScheduledTask = ZonedDateTime.now();

        this.bufferSize = bufferSize;
        this.periodMs = periodMs;
        this.timeoutMs = timeoutMs;
    }

    /**
     * @throws BufferOverflowException if the number of pending tasks has reached the bufferSize
     */
    @Override
    public Future<T> submitTask(@NotNull Callable<T> task) {
        AtomicBoolean started = new AtomicBoolean();
        AtomicBoolean released = new AtomicBoolean();
        Callable<T> trackedTask = () -> {
            started.set(true);
            return task.call();
        };
        ListenableCallable<T> listenableCallable = new ListenableCallable<>(trackedTask, _result -> {
            if (released.compareAndSet(false, true)) {
                scheduledTasks.decrementAndGet();
            }

            LOGGER.debug("Decrementing number of tasks. Number of remaining tasks in queue: {}", scheduledTasks.get());
        });

        ScheduledFuture<T> scheduledFuture;

        // Locking here makes the capacity check, the delay computation and the lastScheduledTask
        // update one atomic step, so two submitters cannot get the same slot.
        synchronized (scheduledTasks) {
            if (scheduledTasks.get() >= bufferSize) {
                LOGGER.debug("Buffer is full, cancelling submitted task. Buffer size: {}; Tasks in queue: {}", bufferSize, scheduledTasks.get());

                throw new BufferOverflowException();
            }

            ZonedDateTime now = ZonedDateTime.now();

            // as Duration.between might return negative values, the delay is limited by 0
            long scheduleNext = Math.max(0, Duration.between(now, lastScheduledTask).toMillis() + periodMs);

            // Counted only after the overflow check, and decremented once: by the wrapper's listener
            // when the task finishes, success or failure, or on cancellation before it starts.
            scheduledTasks.incrementAndGet();

            LOGGER.debug("Scheduling task: now={}; scheduleNext={}; lastScheduledTask={}; period={}ms", now, scheduleNext, lastScheduledTask,
                    periodMs);

            // Stores the absolute start time of this task, which the next submission measures its
            // delay from.
            lastScheduledTask = now.plus(scheduleNext, ChronoUnit.MILLIS);
            // A single-thread executor, so at most one task runs at a time in start order.
            scheduledFuture = executor.schedule(listenableCallable, scheduleNext, TimeUnit.MILLISECONDS);

            // the parameter "timeoutMs" defines a safe limit to decide whether the job has been permanently stuck in an executor's thread.
            cancellationExecutor.schedule(() -> {
                if (!scheduledFuture.isDone()) {

                    // This reads the shared field when the timer fires, so it may log a later
                    // task's start time rather than this task's.
                    LOGGER.error("Cancelling task scheduled at: {} due to timeout ({}ms). Pending tasks: {}", lastScheduledTask, timeoutMs,
                            scheduledTasks.get());

                    // Cancelling a task that has not started yet means its listener never runs, so
                    // the pending count is decremented here for it.
                    scheduledFuture.cancel(true);
                    if (!started.get() && released.compareAndSet(false, true)) {
                        scheduledTasks.decrementAndGet();
                    }
                }
            }, scheduleNext + timeoutMs, TimeUnit.MILLISECONDS);
        }

        return scheduledFuture;
    }
}
