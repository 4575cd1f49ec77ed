/*
 * Keeps one repeating Quartz job per metrics query of the monitored database.
 * scheduleMetricsQueryJobs deletes every job that has a trigger in the metrics trigger group and
 * empties metricJobMap. Then, only if the METRICS_ENABLED database parameter is true, it builds
 * the query list from the monitored database properties and schedules each query. scheduleJob is
 * shared by the bulk and single-query paths: it names the job and trigger after the query's
 * hashCode, passes the query and two services through the job data, and records the job name under
 * the query's internal id for removeMetricsQueryJob.
 */
package com.zaltadex.idc.database.metrics.service;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsQuery;
import com.zaltadex.idc.database.metrics.factory.DatabaseMetricsQueryFactory;
import com.zaltadex.idc.database.metrics.job.MetricsQueryExecutorJob;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.parameters.Parameter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class MetricsQuerySchedulerService extends ServiceSupport implements InitializingBean {

	private static final Logger localLogger = LoggerFactory.getLogger(MetricsQuerySchedulerService.class);

	/**
	 * Job and trigger names are these prefixes plus the query's hashCode, so a query hashing to 42
	 * gets job MetricsQueryJob-42 and trigger MetricsQueryTrigger-42.
	 */
	public static final String JOB_NAME_PREFIX = "MetricsQueryJob-";
	public static final String TRIGGER_NAME_PREFIX = "MetricsQueryTrigger-";

	private String databaseMonitorJobGroup;
	private String databaseMonitorJobListener;
	private String metricsQueryTriggerGroup;

	private MetricsQueryExecutorService metricsQueryExecutorService;
	
	/**
	 * Maps a query's internal id to its scheduled job name. It is written only after Quartz
	 * accepts the job, cleared on a full reschedule and read by removeMetricsQueryJob.
	 */
	private Map<Integer,String> metricJobMap = new HashMap<>();
	
	public String getDatabaseMonitorJobGroup() {
		return databaseMonitorJobGroup;
	}

	public void setDatabaseMonitorJobGroup(String databaseMonitorJobGroup) {
		this.databaseMonitorJobGroup = databaseMonitorJobGroup;
	}

	public String getDatabaseMonitorJobListener() {
		return databaseMonitorJobListener;
	}

	public void setDatabaseMonitorJobListener(String databaseMonitorJobListener) {
		this.databaseMonitorJobListener = databaseMonitorJobListener;
	}

	public String getMetricsQueryTriggerGroup() {
		return this.metricsQueryTriggerGroup;
	}

	public void setMetricsQueryTriggerGroup(String metricsQueryTriggerGroup) {
		this.metricsQueryTriggerGroup = metricsQueryTriggerGroup;
	}

	public void setMetricsQueryExecutorService(MetricsQueryExecutorService metricsQueryExecutorService) {
		this.metricsQueryExecutorService = metricsQueryExecutorService;
	}
	
	public MetricsQueryExecutorService getMetricsQueryExecutorService() {
		return metricsQueryExecutorService;
	}

	/**
	 * Initial method to be called before scheduling jobs for a particular database
	 * @param scheduler {@link Scheduler} offered by Quartz.
	 * @throws Exception General exception related to cleaning up existing jobs, or scheduling new ones.
	 */
	public void scheduleMetricsQueryJobs(Scheduler scheduler) throws Exception {
		// Stays 0 when metrics are disabled or scheduling throws, so the timing event then reports
		// zero metrics.
		long numberOfMetrics = 0;
		long startTime = TimingService.getStartTime();
		try {
			// Quartz has no method to delete a whole job group.
			deleteAllJobs(scheduler);
			metricJobMap.clear();

			// Old jobs are already gone when this check runs, so disabling the parameter and
			// rescheduling leaves no metrics jobs.
			if (!isMetricsEnabledForDatabase()) {
				return;
			}
			List<DatabaseMetricsQuery> metricsQueryList = DatabaseMetricsQueryFactory.getMetricsQueryList(getMonitoredDatabaseProperties());
			for (DatabaseMetricsQuery metricsQuery : metricsQueryList) {
				scheduleJob(scheduler,metricsQuery);
			}
			// Counts the listed queries, not the ones Quartz accepted, because scheduleJob logs
			// and swallows scheduling errors.
			numberOfMetrics = metricsQueryList.size();
			if (localLogger.isDebugEnabled()) {
				localLogger.debug("Metrics count for the database instance {} is {}.",getMonitoredDatabaseProperties().getName(),numberOfMetrics); 
			}
		} finally {
			// Runs on early return and on exceptions too, recording the elapsed time from
			// startTime against the database id.
			TimingService.end(TimingEvent.METRICS_SCHEDULE_JOBS, startTime, getMonitoredDatabaseProperties().getId(), numberOfMetrics);
		}
	}
	
	/**
	 * @param scheduler {@link Scheduler} offered by Quartz.
	 * @param metricsQueryId {@link Integer} identifying the metric query in the job map.
	 **/
	public void removeMetricsQueryJob(Scheduler scheduler,Integer metricsQueryId) {
		if (!isMetricsEnabledForDatabase()) {
			return;
		}
		// Null when this id was never scheduled or has already been removed; nothing is deleted
		// then.
		String jobName = this.getScheduledJobName(metricsQueryId);
		if (jobName != null) {
			deleteJob(scheduler,metricsQueryId, jobName);
		}
	}
	
	/**
	 * @param scheduler {@link Scheduler} offered by Quartz.
	 * @param metricsQuery configured for the database.
	 **/
	public void scheduleMetricsQueryJob(Scheduler scheduler,MetricsQuery metricsQuery) {
		if (!isMetricsEnabledForDatabase()) {
			return;
		}
		scheduleJob(scheduler, metricsQuery);
	}
	
	private void deleteAllJobs(Scheduler scheduler) throws SchedulerException {
		GroupMatcher<TriggerKey> timeTriggerGroupMatcher = GroupMatcher
				.groupEquals(getMetricsQueryTriggerGroup());
		// Triggers in the group are paused while their jobs are looked up and deleted, then
		// resumed below. Jobs are found through their triggers because the selection is by trigger
		// group.
		scheduler.pauseTriggers(timeTriggerGroupMatcher);
		Set<TriggerKey> triggerKeys = scheduler.getTriggerKeys(timeTriggerGroupMatcher);
		triggerKeys.forEach(triggerKey -> {
			try {
				Trigger trigger = scheduler.getTrigger(triggerKey);
				// A trigger removed after the keys were listed comes back null and is skipped. Any
				// failure for one trigger is logged and the loop goes on.
				if (trigger != null) {
					scheduler.deleteJob(trigger.getJobKey());
				}
			} catch (Exception exception) {
				localLogger.debug("Failed to delete job",exception);
			}
		});
		scheduler.resumeTriggers(timeTriggerGroupMatcher);
	}

	private void deleteJob(Scheduler scheduler, Integer metricsQueryId, String jobName) {
		try {
			String jobGroupName = getDatabaseMonitorJobGroup();
			JobKey jobKey = new JobKey(jobName, jobGroupName);
			JobDetail jobDetail = scheduler.getJobDetail(jobKey);
			// A missing job is only logged; the map entry is still removed below, so the id is not
			// looked up again.
			if (jobDetail != null) {
				scheduler.deleteJob(jobKey);
			} else {
				localLogger.debug("Metric Query Job [name={},queryId={}] in group [{}] could not be deleted as it was not found",new Object[] {jobName,metricsQueryId,jobGroupName});
			}
			metricJobMap.remove(metricsQueryId);
		} catch (Exception exception) {
			localLogger.debug("Failed to delete job [{}] for queryId [{}]",new Object[] {jobName,metricsQueryId,exception});
		}
	}

	private boolean isMetricsEnabledForDatabase() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),Parameter.METRICS_ENABLED).getBoolean();
	}
	
	private String getScheduledJobName(Integer metricsQueryId) {
		return this.metricJobMap.get(metricsQueryId);
	}
	
	/**
	 * The name depends only on hashCode, so two queries with equal hash codes share one job key
	 * and the later one replaces the earlier.
	 */
	public static String getJobName(MetricsQuery metricsQuery) {
		StringBuilder sb = new StringBuilder(JOB_NAME_PREFIX);
		sb.append(metricsQuery.hashCode());
		return sb.toString();
	}

	public static String getTriggerName(MetricsQuery metricsQuery) {
		StringBuilder sb = new StringBuilder(TRIGGER_NAME_PREFIX);
		sb.append(metricsQuery.hashCode());
		return sb.toString();
	}

	private void scheduleJob(Scheduler scheduler,MetricsQuery metricsQuery) {
		String jobGroupName = getDatabaseMonitorJobGroup();
		String jobName = getJobName(metricsQuery);
		JobKey jobKey = new JobKey(jobName, jobGroupName);
		String triggerGroupName = getMetricsQueryTriggerGroup();
		String triggerName = getTriggerName(metricsQuery);
		TriggerKey triggerKey = new TriggerKey(triggerName, triggerGroupName);
		Integer metricsQueryId = metricsQuery.getInternalID();
		
		try {
			// Removing any job already under this key, with its triggers, keeps scheduleJob below
			// from meeting an existing job; errors here are ignored.
			scheduler.deleteJob(jobKey);
			this.metricJobMap.remove(metricsQueryId);
		} catch (Exception exception) {
			// Ignore
		}

		/* Create JobDataMap */
		JobDataMap jobDataMap = new JobDataMap();
		jobDataMap.put("metricsQuery", metricsQuery);
		jobDataMap.put("metricsQueryExecutorService",getMetricsQueryExecutorService());
		jobDataMap.put("igniteParameterService",getParameterService());

		/* Create JobDetail */
		JobDetail jobDetail = JobBuilder.newJob(MetricsQueryExecutorJob.class)
				.withIdentity(jobKey)
				.usingJobData(jobDataMap)
				.storeDurably(false)
				.build();

		// Example: a start delay of 30 puts the first firing 30000 ms after now. Multiplying by
		// 1000L does the product in long.
		Date startDate = new Date(System.currentTimeMillis() + (metricsQuery.getStartDelay() * 1000L));
		// Fires every getFrequency() seconds with no end; a missed firing runs as soon as the
		// scheduler can.
		Trigger simpleTrigger = TriggerBuilder.newTrigger()
				.withIdentity(triggerKey)
				.startAt(startDate)
				.withSchedule(
					SimpleScheduleBuilder
					.repeatSecondlyForever(metricsQuery.getFrequency())
					.withMisfireHandlingInstructionNowWithExistingCount())
				.build();

		/* Schedule job */

		try {
			scheduler.scheduleJob(jobDetail, simpleTrigger);
			// The map entry is written only once scheduleJob succeeds, so a failed schedule leaves
			// no id for removeMetricsQueryJob to find.
			this.metricJobMap.put(metricsQueryId, jobName);
			/* Start job */
			scheduler.resumeJob(jobKey);
			// Resuming the job and trigger takes the new trigger out of the paused state Quartz
			// gives it in case its group is paused.
			scheduler.resumeTrigger(triggerKey);
		} catch (SchedulerException schedulerException) {
			// Scheduling errors are logged and swallowed, so callers don't see them.
			localLogger.warn("Error scheduling MetricsQueryJob [jobName={}] for MetricsQuery [{}]",new Object[] {jobName,metricsQuery.getName(),schedulerException});
		}
	}
}
