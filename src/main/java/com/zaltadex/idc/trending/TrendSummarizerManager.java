/*
 * Tracks monitored databases whose monitors are initialised or stopped but not running, and turns
 * Quartz job completions into delayed summarization runs. When a job finishes without error,
 * jobWasExecuted reads the database from the job data map and picks the ten-minute, hourly and
 * daily levels from the scheduled fire time. It then schedules a SummarizerRunner on the task
 * scheduler after the publish wait. hourlyStoppedDatabaseSummary does the same for every entry in
 * the stopped map, which the DatabaseMonitorListener callbacks fill and empty. Each runner calls
 * the service steps in a fixed order, then the pluggable summarizers in priority order.
 */
package com.zaltadex.idc.trending;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.DatabaseMonitorListener;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.trending.service.SummarizerService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.QuartzUtils;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.telletix.dpa.core.domain.SummarizerMetadata;
import com.telletix.dpa.core.service.Summarizer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.StringUtils;

public class TrendSummarizerManager implements DatabaseMonitorListener, TrendSummarizerManagerMBean, JobListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(TrendSummarizerManager.class);

	private SummarizerService summarizerService;
	private RepositoryManager repositoryManager;
	private List<Summarizer> summarizers;
	private TaskScheduler executor;
	private TaskExecutor lowPriorityExecutor;
	private String name = "trendSummarizerManager";
	/**
	 * Keyed by database id, so repeated events for one database keep a single entry; the
	 * concurrent map lets listener callbacks change it while the hourly pass iterates it.
	 */
	private final Map<Integer, MonitoredDatabaseProperties> stoppedMonitoredDatabaseMap = new ConcurrentHashMap();
	/**
	 * Delay before each scheduled run, read from the system property in seconds and multiplied by
	 * 1000; a property of "45" gives 45000, while an unset, blank or non-integer value gives
	 * 30000.
	 */
	private static final int WAIT_FOR_PUBLISH_IN_MILLIS =
			(StringUtils.hasText(System.getProperty("com.zaltadex.idc.trending.service.summarizer.waitForPublishInSeconds")) && com.zaltadex.ignite.common.utils.StringUtils.isInteger(System.getProperty("com.zaltadex.idc.trending.service.summarizer.waitForPublishInSeconds")))
					? Integer.parseInt(System.getProperty("com.zaltadex.idc.trending.service.summarizer.waitForPublishInSeconds")) * 1000 : 30 * 1000;

	@Override
	public List<Integer> getStoppedMonitoredDatabases() {
		List list = new ArrayList();
		for (MonitoredDatabaseProperties monitoredDatabaseProperties : stoppedMonitoredDatabaseMap.values()) {
			list.add(monitoredDatabaseProperties.getId());
		}
		return list;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void jobWasExecuted(JobExecutionContext c, JobExecutionException e) {
		try {
			LOGGER.trace("*** TRENDING: received job execution");
			// Only a successful execution leads to summarization; a failed job is just logged.
			if (e == null) {
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				// The scheduled fire time is used rather than the actual one, so a job that fires
				// late still falls in the slot it was planned for.
				gregorianCalendar.setTime(c.getScheduledFireTime());
				int currentMinutes = gregorianCalendar.get(Calendar.MINUTE);
				int currentHour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
				LOGGER.trace("currentMinutes: {}", currentMinutes);
				LOGGER.trace("currentHour: {}", currentHour);
				// If the job data map lacks the properties, the null Integer fails when unboxed
				// into int, and the Throwable catch below logs it.
				final int databaseId = getDatabaseId(c);
				final String databaseName = getDatabaseName(c);
				Date nextFireTime = new Date(System.currentTimeMillis() + WAIT_FOR_PUBLISH_IN_MILLIS);
				// A fire minute of 0 to 9 turns on the hourly pass; for example, 08:05 with the
				// default interval of 4 also runs daily because 8 % 4 == 0, while 08:20 runs only
				// the ten-minute steps.
				SummarizerMetadata metadata;
				//run every 10 min
				if (currentMinutes < 10) {
					//run hourly in 10 min range
					metadata = new SummarizerMetadata(databaseId, databaseName, true, runDaily(currentHour), false);
				} else {
					// The last flag is false because this is a running-database pass, not a
					// stopped-database one.
					metadata = new SummarizerMetadata(databaseId, databaseName, false, false, false);
				}
				executor.schedule(new SummarizerRunner(summarizerService, metadata), nextFireTime);

			} else {
				LOGGER.trace("*** TRENDING: executionException found");
			}
		} catch (Throwable t) {
			String jobName = QuartzUtils.getFullName(c.getJobDetail());
			LOGGER.warn("Unexpected exception occurred. Execution trigger ({}).", jobName, t);
		}
	}

	/**
	 * Skips everything in demo mode or when the repository cannot be reached. Otherwise each
	 * stopped database gets an hourly run, with daily steps when runDaily allows, flagged as a
	 * stopped-database pass.
	 */
	public void hourlyStoppedDatabaseSummary(JobExecutionContext c) {
		try {
			if (repositoryManager.isDemoMode()) {
				LOGGER.trace("*** TRENDING: skipping summarizing of stopped instances hourly - demo mode");
				return;
			}
		} catch (RepositoryNotAccessibleException e) {
			LOGGER.error("*** TRENDING: skipping summarizing of stopped instances hourly - repository not accessible", e);
			return;
		}
		LOGGER.trace("*** TRENDING: Summarizing stopped hourly");
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		// Uses the actual fire time, unlike jobWasExecuted, which uses the scheduled one.
		gregorianCalendar.setTime(c.getFireTime());
		int currentMinutes = gregorianCalendar.get(Calendar.MINUTE);
		int currentHour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
		LOGGER.trace("currentMinutes: {}", currentMinutes);
		LOGGER.trace("currentHour: {}", currentHour);
		//database monitor initialized, but not started
		for (MonitoredDatabaseProperties properties : stoppedMonitoredDatabaseMap.values()) {
			final int databaseId = properties.getId();
			final String databaseName = properties.getName();
			SummarizerMetadata metadata = new SummarizerMetadata(databaseId, databaseName, true, runDaily(currentHour), true);
			// The delay is computed separately for each database, so the runs land at about the
			// same time after the publish wait.
			Date nextFireTime = new Date(System.currentTimeMillis() + WAIT_FOR_PUBLISH_IN_MILLIS);
			executor.schedule(new SummarizerRunner(summarizerService, metadata), nextFireTime);
		}
	}

	private SummarizerService getSummarizerService() {
		return summarizerService;
	}

	public void setSummarizerService(SummarizerService summarizerService) {
		this.summarizerService = summarizerService;
	}

	public void setRepositoryManager(RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}

	public void setSummarizers(List<Summarizer> summarizers) {
		// Sorts the given list in place by ascending type priority, so the caller's list must be
		// modifiable; the runners then call summarizers in this order.
		summarizers.sort(Comparator.comparing(s -> s.getType().getPriority()));
		this.summarizers = summarizers;
	}

	public TaskScheduler getExecutor() {
		return executor;
	}

	public void setExecutor(final ThreadPoolTaskScheduler executor) {
		this.executor = executor;
	}


	@Override
	public void jobExecutionVetoed(JobExecutionContext jobExecutionContext) {

	}

	@Override
	public void jobToBeExecuted(JobExecutionContext jobExecutionContext) {


	}

	@Override
	public void databaseMonitorInited(DatabaseMonitor monitor) {
		// A monitor that is initialised but not yet started counts as stopped until
		// databaseMonitorStarted removes it.
		addStoppedDatabase(monitor, "init");
	}

	@Override
	public void databaseMonitorAborted(DatabaseMonitor monitor) {
	}

	@Override
	public void databaseMonitorStarted(DatabaseMonitor monitor) {
		removeStoppedDatabase(monitor, "start");
	}

	@Override
	public void databaseMonitorStopped(DatabaseMonitor monitor) {
		addStoppedDatabase(monitor, "stop");
	}

	@Override
	public void databaseMonitorDestroyed(DatabaseMonitor monitor) {
		removeStoppedDatabase(monitor, "destroy");
	}

	/**
	 * put replaces any entry with the same id; a duplicate add is only logged at trace level.
	 */
	private void addStoppedDatabase(DatabaseMonitor monitor, String event) {
		if (monitor != null) {
			MonitoredDatabaseProperties monitoredDatabaseProperties = monitor.getMonitoredDatabaseProperties();
			if (monitoredDatabaseProperties != null) {
				if (stoppedMonitoredDatabaseMap.put(monitoredDatabaseProperties.getId(), monitoredDatabaseProperties) != null) {
					LOGGER.trace("Received {} notification for database monitor [{}] already in stopped monitors list. May be due to monitor initialization failure.", event, monitor.getName());
				}
			}
		}
	}

	/**
	 * Removing an id that is absent, such as when a started monitor is destroyed, is only logged
	 * at trace level.
	 */
	private void removeStoppedDatabase(DatabaseMonitor monitor, String event) {
		if (monitor != null) {
			MonitoredDatabaseProperties monitoredDatabaseProperties = monitor.getMonitoredDatabaseProperties();
			if (monitoredDatabaseProperties != null) {
				if (stoppedMonitoredDatabaseMap.remove(monitoredDatabaseProperties.getId()) == null) {
					LOGGER.trace("Received {} notification for database monitor [{}] not in stopped monitors list. May be due to destroy of started monitor.", event, monitor.getName());
				}
			}
		}
	}

	private Integer getDatabaseId(JobExecutionContext c) {
		return getDatabaseProperty(c, MonitoredDatabaseProperties::getId);
	}

	private String getDatabaseName(JobExecutionContext c) {
		return getDatabaseProperty(c, MonitoredDatabaseProperties::getName);
	}

	/**
	 * Returns null when the job data map holds no "monitoredDatabaseProperties" entry or holds a
	 * value of another type.
	 */
	private <T> T getDatabaseProperty(JobExecutionContext c, Function<MonitoredDatabaseProperties, T> mapper) {
		Object monitoredDatabaseObject = c.getJobDetail().getJobDataMap().get("monitoredDatabaseProperties");
		if (monitoredDatabaseObject instanceof MonitoredDatabaseProperties) {
			MonitoredDatabaseProperties monitoredDatabaseProperties = (MonitoredDatabaseProperties) monitoredDatabaseObject;
			return mapper.apply(monitoredDatabaseProperties);
		}
		return null;
	}

	public TaskExecutor getLowPriorityExecutor() {
		return lowPriorityExecutor;
	}

	public void setLowPriorityExecutor(final TaskExecutor lowPriorityExecutor) {
		this.lowPriorityExecutor = lowPriorityExecutor;
	}

	/**
	 * Determines whether to run the daily summarizations. Runs at midnight and at every hour
	 * divisible by the configured daily interval (default 4).
	 *
	 * @param currentHour hour of the day as integer range ([0,23])
	 * @return true if daily summarization to be executed
	 */
	private boolean runDaily(int currentHour) {
		// Hour 0 is always daily. An interval outside 1 to 23, including 0, which would otherwise
		// divide by zero, leaves only midnight. With an interval of 6, hour 18 runs daily and hour
		// 20 does not.
		boolean runDaily = currentHour == 0;
		if (!runDaily) {
			int dailyInterval = 4;
			final ParameterValue parameterValue = summarizerService.getRepoParameter(Parameter.TREND_DAILY_INTERVAL);
			if (parameterValue != null && !parameterValue.isEmpty()) {
				dailyInterval = parameterValue.getInteger();
			}
			if (dailyInterval >= 1 && dailyInterval <= 23) {
				runDaily = ((currentHour % dailyInterval) == 0);
			}
		}
		return runDaily;
	}

	/**
	 * A non-static inner class, so it reads the manager's summarizers list when it runs, not when
	 * it is created.
	 */
	class SummarizerRunner implements Runnable {
		private final SummarizerService summarizer;
		private final SummarizerMetadata metadata;

		SummarizerRunner(final SummarizerService summarizer, final SummarizerMetadata metadata) {
			this.summarizer = summarizer;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// Clearing first removes context left by earlier tasks on a reused pool thread; the
			// name then tags each log line of this run.
			MDC.clear();
			MDC.put("name", metadata.getDatabaseName());
			try {
				// Ten-minute data is summarized before hourly, and hourly before daily and repair;
				// daily only happens inside an hourly run.
				summarizer.summarizeTenMinutes(metadata.getDatabaseId());
				if (metadata.runHourly()) {
					summarizer.summarizeHourly(metadata.getDatabaseId());
					if (metadata.runDaily()) {
						summarizer.summarizeDaily(metadata.getDatabaseId());
						summarizer.summarizeRepair(metadata.getDatabaseId());
					}
				}
				summarizer.summarizeDeadlockTenMinutes(metadata.getDatabaseId());
				if (metadata.runHourly()) {
					summarizer.summarizeDeadlockHourly(metadata.getDatabaseId());
				}

				// A failure in one pluggable summarizer is logged and the loop moves on, but an
				// exception from an earlier service step skips this whole loop.
				for (Summarizer s : summarizers) {
					try {
						if (s.canRun(metadata)) {
							s.summarize(metadata.getDatabaseId());
						}
					} catch (Exception e) {
						LOGGER.error("Summarizer {}(blocking={})failed to finish for database {}",
								s.getType(), s.getType().isBlocking(), metadata.getDatabaseId(), e);
					}
				}
			} catch (Throwable t) {
				// The message depends on the runHourlyStopped flag of the metadata, which
				// separates stopped-database runs from regular ones.
				if (metadata.runHourlyStopped()) {
					LOGGER.error("Summarize stopped database failed due to [{}]", t.getMessage(), t);
				} else {
					LOGGER.error("Summarize database failed due to [{}]", t.getMessage(), t);
				}
			} finally {
				MDC.clear();
			}
		}
	}
}
