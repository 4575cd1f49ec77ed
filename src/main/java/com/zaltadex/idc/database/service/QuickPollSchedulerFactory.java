/*
 * Adds and removes DB2 quick poll jobs on a DatabaseMonitor's quick poll scheduler.
 * createAndAddQuickPoll builds a QuickPollService through ServiceFactoryBean and initialises it,
 * then wraps it in a job built by DatabaseMonitorJobDetailBean. It makes a repeating trigger from
 * the database's quick poll interval, attaches the job to every job listener already registered,
 * and schedules it. stopQuicklPollSchedular finds the job again by its generated name and deletes
 * it. Failures in both are logged, not thrown.
 */
package com.zaltadex.idc.database.service;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.job.QuickPollJob;
import com.zaltadex.idc.database.scheduling.DatabaseMonitorJobDetailBean;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Matcher;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.matchers.KeyMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

public class QuickPollSchedulerFactory
{
	private static final Logger logger = LoggerFactory.getLogger(QuickPollSchedulerFactory.class);

	private Executor taskExecutor;
	private Map<String, String> serviceResources;

	public Map<String, String> getServiceResources()
	{
		return serviceResources;
	}

	public void setServiceResources(Map<String, String> serviceResources)
	{
		this.serviceResources = serviceResources;
	}

	public Executor getTaskExecutor()
	{
		return taskExecutor;
	}

	public void setTaskExecutor(Executor taskExecutor)
	{
		this.taskExecutor = taskExecutor;
	}

	public void createAndAddQuickPoll(DataSource ds, MonitoredDatabaseProperties mdp, DatabaseMonitor databaseMonitor,
			ApplicationContext applicationContext)
	{
		JobDetail jd = null;
		Trigger trigger = null;
		QuickPollService qps = null;
		try
		{
			qps = createQuickPollService(mdp, ds, null, null, applicationContext);
			// Initialised before any job exists, so the service is ready before its first firing.
			qps.init();
			jd = getQuickPollJob(qps, mdp, databaseMonitor);
			trigger = createTrigger(jd, mdp);
			// Gives the new job a completion date of now before it has ever run.
			databaseMonitor.setLastJobCompletionDate(jd.getKey().getName(), new Date());
			// Register the new job with every existing job listener
			for (JobListener jobListener : databaseMonitor.getQuickPollScheduler().getListenerManager()
					.getJobListeners())
			{
				logger.trace("createAndAddQuickPoll JobListener {} and key {}", jobListener.getName(),
						jd.getKey().getName());
				List<Matcher<JobKey>> matcherList = databaseMonitor.getQuickPollScheduler().getListenerManager()
						.getJobListenerMatchers(jobListener.getName());
				logger.trace("createAndAddQuickPoll matcherList {}", matcherList);
				// addJobListener registers the listener with exactly the given list, so the
				// existing matchers are copied and this job's key is added. Passing only the new
				// key would drop the listener's earlier matches.
				List<Matcher<JobKey>> matchList = new ArrayList<Matcher<JobKey>>(matcherList);
				matchList.add(KeyMatcher.keyEquals(jd.getKey()));
				databaseMonitor.getQuickPollScheduler().getListenerManager().addJobListener(jobListener,
						matchList);
			}
			
			databaseMonitor.getQuickPollScheduler().scheduleJob(jd, trigger);

		} catch (SchedulerException se)
		{
			logger.error("SchedulerException exception {} ", se);
		} catch (Exception e)
		{
			// Any failure, such as a ClassCastException from createQuickPollService, is logged and
			// the job is not scheduled. A failure while adding listeners or scheduling still
			// leaves the completion date recorded.
			logger.error("Exception exception {} ", e);
		}

	}

	/**
	 * Start delay and repeat interval are both the quick poll interval in milliseconds, so 10000
	 * gives a first run 10 s after scheduling and then one every 10 s. A repeat count of -1
	 * repeats without end.
	 */
	public Trigger createTrigger(JobDetail jd, MonitoredDatabaseProperties mdp)
	{
		SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
		trigger.setJobDetail(jd);
		trigger.setGroup("databaseMonitorTriggerGroup");
		trigger.setStartDelay(mdp.getQuickPollIntervalMillis());
		trigger.setRepeatInterval(mdp.getQuickPollIntervalMillis());
		trigger.setRepeatCount(-1);
		// A missed firing is skipped and the trigger waits for its next regular time.
		trigger.setMisfireInstructionName("MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT");
		trigger.afterPropertiesSet();
		return trigger.getObject();
	}

