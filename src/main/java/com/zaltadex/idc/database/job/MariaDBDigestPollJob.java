/*
 * Runs a MariaDB digest poll only while the service reports digest polling as enabled. After each
 * poll it passes the trigger's current repeat interval to the service, gets back an adaptive
 * interval and hands it to reschedule for the same trigger. Any exception, including a trigger
 * that is not a SimpleTrigger, is logged and swallowed, so Quartz sees the run as successful.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.service.digest.MariaDBDigestPollService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleTrigger;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MariaDBDigestPollJob extends AbstractJob {

	protected MariaDBDigestPollService mariaDBDigestPollService;


	@Override
	public void execute(JobExecutionContext js) throws JobExecutionException {
		try {
	
			// When disabled, nothing runs and the trigger is not rescheduled, so it keeps firing
			// at its previous interval.
			if (mariaDBDigestPollService.isDigestPollEnabled()) {
				mariaDBDigestPollService.doDigestPoll();
				SimpleTrigger trigger = (SimpleTrigger) js.getTrigger();
				long currentInterval = trigger.getRepeatInterval();
				// The interval actually in use is fed back each run, so every adjustment builds on
				// the last one.
				long newInterval = mariaDBDigestPollService.getAdaptiveDigestPollIntervalMillis(currentInterval);
				reschedule(js.getScheduler(), trigger, newInterval);
			}
		} catch (Exception e) {
			// Not critical enough to rethrow exception. If we get here it is
			// a a bug and needs to be logged.
			logger.error("{} failed.", this.getClass().getSimpleName(), e);
		}
	}


	public void setMariaDBDigestPollService(MariaDBDigestPollService mDigestPollService) {
		this.mariaDBDigestPollService = mDigestPollService;
	}

}
