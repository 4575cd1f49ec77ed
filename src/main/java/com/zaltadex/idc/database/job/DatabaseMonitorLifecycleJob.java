/*
 * Runs one start, stop or destroy operation on a DatabaseMonitor as an immediate, non-durable
 * Quartz job. scheduleJob puts the monitor and the operation name into the job data. execute reads
 * them back through the bean properties, sets the MDC "name" to the monitor's name while the
 * operation runs, and dispatches on the string.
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
import org.slf4j.MDC;

public class DatabaseMonitorLifecycleJob extends AbstractJob {
	public static final String START = "start";
	public static final String STOP = "stop";
	public static final String DESTROY = "destroy";
	/**
	 * The name is the prefix plus the database id, in one fixed group, so start, stop and destroy
	 * jobs for the same database share one job key.
	 */
	public static final String JOB_NAME_PREFIX = "DatabaseMonitorLifecycleJob-";
	public static final String JOB_GROUP_NAME = "DatabaseMonitorLifecycleJobGroup";
	private volatile DatabaseMonitor databaseMonitor = null;
	private volatile String operation = null;

	public DatabaseMonitor getDatabaseMonitor() {
		return databaseMonitor;
	}

	public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
		this.databaseMonitor = databaseMonitor;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public static String getJobName(DatabaseMonitor databaseMonitor) {
		final StringBuffer jobNameBuffer = new StringBuffer().append(JOB_NAME_PREFIX).append(databaseMonitor.getDatabaseId());
		return jobNameBuffer.toString();
	}

	public static void scheduleJob(Scheduler scheduler, DatabaseMonitor databaseMonitor, String operation)
			throws SchedulerException {
		// create job name
		final String jobName = getJobName(databaseMonitor);

		// build job key
		final JobKey jobKey = new JobKey(jobName, JOB_GROUP_NAME);

		// create job data map
		final JobDataMap jdm = new JobDataMap();
		jdm.put("databaseMonitor", databaseMonitor);
		// The data-map keys match the setDatabaseMonitor and setOperation property names.
		jdm.put("operation", operation);
		// create job
		final JobDetail jobDetail =
				JobBuilder.newJob(DatabaseMonitorLifecycleJob.class)
				.withIdentity(jobKey).usingJobData(jdm).storeDurably(false).build();

		// schedule immediate non-durable job
		scheduleImmediateJob(scheduler, jobDetail);
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		// The MDC is cleared before and after each run, so the pooled thread carries only this
		// monitor's name in its log lines.
		MDC.clear();
		MDC.put("name", getDatabaseMonitor().getName());

		try {
			if (START.equals(getOperation())) {
				getDatabaseMonitor().start();
			}
			else if (STOP.equals(getOperation())) {
				getDatabaseMonitor().stop();
			}
			else if (DESTROY.equals(getOperation())) {
				getDatabaseMonitor().destroy();
			}
			else {
				// A null or unknown operation ends up here. The resulting IllegalArgumentException
				// is unchecked and is not wrapped in a JobExecutionException.
				throw new IllegalArgumentException("Invalid operation ["+getOperation()+"]");
			}
		}
		finally {
			MDC.clear();
		}
	}
}
