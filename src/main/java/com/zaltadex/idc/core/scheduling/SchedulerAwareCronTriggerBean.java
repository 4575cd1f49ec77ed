/*
 * Builds a Quartz cron trigger through Spring's factory bean and registers it, with its job, in an
 * injected scheduler. setQuartzScheduler must be called before init, or init throws
 * IllegalStateException. setJobDetail keeps the job so init can schedule it with the trigger. init
 * removes the old job, then schedules the new pair, while destroy removes only the trigger.
 */
package com.zaltadex.idc.core.scheduling;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;

/**
 * A {@link CronTriggerFactoryBean} so that {@link CronTrigger} can be created
 * and removed/replaced as needed by the spring lifecycle.
 */
public class SchedulerAwareCronTriggerBean extends CronTriggerFactoryBean implements DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerAwareCronTriggerBean.class);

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

		final CronTrigger trigger = getObject();

		try {
			// In Quartz, deleting the job also drops its old triggers, so a restart replaces the
			// schedule; a failure here is only logged.
			quartzScheduler.deleteJob(trigger.getJobKey());
		} catch (SchedulerException e) {
			LOGGER.debug("Could not delete quartz job due to [{}]", e.getMessage());
		}

		try {
			quartzScheduler.scheduleJob(jobDetail, trigger);
		} catch (ObjectAlreadyExistsException e) {
			// Only a duplicate job or trigger is tolerated; any other SchedulerException
			// propagates out of init.
			LOGGER.debug("Could not schedule quartz job due to [{}]", e.getMessage());
		}
	}

	public void destroy() throws Exception {
		try {
			if (!quartzScheduler.isShutdown()) {
				// Runs only while the scheduler is up; the job itself stays stored, and only this
				// trigger is removed.
				quartzScheduler.unscheduleJob(getObject().getKey());
			}
		} catch (SchedulerException e) {
			LOGGER.debug("Could not unschedule quartz job due to [{}]", e.getMessage());
		}
	}
}