	public QuickPollService createQuickPollService(MonitoredDatabaseProperties mdp, DataSource ds,
			Map<String, com.zaltadex.idc.database.service.Service> serviceObjectsMap,
			Map<String, Map<String, String>> databaseServiceResources, ApplicationContext applicationContext)
			throws Exception
	{
		ServiceFactoryBean sf = new ServiceFactoryBean();

		Map<String, String> serviceClassNames = new HashMap<String, String>();
		// Only the DB2 key is mapped and the type is fixed to DB2, whatever database mdp
		// describes.
		serviceClassNames.put("DB2",
				"com.zaltadex.idc.database.service.quickpoll.DB2QuickPollService3");

		sf.setServiceClassNames(serviceClassNames);
		sf.setDatabaseType(DatabaseType.DB2);
		sf.setMonitoredDatabaseProperties(mdp);
		sf.setMonitoredDatabaseDataSource(ds);
		sf.setApplicationContext(applicationContext);
		sf.setServiceResources(getServiceResources());

		// The factory always gets a fresh empty map here.
		databaseServiceResources = new HashMap<String, Map<String, String>>();
		sf.setDatabaseServiceResources(databaseServiceResources);
		sf.afterPropertiesSet();

		// If the built object is not a QuickPollService, this throws ClassCastException.
		return (QuickPollService) sf.getObject();
	}

	private JobDetail getQuickPollJob(QuickPollService qps, MonitoredDatabaseProperties mdp,
			DatabaseMonitor databaseMonitor)
	{
		DatabaseMonitorJobDetailBean jd = new DatabaseMonitorJobDetailBean();
		jd.setJobTimeout(600);
		jd.setDatabaseMonitor(databaseMonitor);
		jd.setJobClass(QuickPollJob.class);
		// The name is QuickPollJob-DB2-<database name>, e.g. QuickPollJob-DB2-SALES.
		// stopQuicklPollSchedular rebuilds the same string to find the job, so both must change
		// together.
		jd.setName("QuickPollJob-" + "DB2" + "-" + mdp.getDatabaseName());
		jd.setGroup("databaseMonitorJobGroup");
		JobDataMap jdm = new JobDataMap();
		jdm.put("quickPollService", qps);
		jdm.put("monitoredDatabaseProperties", mdp);
		jd.setJobDataMap(jdm);
		// Builds the JobDetail and, since a timeout is set, registers 600 with databaseMonitor
		// under the job name, so the monitor must be set before this call.
		jd.afterPropertiesSet();
		return jd.getObject();
	}

	public void stopQuicklPollSchedular(DatabaseMonitor databaseMonitor, String databaseName)
	{
		try
		{
			// Group names, job keys and deletion all use the quick poll scheduler.
			for (String jobGroup : databaseMonitor.getQuickPollScheduler().getJobGroupNames())
			{

				for (JobKey jobKey : databaseMonitor.getQuickPollScheduler().getJobKeys(GroupMatcher.jobGroupEquals(jobGroup)))
				{
					logger.trace("jobKey {} ", jobKey.getName());
					if (jobKey.getName().equals("QuickPollJob-" + "DB2" + "-" + databaseName))
					{
						databaseMonitor.getQuickPollScheduler().deleteJob(jobKey);
						for (Trigger trigger : databaseMonitor.getQuickPollScheduler().getTriggersOfJob(jobKey))
						{
							databaseMonitor.getQuickPollScheduler().unscheduleJob(trigger.getKey());
						}
					} else
					{
						logger.trace("jobKey {} not matched ", jobKey.getName());
					}
				}
			}
		} catch (SchedulerException se)
		{
			logger.error("Exception stopQuicklPollSchedular {} ", se);
		} catch (Exception e)
		{
			logger.error("Exception Exception {} ", e);
		}

	}

}
