/*
 * Builds a Quartz simple trigger through Spring's factory bean and registers it in an injected
 * scheduler, replacing any job with the same key. The scheduler must be set before init runs, or
 * init fails with IllegalStateException. The job passed to setJobDetail is kept for init's
 * scheduleJob call. destroy unschedules the trigger unless the scheduler has already shut down.
 */
package com.zaltadex.idc.core.scheduling;

import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * A {@link SimpleTriggerFactoryBean} so that {@link SimpleTrigger} can be created
 * and removed/replaced as needed by the spring lifecycle.
 */
public class SchedulerAwareSimpleTriggerBean extends SimpleTriggerFactoryBean implements DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerAwareSimpleTriggerBean.class);

	private Scheduler quartzScheduler;
	private JobDetail jobDetail;

	public void setQuartzScheduler(final Scheduler quartzScheduler) {
		this.quartzScheduler = quartzScheduler;
	}

	@Override
	public void setJobDetail(final JobDetail jobDetail) {
		super.setJobDetail(jobDetail);

		this.jobDetail = jobDetail;
	}

	@SuppressWarnings("ConstantConditions")
	public void init() throws SchedulerException {
		if (quartzScheduler == null) {
			throw new IllegalStateException("quartzScheduler must be set!");
		}

		final SimpleTrigger trigger = getObject();

		try {
			// Removing the job first clears its existing triggers, so scheduling below does not
			// collide with a previous run.
			quartzScheduler.deleteJob(trigger.getJobKey());
		} catch (SchedulerException e) {
			LOGGER.debug("Could not delete quartz job due to [{}]", e.getMessage());
		}

		try {
			quartzScheduler.scheduleJob(jobDetail, trigger);
		} catch (ObjectAlreadyExistsException e) {
			// A job or trigger still registered, e.g. after a failed delete, is logged at debug
			// level instead of failing startup.
			LOGGER.debug("Could not schedule quartz job due to [{}]", e.getMessage());
		}
	}

	public void destroy() throws Exception {
		try {
			if (!quartzScheduler.isShutdown()) {
				// Failures here are logged and swallowed, so bean destruction continues.
				quartzScheduler.unscheduleJob(getObject().getKey());
			}
		} catch (SchedulerException e) {
			LOGGER.debug("Could not unschedule quartz job due to [{}]", e.getMessage());
		}
	}
}
