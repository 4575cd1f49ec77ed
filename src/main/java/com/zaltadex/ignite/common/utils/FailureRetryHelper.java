package com.zaltadex.ignite.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class for keeping track of failure events for determining when,
 * how often and how long to retry the failed operation (failed record, processing tasks, etc).
 */
public class FailureRetryHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(FailureRetryHelper.class);

    /**
     * Timestamps are in milliseconds; interval durations and frequencies are in minutes.
     */
    private final long originalFailureTime;
    // each interval represents a time range ([firstinterval]) duration (0 - firstintervalduration)
    private int firstIntervalDuration;
    private int firstIntervalRetryFrequency;
    private int secondIntervalDuration;
    private int secondIntervalRetryFrequency;
    private int thirdIntervalDuration;
    private int thirdIntervalRetryFrequency;
    private int failureCount;
    private long lastRetried;
    private boolean finiteRetryAttempts;
    private String retryLogic;

    public FailureRetryHelper(final long failureTime,
                              final int firstIntervalDuration, final int firstIntervalFrequency,
                              final int secondIntervalDuration, final int secondIntervalFrequency,
                              final int thirdIntervalDuration, final int thirdIntervalFrequency) {
        this.originalFailureTime = failureTime;
        this.firstIntervalDuration = firstIntervalDuration;
        this.firstIntervalRetryFrequency = firstIntervalFrequency;
        this.secondIntervalDuration = secondIntervalDuration;
        this.secondIntervalRetryFrequency = secondIntervalFrequency;
        this.thirdIntervalDuration = thirdIntervalDuration;
        this.thirdIntervalRetryFrequency = thirdIntervalFrequency;

        // Construction counts as the first failure and as the last attempt, so the first retry
        // waits a full frequency.
        failureCount = 1;
        lastRetried = failureTime;

        // Integer.MAX_VALUE for any duration means that band never ends.
        finiteRetryAttempts = firstIntervalDuration < Integer.MAX_VALUE
                && secondIntervalDuration < Integer.MAX_VALUE
                && thirdIntervalDuration < Integer.MAX_VALUE;
    }

    public int getFailureCount() {
        return failureCount;
    }

    /**
     * Increment the failure count using the current system timestamp as
     * the retry completion timestamp.  The retry operation should occur
     * prior to calling this method.
     */
    public void incrementFailureCount() {
        incrementFailureCount(System.currentTimeMillis());
    }

    /**
     * Increment the failure count and set the given timestamp as the retry
     * completing timestamp.
     *
     * @param completeTime The timestamp that the retry was completed.
     */
    public void incrementFailureCount(final long completeTime) {
        failureCount++;
        lastRetried = completeTime;
    }

    /**
     * Check the retry criteria based on the failure event of the current system timestamp.
     *
     * @return True if the failure is meets the current system time retry criteria.
     */
    public boolean shouldRetry() {
        return shouldRetry(System.currentTimeMillis());
    }

    /**
     * Check the retry criteria based on the failure event of the given check timestamp
     *
     * @param checkTime The timestamp representing current system time.
     * @return True if meets based on the check time
     */
    public boolean shouldRetry(final long checkTime) {

        // the elapsed time is calculated in minutes
        int elapsedTime = convertMillisToMinutes(checkTime - originalFailureTime);

        // This gap uses the current clock rather than checkTime; only the band choice follows
        // checkTime.
        long diff = System.currentTimeMillis() - lastRetried;
        boolean shouldRetry = false;
        // check the first retry interval range  (0 - first)
        if (elapsedTime <= firstIntervalDuration) {
            // Each duration is compared as an absolute minute mark. With durations 10, 60 and 120,
            // the bands are 0-10, 10-60 and 60-120 minutes after the failure. At exactly 10
            // minutes the first band wins. Past the third mark no branch matches and the result
            // stays false.
            shouldRetry = convertMillisToMinutes(diff) >= firstIntervalRetryFrequency;

        } else if (elapsedTime >= firstIntervalDuration && elapsedTime <= secondIntervalDuration) {
            shouldRetry = convertMillisToMinutes(diff) >= secondIntervalRetryFrequency;

        } else if (elapsedTime >= secondIntervalDuration && elapsedTime <= thirdIntervalDuration) {
            shouldRetry = convertMillisToMinutes(diff) >= thirdIntervalRetryFrequency;

        }

        // useful for debugging
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("elapsed minutes    : {}", elapsedTime);
            LOGGER.trace("lastRetryElapsed   : {}", convertMillisToMinutes(diff));
            LOGGER.trace("first interval     : (0 - {}) Retry Duration: {}", firstIntervalDuration, firstIntervalRetryFrequency);
            LOGGER.trace("second interval    : ({} - {}) Retry Duration: {}", firstIntervalDuration, secondIntervalDuration, secondIntervalRetryFrequency);
            LOGGER.trace("third interval     : ({} - {}) Retry Duration: {}", secondIntervalDuration, thirdIntervalDuration, thirdIntervalRetryFrequency);

            LOGGER.trace("in first interval  : {}", elapsedTime <= firstIntervalDuration);
            LOGGER.trace("in second interval : {}", (elapsedTime >= firstIntervalDuration
                    && elapsedTime <= secondIntervalDuration));
            LOGGER.trace("in third interval  : {}", (elapsedTime >= secondIntervalDuration
                    && elapsedTime <= thirdIntervalDuration));
            LOGGER.trace("should retry       : {}", shouldRetry);
        }

        return shouldRetry;
    }

    public boolean retriesExhausted() {
        // -1 comes back once elapsed minutes pass thirdIntervalDuration.
        return getCurrentRetryFrequency() == -1;
    }

    public boolean finiteRetryAttempts() {
        return finiteRetryAttempts;
    }

    /**
     * Get the sum of the three interval durations in minutes.
     *
     * @return The total duration in minutes
     */
    public int getTotalDuration() {
        return firstIntervalDuration + secondIntervalDuration + thirdIntervalDuration;
    }

    /**
     * Get the amount of time in minutes remaining before this failure could stop retrying.
     *
     * @return The duration in minutes before the total duration has been exhausted.
     */
    public int getMinutesRemaining() {
        // the elapsed time is calculated in minutes
        final int elapsedTime = convertMillisToMinutes(System.currentTimeMillis() - originalFailureTime);

        // Negative once the elapsed minutes exceed the total.
        return getTotalDuration() - elapsedTime;
    }

    /**
     * Get the current retry frequency based on the current system timestamp and the
     * original failure event time.
     *
     * @return The retry frequency or -1.
     */
    public int getCurrentRetryFrequency() {

        // the elapsed time is calculated in minutes
        int elapsedTime = convertMillisToMinutes(System.currentTimeMillis() - originalFailureTime);

        // check the first retry interval range  (0 - first)
        if (elapsedTime <= firstIntervalDuration) {
            return firstIntervalRetryFrequency;

        } else if (elapsedTime >= firstIntervalDuration && elapsedTime <= secondIntervalDuration) {
            return secondIntervalRetryFrequency;

        } else if (elapsedTime >= secondIntervalDuration && elapsedTime <= thirdIntervalDuration) {
            return thirdIntervalRetryFrequency;

        } else {
            return -1;
        }
    }

    /**
     * Generate a human readable description of the retry logic.
     *
     * @return A human readable description of the retry logic.
     */
    public String getRetryLogicDescription() {
        // Built once and cached. The interval fields have no setters here, so the cached text
        // stays current.
        if (retryLogic == null) {
            final StringBuilder logic = new StringBuilder();
            logic.append("Retry Rate [Every ").append(firstIntervalRetryFrequency).append(" minutes");

            // first retry logic section is bounded
            if (firstIntervalDuration < Integer.MAX_VALUE) {
                logic.append(" for the first ").append(firstIntervalDuration).append(" minutes");

                logic.append(", then every ").append(secondIntervalRetryFrequency).append(" minutes");
                // second retry logic section
                if (secondIntervalDuration < Integer.MAX_VALUE) {
                    logic.append(" for the next ").append(secondIntervalDuration).append(" minutes");
                    // final retry logic section
                    logic.append(", then every ").append(thirdIntervalRetryFrequency).append(" minutes");
                    if (thirdIntervalDuration < Integer.MAX_VALUE) {
                        logic.append(" for the next ").append(thirdIntervalDuration).append(" minutes");
                    }
                }

            }

            retryLogic = logic.toString();
        }

        return retryLogic;
    }

    private int convertMillisToMinutes(final long millis) {
        // Truncates toward zero: 119,999 ms gives 1 minute, and any gap under a minute, including
        // a negative one, gives 0.
        return (int) (millis / 60_000L);
    }


}
