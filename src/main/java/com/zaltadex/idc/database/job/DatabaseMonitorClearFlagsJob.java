/*
 * Schedules, cancels and runs a one-off, non-durable Quartz job that calls clearFlags on a
 * DatabaseMonitor after a delay. The static helpers build the job key from a fixed prefix and the
 * monitor's database id, so each database has one such key within a given group. The monitor
 * travels in the JobDataMap and is read back through the bean property on execution.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.DatabaseMonitor;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseMonitorClearFlagsJob extends AbstractJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMonitorClearFlagsJob.class);
	
	private static final String JOB_NAME_PREFIX = "DatabaseMonitorClearFlagsJob-";
	
	/**
	 * This field is volatile because the scheduler thread that sets it may differ from the one
	 * that runs execute.
	 */
	private volatile DatabaseMonitor databaseMonitor = null;
	
	public DatabaseMonitor getDatabaseMonitor() {
		return databaseMonitor;
	}

	public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
		this.databaseMonitor = databaseMonitor;
	}

	public DatabaseMonitorClearFlagsJob() {
		super();
	}
	
	public static String getJobName(DatabaseMonitor databaseMonitor) {
		final StringBuffer jobNameBuffer = new StringBuffer().append(JOB_NAME_PREFIX).append(databaseMonitor.getDatabaseId());
		return jobNameBuffer.toString();
	}
	
	/**
	 * The same job name and group passed here must be passed to cancelJob to find the job again.
	 */
	public static void scheduleJob(Scheduler scheduler, String jobGroupName, DatabaseMonitor databaseMonitor, int delayInSecs) 
			throws SchedulerException {
		// create job name
		final String jobName = getJobName(databaseMonitor);
		
		// build job key
		final JobKey jobKey = new JobKey(jobName, jobGroupName);
		
		// create job data map
		final JobDataMap jdm = new JobDataMap();
		// The key "databaseMonitor" matches the setDatabaseMonitor property name.
		jdm.put("databaseMonitor", databaseMonitor);

		// create job
		final JobDetail jobDetail =
				JobBuilder.newJob(DatabaseMonitorClearFlagsJob.class)
				.withIdentity(jobKey).usingJobData(jdm).storeDurably(false).build();
		
		// schedule immediate non-durable job, with delay
		scheduleImmediateJob(scheduler, jobDetail, delayInSecs * 1000L);
	}
	
	public static void cancelJob(Scheduler scheduler, String jobGroupName, DatabaseMonitor databaseMonitor) {
		// create job name
		final String jobName = DatabaseMonitorClearFlagsJob.getJobName(databaseMonitor);
		
		// build job key
		final JobKey jobKey = new JobKey(jobName, jobGroupName);
		
		try {
			final JobDetail existingJobDetail = scheduler.getJobDetail(jobKey);
			
			// Pausing and deleting happen only when a job with this key is still stored; otherwise
			// the call does nothing.
			if (existingJobDetail != null) {
				scheduler.pauseJob(jobKey);
				scheduler.deleteJob(jobKey);
			}
		}
		catch (SchedulerException sex) {
			// Cancel failures are logged at debug level and swallowed, so callers never see an
			// exception.
			LOGGER.debug("Cancel clear flags job failed due to [{}]", sex.getMessage());
		}
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
        DatabaseMonitor databaseMonitor = getDatabaseMonitor();
        databaseMonitor.clearFlags();
	}
}
