package com.zaltadex.ignite.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper utility class to manage the defined tasks being processed.  The tracker will maintain
 * a count for the number of tasks remaining to be completed.  The CountDownLatch can be used
 * to obtain access to the remaining task count monitoring.
 */
public class JobTracker<V> {
    /**
     * The tracker never counts the latch down. Tasks must do it through getCountDownLatch,
     * otherwise waitUntilDone always times out.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JobTracker.class);

    private final CountDownLatch latch;
    private final List<Job<V>> submittedJobs;
    /**
     * Null until the first error, so getErrors returns null when none occurred.
     */
    private List<Throwable> errors;

    /**
     * jobCount sizes both the latch and the list; a negative count makes CountDownLatch throw
     * IllegalArgumentException.
     */
    public JobTracker(final int jobCount) {
        latch = new CountDownLatch(jobCount);
        submittedJobs = new ArrayList<>(jobCount);
    }

    public void add(final Future<V> future) {
        submittedJobs.add(new Job<>(future));
    }

    public CountDownLatch getCountDownLatch() {
        return latch;
    }

    public long getRemainingTasks() {
        return latch.getCount();
    }

    public long getSubmittedTasks() {
        return submittedJobs.size();
    }

    public List<V> getProcessedData(final long waitTime) {

        final boolean allCompleted = waitUntilDone(waitTime);

        final List<V> jobResults = new ArrayList<>();
        for (final Job<V> job : submittedJobs) {
            try {
                // get blocks until that future completes, even after the latch has reached zero.
                if (allCompleted || job.getFuture().isDone()) {
                    jobResults.add(job.getFuture().get());
                } else {
                    // Cancelled jobs add no result, so the returned list can be shorter than the
                    // submitted count.
                    job.getFuture().cancel(true);
                }
            } catch (final Exception e) {
                // Task failures and futures cancelled elsewhere are collected here instead of
                // thrown.
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                errors.add(e);
            }
        }

        return jobResults;
    }

    public boolean hasErrors() {
        return (errors != null && !errors.isEmpty());
    }

    public List<Throwable> getErrors() {
        return errors;
    }

    public void logErrors(final String joblabel) {
        if (hasErrors()) {
            LOGGER.error("{} Errors occurred while running {}", errors.size(), joblabel);

            for (int i = 0; i < errors.size(); i++) {
                LOGGER.error("Error {}", i + 1, errors.get(i));
            }
        }
    }

    public boolean waitUntilDone(final long waitTimeMillis) {
        boolean completed = false;

        try {
            // Wait until all the tasks complete
            completed = latch.await(waitTimeMillis, TimeUnit.MILLISECONDS);
            if (!completed) {
                LOGGER.debug("{} jobs were not completed.", latch.getCount());
            }
        } catch (final InterruptedException e) {
            // cancel all submitted tasks on interruption
            for (final Job<V> job : submittedJobs) {
                // On interruption every job is cancelled and false is returned.
                job.getFuture().cancel(true);
            }
        }

        return completed;
    }

    /**
     * Cancel all unfinished tasks and wait for up to 5 seconds for them to be
     * cancelled before ignoring.
     *
     * @return The list of processed data up until the cancellation.
     */
    public List<V> cancel() {
        // A wait of 0 returns at once, so only already finished futures give results and the rest
        // are cancelled.
        final List<V> data = getProcessedData(0);

        try {
            // Gives cancelled tasks up to 5 seconds to count the latch down; the outcome is not
            // checked.
            latch.await(5, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            // ignore the interruption
        }

        return data;
    }

    private static class Job<V> {
        final Future<V> future;

        Job(final Future<V> future) {
            this.future = future;
        }

        Future<V> getFuture() {
            return future;
        }
    }

}
