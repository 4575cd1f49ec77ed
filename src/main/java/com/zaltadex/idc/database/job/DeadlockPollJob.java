/*
 * Polls deadlock data through DeadlockPollService on a self-rescheduling SimpleTrigger. A firing
 * in the first minute after a ten-minute stats-poll start is pushed back a minute. Otherwise the
 * job waits up to 30 seconds for the shared deadlock lock. When polling is enabled, it first
 * re-validates any error state, then polls and sets the next firing from the service's current
 * interval. Every exception is caught and sent to a periodic logger, so Quartz never sees a failed
 * run.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.service.DeadlockPollService;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.telletix.dpa.logging.LoggingUtils;
import com.telletix.dpa.logging.PeriodicLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleTrigger;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DeadlockPollJob extends AbstractJob {
    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(DeadlockPollJob.class);
    protected static final long WAIT_FOR_DEADLOCK_POLL_LOCK_SECS = 30l;

	private DeadlockPollService deadlockPollService;

	private Lock deadlockPollLock;

	public void setDeadlockPollService(DeadlockPollService deadlockPollService) {
		this.deadlockPollService = deadlockPollService;
	}

	public void setDeadlockPollLock(Lock deadlockPollLock) {
		this.deadlockPollLock = deadlockPollLock;
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		try {
			SimpleTrigger trigger = (SimpleTrigger)jec.getTrigger();
			// A skipped firing moves to 60000 ms after its own fire time, which is past the end of
			// the collision window.
			if (currentJobExecutionCollidesWithStatsPolls(jec)) {
				LoggingUtils.logDetail(getClass(), "Skipping current job execution because of collision with the Stats polls.");
				final long newTriggerTime = jec.getFireTime().getTime() + 60000L;
				reschedule(jec.getScheduler(), trigger, new Date(newTriggerTime));
			} else {
				// Only wait for up to WAIT_FOR_DEADLOCK_POLL_LOCK_SECS before giving up.
				if (deadlockPollLock.tryLock(WAIT_FOR_DEADLOCK_POLL_LOCK_SECS, TimeUnit.SECONDS)) {
					try {
						boolean enabled = deadlockPollService.isDeadlockPollEnabled();
						// When the service reports an error, it must re-validate successfully
						// before polling resumes; while the error persists, each firing logs (at
						// most every three hours) and skips.
						if (enabled && deadlockPollService.hasError()) {
							enabled = deadlockPollRecoveredFromError();
						}
						if (enabled) {
							deadlockPollService.doDeadlockPoll();
						}
					} finally {
						deadlockPollLock.unlock();
					}
				} else {
					logger.warn("Could not obtain lock to execute deadlock poll. Deadlock records for this time period may be incomplete.");
				}
				// Schedule the job for the next run.
				final long newIntervalMillis = deadlockPollService.getDeadlockPollIntervalMillis();
				// The next firing is scheduled whether or not the lock was obtained, using the
				// interval read now so that interval changes take effect.
				reschedule(jec.getScheduler(), trigger, newIntervalMillis);
			}
		} catch (Exception e) {
			// Errors are rate-limited per monitored database id to one log every 3600000 ms, and
			// are not rethrown.
			PERIODIC_LOGGER.atError().atInterval(3600000L)
					.withId(deadlockPollService.getMonitoredDatabaseProperties().getId())
					.withArguments(new Object[]{e.getMessage()})
					.log("DeadlockPoll failed. Cause is: [{}]. This error is logged at most once an hour.");
		}
	}

	private boolean currentJobExecutionCollidesWithStatsPolls(JobExecutionContext jec) {
		final long currentFiredTimestamp = jec.getFireTime().getTime();
		final Calendar start = Calendar.getInstance();
		start.setTimeInMillis(currentFiredTimestamp);
		DateTimeUtils.roundDownTenMinuteStart(start);
		// This is the fire time after roundDownTenMinuteStart. The firing collides when it lies
		// from that start to 60000 ms after it, both ends included. For example, an offset of
		// 45000 ms collides and one of 61000 ms does not.
		final long statsPollStartTimestamp = start.getTimeInMillis();
		return currentFiredTimestamp >= statsPollStartTimestamp &&
				currentFiredTimestamp <= statsPollStartTimestamp + 60000L;
	}

	private boolean deadlockPollRecoveredFromError() {
		// validateDeadlockSource is expected to refresh hasError; the result is read again right
		// after it.
		deadlockPollService.validateDeadlockSource();
		if (deadlockPollService.hasError()) {
			PERIODIC_LOGGER.atError()
					.atInterval(10800000L)
					.withId(deadlockPollService.getMonitoredDatabaseProperties().getId())
					.withArguments(new Object[]{deadlockPollService.getError()})
					.log("Deadlock poll has encountered following error: [{}]. No deadlock data is being polled.");
			return false;
		} else {
			logger.info("Deadlock poll recovered from error state. Resuming deadlock data polling.");
			return true;
		}
	}
}
