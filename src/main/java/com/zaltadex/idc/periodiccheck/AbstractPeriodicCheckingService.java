package com.zaltadex.idc.periodiccheck;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a value periodically without blocking the caller: each trigger hands one fetch to
 * {@link #runRequest(Runnable)}, and a trigger arriving while a fetch is still running is skipped.
 * A successful fetch is passed to {@link #onRetrieved(Object)}; a failed one to
 * {@link #onRetrieveFail(Duration)} with the time since the last success.
 *
 * @param <T> type of the value fetched
 */
public abstract class AbstractPeriodicCheckingService<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPeriodicCheckingService.class);

    /**
     * True from the moment a trigger claims it until the fetch ends or its hand-off fails. It
     * keeps fetches from overlapping.
     */
    private final AtomicBoolean fetchRunning = new AtomicBoolean();
    /**
     * Volatile: it is written on the fetch thread and read when a failure is reported, which may
     * be on the triggering thread.
     */
    private volatile Instant lastSuccess;

    /**
     * Fetches the value; runs on the thread {@link #runRequest(Runnable)} uses.
     */
    protected abstract T fetch();

    /**
     * Runs the fetch asynchronously, e.g. on a thread pool.
     */
    protected abstract void runRequest(Runnable runnable);

    protected abstract void onRetrieved(T value);

    /**
     * Called after a failed fetch.
     *
     * @param lastSuccessRequestDiff time since the last successful fetch, null if there was none
     */
    protected void onRetrieveFail(@Nullable Duration lastSuccessRequestDiff) {
    }

    protected void logFetchError(Exception e) {
        LOGGER.error("Periodic fetch failed", e);
    }

    /**
     * Starts a fetch unless one is still running.
     */
    protected void triggerAsyncJob() {
        // compareAndSet lets only one of several concurrent triggers claim the flag.
        if (!fetchRunning.compareAndSet(false, true)) {
            LOGGER.trace("Previous fetch still running, skipping this one");
            return;
        }
        // If runRequest throws, doFetch never runs and its finally cannot clear the flag. The
        // catch clears it instead; otherwise every later trigger would be skipped.
        try {
            runRequest(this::doFetch);
        } catch (RuntimeException e) {
            // the request was not accepted, e.g. a saturated pool
            fetchRunning.set(false);
            logFetchError(e);
            onRetrieveFail(getLastSuccessRequestDiff());
        }
    }

    /**
     * Runs the action, logging instead of throwing whatever it throws.
     */
    protected void invokeSafely(Runnable action) {
        // Catches Exception only; an Error still propagates.
        try {
            action.run();
        } catch (Exception e) {
            LOGGER.error("Error notifying about fetch result", e);
        }
    }

    private void doFetch() {
        try {
            T value;
            try {
                value = fetch();
            } catch (Exception e) {
                logFetchError(e);
                onRetrieveFail(getLastSuccessRequestDiff());
                return;
            }
            // Set only once fetch has returned, even when the value it returned is null.
            lastSuccess = Instant.now();
            onRetrieved(value);
        } finally {
            // Cleared in finally so that a throwing onRetrieved or onRetrieveFail does not block
            // later fetches.
            fetchRunning.set(false);
        }
    }

    @Nullable
    private Duration getLastSuccessRequestDiff() {
        Instant success = lastSuccess;
        return success != null ? Duration.between(success, Instant.now()) : null;
    }
}
