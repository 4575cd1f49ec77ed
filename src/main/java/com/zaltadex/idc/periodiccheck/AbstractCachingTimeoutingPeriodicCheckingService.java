package com.zaltadex.idc.periodiccheck;

import java.time.Duration;

import org.jetbrains.annotations.Nullable;

/**
 * A periodic check that keeps the last value fetched. When fetches keep failing for longer than
 * the failsafe timeout (or no fetch ever succeeded), {@link #onFailingTimeout(Duration)} is
 * called, which can drop the cached value through {@link #wipeCached()}.
 *
 * @param <T> type of the value fetched
 */
public abstract class AbstractCachingTimeoutingPeriodicCheckingService<T> extends AbstractPeriodicCheckingService<T> {

    private final Duration failsafeTimeout;
    /**
     * Volatile so that get() on any thread sees the value set on the fetch thread.
     */
    private volatile T cached;

    protected AbstractCachingTimeoutingPeriodicCheckingService(Duration failsafeTimeout) {
        this.failsafeTimeout = failsafeTimeout;
    }

    /**
     * The last value fetched, or null when none was fetched yet or it was wiped.
     */
    public T get() {
        return cached;
    }

    protected void wipeCached() {
        cached = null;
    }

    @Override
    protected void onRetrieved(T value) {
        cached = value;
    }

    @Override
    protected void onRetrieveFail(@Nullable Duration lastSuccessRequestDiff) {
        // Null means no fetch has succeeded yet, which counts as timed out. A gap exactly equal to
        // the timeout does not count.
        if (lastSuccessRequestDiff == null || lastSuccessRequestDiff.compareTo(failsafeTimeout) > 0) {
            // This is called again on each further failure for as long as the gap stays over the
            // timeout.
            onFailingTimeout(lastSuccessRequestDiff);
        }
    }

    /**
     * Called when fetches have been failing for longer than the failsafe timeout.
     *
     * @param intervalTime time since the last successful fetch, null if there was none
     */
    protected abstract void onFailingTimeout(@Nullable Duration intervalTime);
}
