package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.exceptions.UnableToMonitorDatabaseException;
import com.zaltadex.idc.database.metrics.service.MetricsQuerySchedulerService;
import com.zaltadex.idc.database.service.QuickPollService;
import com.zaltadex.idc.iostats.service.IOSchedulerService;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * This job kicks of monitoring through the {@link QuickPollService}.
 * 
 * The StartJob determines if there are schedulers for Metrics that needs to be
 * scheduled.
 *
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DatabaseMonitorStartJob extends PublishJob {

	/**
	 * How many seconds the start job will wait for the "stats poll" job start to
	 * complete.
	 */
	private static final long WAIT_FOR_STATS_POLL_START_JOB_SECS = 30l;
	/**
	 * Schedulers whose name starts with this prefix only schedule metrics query jobs. All other
	 * work happens on the default scheduler.
	 */
	private static final String METRICS_SCHEDULER_NAME_PREFIX = "metrics-scheduler";

	protected QuickPollService quickPollService;
	protected MetricsQuerySchedulerService metricsQuerySchedulerService;
	protected IOSchedulerService ioScheduler;
	protected JobDetail statsPollStartJob;
	protected JobDetail anomalyPredictionJob;

	public QuickPollService getQuickPollService() {
		return quickPollService;
	}

	public void setQuickPollService(QuickPollService quickPollService) {
		this.quickPollService = quickPollService;
	}

	public void setIoScheduler(IOSchedulerService ioScheduler) {
		this.ioScheduler = ioScheduler;
	}

	public MetricsQuerySchedulerService getMetricsQuerySchedulerService() {
		return metricsQuerySchedulerService;
	}

	public void setMetricsQuerySchedulerService(
			MetricsQuerySchedulerService metricsQuerySchedulerService) {
		this.metricsQuerySchedulerService = metricsQuerySchedulerService;
	}

	public JobDetail getStatsPollStartJob() {
		return statsPollStartJob;
	}

	public void setStatsPollStartJob(JobDetail statsPollStartJob) {
		this.statsPollStartJob = statsPollStartJob;
	}

	public void setAnomalyPredictionJob(JobDetail anomalyPredictionJob) {
		this.anomalyPredictionJob = anomalyPredictionJob;
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		String schedulerName = "";
		try {
			Scheduler scheduler = jec.getScheduler();
			schedulerName = scheduler.getSchedulerName();

			if (schedulerName != null && schedulerName.startsWith(METRICS_SCHEDULER_NAME_PREFIX)) {
				// This is a metrics scheduler, load available metrics definitions
				// and determine if job should be scheduled
				getMetricsQuerySchedulerService().scheduleMetricsQueryJobs(scheduler);
			} else {
				// Default scheduler
				// Schedule the StatsPollStartJob only if the stats poll lock
				// can be obtained.
				if (getStatsPollLock().tryLock()) {
					// StatsPollStartJob counts this latch down, which lets this thread wait for it
					// below.
					CountDownLatch latch = new CountDownLatch(1);
					try {
						// set the latch value and schedule the job
						StatsPollStartJob.scheduleJob(jec.getScheduler(),
								getStatsPollStartJob(), latch);
					} finally {
						// TODO: confirm lock should be released here
						// regardless if unable to obtain?
						getStatsPollLock().unlock();
					}

					// make sure it completed
					boolean success;
					// The wait happens after the lock is released. A timeout or interrupt only
					// logs a warning and startup goes on. The interrupt flag is not restored.
					try {
						success = latch.await(WAIT_FOR_STATS_POLL_START_JOB_SECS,
								TimeUnit.SECONDS);
					} catch (InterruptedException ie) {
						success = false;
					}
					if (!success) {
						logger.warn(
								"SQL statistics baseline job may not have run. SQL statistics for this time period may be inaccurate.");
					}
				} else {
					logger.debug(
							"Statistics polling lock already held at startup. You can safely ignore this message.");
				}
				// Schedule the Anomaly Prediction job to start now
				try {
					// The job can already be scheduled on a repeat start, so
					// ObjectAlreadyExistsException is ignored.
					Trigger t = TriggerBuilder.newTrigger().forJob(anomalyPredictionJob).startNow().build();
					jec.getScheduler().scheduleJob(t);
				} catch (ObjectAlreadyExistsException oaex) {
					// Not even logging.
				}
				
				// Combine the JobDataMap to be used for the Publish job to
				// include the variables set up in StatsPollStartJob
				JobDataMap publisherJobDataMap = jec.getJobDetail().getJobDataMap();
				JobDataMap statsPollJobDataMap = getStatsPollStartJob().getJobDataMap();

				// TODO: Should the statsPollJobDataMap merge over the JDM
				// from this class (maybe not?)
				JobDataMap mergedJobDataMap = new JobDataMap();
				mergedJobDataMap.putAll(publisherJobDataMap);
				// Stats poll entries are added last, so they win over this job's entries on
				// duplicate keys.
				mergedJobDataMap.putAll(statsPollJobDataMap);

				// Set merged JobDataMap to jec so it can be passed into the
				// PublisherJob
				JobDataMap originalJobDataMap = new JobDataMap(publisherJobDataMap);
				publisherJobDataMap.clear();
				publisherJobDataMap.putAll(mergedJobDataMap);

				// PublishJob.execute reads the merged map. The original map is put back
				// afterwards, but only if this call does not throw.
				super.execute(jec);

				// set JobDataMap back to original one
				publisherJobDataMap.clear();
				publisherJobDataMap.putAll(originalJobDataMap);

				// Kick off quick polling
				getQuickPollService().doQP();

				// Kick off IO scheduled jobs
				if (ioScheduler != null) {
					ioScheduler.scheduleIOJobs(scheduler);
				}
			}

		} catch (UnableToMonitorDatabaseException e) {
			// Rethrown unwrapped so callers can tell a database that cannot be monitored from
			// other failures.
			throw e;
		} catch (Exception e) {
			throw new JobExecutionException("DatabaseMonitorStartJob failed : "
					+ schedulerName, e);
		}
	}

	/**
	 * Runs the job directly, outside a trigger, using a synthetic context built below.
	 */
	public void execute(Scheduler scheduler) throws JobExecutionException {
		execute(getJobExecutionContext(scheduler));
	}

	private JobExecutionContext getJobExecutionContext(Scheduler scheduler) {
		return new JobExecutionContextImpl(scheduler, getTriggerFiredBundle(),
				this);
	}

	private TriggerFiredBundle getTriggerFiredBundle() {
		Date date = new Date();
		JobDataMap jdm = new JobDataMap();
		JobDetail jobDetail = JobBuilder.newJob(DatabaseMonitorStartJob.class).usingJobData(jdm).build();
		OperableTrigger trigger = new SimpleTriggerImpl();
		trigger.setJobDataMap(jdm);

		// Builds a bundle with only a fire time, so calendar, previous and next fire times stay
		// null. Code reading them from this context gets null.
		return new TriggerFiredBundle(jobDetail, trigger, null, false, date, null, null, null);
	}
}
