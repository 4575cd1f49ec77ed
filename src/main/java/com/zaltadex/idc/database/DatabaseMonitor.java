/*
 * Controls one monitored database's collection. It holds the injected data sources, up to four
 * Quartz schedulers, services and listeners, and reports state, health and error counters through
 * the MBean interface. start() runs under a non-blocking lock; it rebuilds and tests both data
 * sources, runs the upgrade and startup services, starts the schedulers, opens a child Spring
 * context and notifies listeners. stop() pauses the schedulers, shuts services down and closes
 * every data source. A failed start goes through logException, whose failure count drives a
 * growing retry throttle and, past a cutoff, switches the command to STOP. Every state change
 * publishes a DatabaseMonitorStateEvent.
 */
package com.zaltadex.idc.database;

import com.zaltadex.idc.database.anomalies.service.AnomalyDetectionService;
import com.zaltadex.idc.database.anomalies.service.AnomalyPredictionService;
import com.zaltadex.idc.database.dao.DatabaseCharacterEncodingDao;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSource;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSourceFactory;
import com.zaltadex.idc.database.domain.AGConnectionType;
import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.events.DatabaseMonitorStateEvent;
import com.zaltadex.idc.database.exceptions.UnableToMonitorDatabaseException;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.service.IndexAnalysisService;
import com.zaltadex.idc.database.job.DatabaseMonitorClearFlagsJob;
import com.zaltadex.idc.database.job.DatabaseMonitorStartJob;
import com.zaltadex.idc.database.metrics.service.MetricsQuerySchedulerService;
import com.zaltadex.idc.database.service.AvailabilityGroupsPollService;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.database.service.Service;
import com.zaltadex.idc.database.service.ShutdownService;
import com.zaltadex.idc.database.service.StartupService;
import com.zaltadex.idc.database.service.UpgradeService;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.exceptions.ConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.zaltadex.ignite.common.jdbc.exceptions.DatasourceValidationException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.QuartzUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.notifications.credentials.CyberArkNotificationService;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.apache.commons.beanutils.BeanUtils;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * isAutoStartup returns false, so the enclosing Spring context never starts this bean on its own;
 * start and stop happen through explicit calls, and destroy is terminal.
 */
public class DatabaseMonitor implements DatabaseMonitorMBean, ApplicationContextAware, ApplicationEventPublisherAware, SmartLifecycle
{
    //wait for 1000 * 1000ms at most
    private static final int WAIT_FOR_JOB_COMPLETION_RETRIES = 1000;
    /**
     * This is the sleep between polls of the executing-job list. With the retry count it bounds
     * the wait per scheduler at about 1000 seconds, and stop pauses up to four schedulers one
     * after another, each with its own wait.
     */
    private static final long WAIT_FOR_JOB_COMPLETION_MILLIS = 1000;

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMonitor.class);

    private Scheduler quartzScheduler;
    private Scheduler quickPollScheduler;
    private Scheduler metricsScheduler;
    private Scheduler dbnameScheduler;
    private DatabaseMonitorStartJob databaseMonitorStartJob;
    private MonitoredDatabaseProperties monitoredDatabaseProperties;
    private MonitoredDatabaseDataSourceFactory monitoredDatabaseDataSourceFactory;
    private MonitoredDatabaseDataSource monitoredDatabaseDataSource;
    private MonitoredDatabaseDataSourceFactory monitoredDatabaseGuiDataSourceFactory;
    private MonitoredDatabaseDataSource monitoredDatabaseGuiDataSource;
    private String databaseMonitorJobGroup;
    private DatabaseCharacterEncodingDao databaseCharacterEncodingDao;
    /**
     * This is the last failure as mapped by logException to a user-facing message. Its message is
     * compared with the next failure's message to suppress duplicate warnings.
     */
    private Throwable lastException;
    /**
     * Counts consecutive failures since the last clearFlags(). It drives getThrottledMillis, and
     * once it reaches getConnectRetriesCutoff() it makes start() switch the command to STOP.
     */
    private long lastExceptionCount;
    /**
     * Holds the epoch millis of the last failure, or 0 after clearFlags(). isThrottled and
     * getLastExceptionTime treat 0 as no failure.
     */
    private long lastExceptionTime;
    /**
     * Holds the epoch millis of the last failure actually written at warn level. It changes only
     * when a warning is logged, so repeats of one message are measured against it.
     */
    private long duplicateExceptionLogTime;
    /**
     * Maps job name to last completion time. init() creates it afresh, so init() must run before
     * jobCompleted, the completion accessors or isHealthy are used on a running monitor.
     */
    private Map<String, Date> lastJobCompletionDates;
    /**
     * Maps job name to tolerance in seconds. isHealthy checks every entry, so registering a job
     * whose completion is never recorded makes a running monitor unhealthy.
     */
    private Map<String, Integer> jobTimeouts = new ConcurrentHashMap<>();
    private DatabaseMonitorListener[] databaseMonitorListeners;
    private UpgradeService upgradeService;
    private StartupService startupService;
    private ShutdownService shutdownService;
    private IgniteParameterService parameterService;
    private IndexAnalysisService indexAnalysisService;
    private AnomalyPredictionService anomalyPredictionService;
    private AnomalyDetectionService anomalyDetectionService;

    private PerformanceSchemaService performanceSchemaService;
    /**
     * Set by logException when a failure translates to INVALID_USER. While it is set, start()
     * refuses to connect until the credentials hash changes or clearFlags() runs.
     */
    private boolean loginFailed;
    /**
     * Caches METRICS_ENABLED. It is null until isMetricsEnabled first reads it, and every
     * successful connection in doStarting overwrites it.
     */
    private Boolean metricsEnabled;
    /**
     * Caches DB2_MONITOR_SINGLE_DB. startNotification fills it and stopNotification resets it to
     * null.
     */
    private Boolean db2MonitorSingleDatabase;
    private DeploymentLocationType deployment;
    /**
     * Resolved lazily by getAGConnectionType. It is reset to null on each start so the parameter
     * is read again.
     */
    private AGConnectionType agConnectionType;

    /**
     * Volatile because start, stop and destroy write it on their threads, while the is* methods
     * read it without the lock.
     */
    private volatile DatabaseMonitorState state = DatabaseMonitorState.STOPPED;
    /**
     * Parent of the per-start child context; destroy() closes it.
     */
    private ConfigurableApplicationContext applicationContext;
    /**
     * The child context created by startMonDbContext and closed by stopMonDbContext. It is null
     * when none is open.
     */
    private AnnotationConfigApplicationContext annotationConfigApplicationContext;
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Guards init, abort and start. All three use tryLock, so a second concurrent caller returns
     * at once instead of waiting; stop and destroy do not take this lock.
     */
    private final Lock databaseMonitorLock = new ReentrantLock();
    private long maxConswTime = -1;
    private AvailabilityGroupsPollService availabilityGroupsPollService;

    private CyberArkNotificationService cyberArkNotificationService;

    /**
     * Hash of the credentials seen at the previous start attempt. The next attempt compares
     * against it to decide whether an earlier login failure still blocks startup.
     */
    private Integer credentialsHash;
    private AuditService auditService;

    /**
     * closeDataSources closes and clears the very map instance passed to setMetricsDataSourceMap,
     * not a copy.
     */
    private Map<String, ComboPooledDataSource> metricsDataSourceMap = new HashMap<>();
    /**
     * Hands names out live through getDbNamesSet; stop() empties the set.
     */
    private Set<String> dbNamesSet = new HashSet<>();
    
    /**
     * Holds extra pooled data sources from setDbnameDatasource. closeDataSources closes them and
     * then empties the list.
     */
    private List<ComboPooledDataSource> monitoredDatabaseDataSourceList = new ArrayList<>();


	/**
	 * Returns the live set, so callers' changes apply directly to the monitor's set.
	 */
	public Set<String> getDbNamesSet() {
		return dbNamesSet;
	}

	public void setMetricsDataSourceMap(Map<String, ComboPooledDataSource> metricsDataSourceMap) {
		this.metricsDataSourceMap = metricsDataSourceMap;
	}

	/**
	 * Appends rather than replaces, so each call adds one more pool that the next closeDataSources
	 * will close.
	 */
	public void setDbnameDatasource(ComboPooledDataSource dbnameDatasource) {
		monitoredDatabaseDataSourceList.add(dbnameDatasource);
	}
	public Scheduler getDbnameScheduler() {
		return dbnameScheduler;
	}
	public void setDbnameScheduler(Scheduler dbnameScheduler) {
		this.dbnameScheduler = dbnameScheduler;
	}
    public MonitoredDatabaseDataSource getMonitoredDatabaseDataSource()
    {
        return monitoredDatabaseDataSource;
    }


    public void setMonitoredDatabaseDataSource( MonitoredDatabaseDataSource monitoredDatabaseDataSource )
    {
        this.monitoredDatabaseDataSource = monitoredDatabaseDataSource;
    }

    public MonitoredDatabaseDataSourceFactory getMonitoredDatabaseDataSourceFactory()
    {
        return monitoredDatabaseDataSourceFactory;
    }


    public void setMonitoredDatabaseDataSourceFactory(
            MonitoredDatabaseDataSourceFactory monitoredDatabaseDataSourceFactory)
    {
        this.monitoredDatabaseDataSourceFactory = monitoredDatabaseDataSourceFactory;
    }

    public MonitoredDatabaseDataSource getMonitoredDatabaseGuiDataSource()
    {
        return monitoredDatabaseGuiDataSource;
    }

    public void setMonitoredDatabaseGuiDataSource( MonitoredDatabaseDataSource monitoredDatabaseGuiDataSource )
    {
        this.monitoredDatabaseGuiDataSource = monitoredDatabaseGuiDataSource;
    }

    public MonitoredDatabaseDataSourceFactory getMonitoredDatabasGuiDataSourceFactory()
    {
        return monitoredDatabaseGuiDataSourceFactory;
    }

    public void setMonitoredDatabaseGuiDataSourceFactory(
            MonitoredDatabaseDataSourceFactory monitoredDatabaseGuiDataSourceFactory)
    {
        this.monitoredDatabaseGuiDataSourceFactory = monitoredDatabaseGuiDataSourceFactory;
    }

    public void setAvailabilityGroupsPollService(AvailabilityGroupsPollService availabilityGroupsPollService)
    {
        this.availabilityGroupsPollService = availabilityGroupsPollService;
    }

    public AvailabilityGroupsPollService getAvailabilityGroupsPollService()
    {
        return availabilityGroupsPollService;
    }

    public void setUpgradeService( UpgradeService upgradeService )
    {
        this.upgradeService = upgradeService;
    }

    public void setStartupService( StartupService startupService )
    {
        this.startupService = startupService;
    }

    /**
     * @param shutdownService the shutdownService to set
     */
    public void setShutdownService( ShutdownService shutdownService )
    {
        this.shutdownService = shutdownService;
    }

    public void setParameterService( IgniteParameterService parameterService )
    {
        this.parameterService = parameterService;
    }

    public IndexAnalysisService getIndexAnalysisService()
    {
        return indexAnalysisService;
    }

    public void setIndexAnalysisService( IndexAnalysisService indexAnalysisService )
    {
        this.indexAnalysisService = indexAnalysisService;
    }

    public AnomalyPredictionService getAnomalyPredictionService()
    {
        return anomalyPredictionService;
    }

    public void setCyberArkNotificationService( CyberArkNotificationService cyberArkNotificationService )
    {
        this.cyberArkNotificationService = cyberArkNotificationService;
    }

    public void setAnomalyPredictionService( AnomalyPredictionService anomalyPredictionService )
    {
        this.anomalyPredictionService = anomalyPredictionService;
    }

    public AnomalyDetectionService getAnomalyDetectionService()
    {
        return anomalyDetectionService;
    }

    public void setAnomalyDetectionService( AnomalyDetectionService anomalyDetectionService )
    {
        this.anomalyDetectionService = anomalyDetectionService;
    }

    public PerformanceSchemaService getPerformanceSchemaService()
    {
        return performanceSchemaService;
    }

    public void setPerformanceSchemaService( PerformanceSchemaService performanceSchemaService )
    {
        this.performanceSchemaService = performanceSchemaService;
    }

    public Scheduler getQuartzScheduler()
    {
        return quartzScheduler;
    }

    public void setQuartzScheduler( Scheduler quartzScheduler )
    {
        this.quartzScheduler = quartzScheduler;
    }

    public Scheduler getQuickPollScheduler()
    {
        return quickPollScheduler;
    }

    public void setQuickPollScheduler( Scheduler quickPollScheduler )
    {
        this.quickPollScheduler = quickPollScheduler;
    }

    public String getDatabaseMonitorJobGroup()
    {
        return databaseMonitorJobGroup;
    }

    public void setDatabaseMonitorJobGroup( String databaseMonitorJobGroup )
    {
        this.databaseMonitorJobGroup = databaseMonitorJobGroup;
    }

    public DatabaseMonitorStartJob getDatabaseMonitorStartJob()
    {
        return databaseMonitorStartJob;
    }

    public void setDatabaseMonitorStartJob( DatabaseMonitorStartJob databaseMonitorStartJob )
    {
        this.databaseMonitorStartJob = databaseMonitorStartJob;
    }

    public void setDatabaseCharacterEncodingDao( DatabaseCharacterEncodingDao databaseCharacterEncodingDao )
    {
        this.databaseCharacterEncodingDao = databaseCharacterEncodingDao;
    }

    public DatabaseMonitorListener[] getDatabaseMonitorListeners()
    {
        return databaseMonitorListeners;
    }

    public void setDatabaseMonitorListeners( DatabaseMonitorListener[] databaseMonitorListeners )
    {
        this.databaseMonitorListeners = databaseMonitorListeners;
    }

    public MonitoredDatabaseProperties getMonitoredDatabaseProperties()
    {
        return monitoredDatabaseProperties;
    }

    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties)
    {
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
    }

    public void setApplicationEventPublisher( ApplicationEventPublisher applicationEventPublisher )
    {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    public Scheduler getMetricsScheduler()
    {
        return metricsScheduler;
    }

    public void setMetricsScheduler( Scheduler metricsScheduler )
    {
        this.metricsScheduler = metricsScheduler;
    }

    /**
     * Applies new settings in place by copying bean properties onto the existing instance, so
     * holders of the old reference see the update. When the stored command is non-null and differs
     * from the new one, any pending clear-flags job is cancelled and the counters reset now. For
     * example, a change from STOP to START is not still throttled by earlier failures. Any failure
     * in the copy is only logged.
     */
    public void updateMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties)
    {
        try
        {
            DatabaseCommand currentCommand = this.monitoredDatabaseProperties.getCommand();
            DatabaseCommand newCommand = monitoredDatabaseProperties.getCommand();
            if (currentCommand != null && !currentCommand.equals(newCommand))
            {
                // drop flags if the command has changed
                this.cancelClearFlags();
                this.clearFlags();
            }
            // commons-beanutils takes the destination first and the source second.
            BeanUtils.copyProperties(this.monitoredDatabaseProperties, monitoredDatabaseProperties);
        }
        catch (Exception e)
        {
            LOGGER.warn("Unable to update the monitored database properties. ", e);
        }
    }

    public Map<String, Integer> getJobTimeouts()
    {
        return jobTimeouts;
    }

    public void setJobTimeouts(Map<String, Integer> jobTimeouts)
    {
        this.jobTimeouts = jobTimeouts;
    }

    public Map<String, Date> getLastJobCompletionDates()
    {
        return lastJobCompletionDates;
    }

    public void setLastJobCompletionDates(Map<String, Date> lastJobCompletionDates)
    {
        this.lastJobCompletionDates = lastJobCompletionDates;
    }

    /**
     * Stamps every registered job with the current time so isHealthy does not report stale jobs
     * right after a start. doStarting calls this after the schedulers have started.
     */
    public void initializeJobCompletion()
    {
        Date dnow = new Date();
        for (Map.Entry<String, Integer> entry : jobTimeouts.entrySet())
        {
            String jobName = entry.getKey();
            setLastJobCompletionDate(jobName, dnow);
        }
    }

    public Date getLastJobCompletionDate(String jobName)
    {
        return lastJobCompletionDates.get(jobName);
    }

    public void setLastJobCompletionDate(String jobName, Date date)
    {
        lastJobCompletionDates.put(jobName, date);
    }

    @Override
    public boolean isHealthy()
    {
        // A monitor that is not STARTED (stopped, starting, errored or destroyed) counts as
        // healthy; only a running monitor is judged by its jobs.
        if (!isRunning())
        {
            return true;
        }

        for (Map.Entry<String, Integer> entry : jobTimeouts.entrySet())
        {
            Integer tol = entry.getValue();
            String jobName = entry.getKey();
            Date jobDate = getLastJobCompletionDate(jobName);
            // The first registered job with no recorded completion makes the whole monitor
            // unhealthy and ends the check.
            if (jobDate == null)
            {
                LOGGER.warn("The job [{}] has not been created.", jobName);
                return false;
            }

            long now = System.currentTimeMillis();
            long then = jobDate.getTime();
            // Whole seconds, truncated. With tolerance 300, a job done 300.9 s ago gives 300 and
            // passes, while 301.0 s gives 301 and fails.
            long secondsSinceRun = (now - then) / 1000;

            LOGGER.trace("Job {} last run {} tolerance is {}", jobName, secondsSinceRun, tol);
            if (secondsSinceRun > tol)
            {
                LOGGER.warn("The job [{}] has not been run in [{}] seconds, and its tolerance is set for [{}].", jobName,
                        secondsSinceRun, tol);
                return false;
            }
        }

        return true;
    }

    /**
     * This timestamp is what isHealthy compares against the job's registered tolerance.
     */
    public void jobCompleted(String jobName)
    {
        lastJobCompletionDates.put(jobName, new Date());
    }

    public void registerJobTimeout(String jobName, Integer timeout)
    {
        jobTimeouts.put(jobName, timeout);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    public boolean tryLock()
    {
        return databaseMonitorLock.tryLock();
    }

    public void unlock()
    {
        databaseMonitorLock.unlock();
    }

    /**
     * Replaces the completion map, discarding any earlier dates, then tells listeners; a caller
     * that cannot get the lock does nothing.
     */
    public void init()
    {
        if (!tryLock())
        {
            return;
        }
        try
        {
            LOGGER.trace("Initializing monitor for database [{}]", getName());

            lastJobCompletionDates = new ConcurrentHashMap<String, Date>();

            initNotification();
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Only notifies listeners of an aborted startup. No state, scheduler or data source changes
     * here.
     */
    public void abort()
    {
        if (!tryLock())
        {
            return;
        }
        try
        {
            LOGGER.trace("Aborting monitor startup for database [{}]", getName());
            abortNotification();
        }
        finally
        {
            unlock();
        }
    }

    /**
     * stop() runs first while the state still allows it; then the state becomes DESTROYED, after
     * which start() and stop() return early. Each scheduler shutdown and the context close sit in
     * separate try blocks, so a failure, including a missing scheduler, is traced and the next
     * step still runs. Listeners are told last.
     */
    public void destroy()
    {
        LOGGER.debug("Destroying monitor for database [{}]", getName());
        try
        {
            stop();
        }
        catch (Exception e)
        {
            LOGGER.trace("Failed to stop monitor", e);
        }
        // This must come after stop(), because stop() does no work once the state is DESTROYED.
        setState(DatabaseMonitorState.DESTROYED);
        try
        {
            quickPollScheduler.shutdown();
        }
        catch (Exception e)
        {
            LOGGER.trace("Failed to shutdown QuickPoll scheduler", e);
        }
        try
        {
            quartzScheduler.shutdown();
        }
        catch (Exception e)
        {
            LOGGER.trace("Failed to shutdown scheduler", e);
        }
        try 
        {
    		metricsScheduler.shutdown();       	
        }
        catch (Exception e)
        {
            LOGGER.trace("Failed to shutdown metrics scheduler...", e);
        }
        try 
        {
    		dbnameScheduler.shutdown();                
        }
        catch (Exception e)
        {
            LOGGER.trace("Failed to shutdown dbname scheduler...", e);
        }
        try
        {
            applicationContext.close();
        }
        catch (Exception e)
        {
            LOGGER.trace("Failed to close application context", e);
        }
        destroyNotification();
    }

    /**
     * This method will create or re-create the targetDataSource by calling createDataSource on the provided factory
     * and set it on the provided MonitoredDatabaseDataSource, then obtain a connection from it.
     *
     * @param factory the factory used to create the data source
     * @param monitoredDatabaseDataSource the targetDataSource to set the created dataSource on
     * @param validate = whether or not to validate the database
     * @param connFailed if a connection could not be obtained, the supplier to use to throw an exception
     *
     * @throws DataSourceCreationException
     * @throws SQLException
     */
    void createTargetC3POMonitoredDatabaseDataSource( MonitoredDatabaseDataSourceFactory factory, 
            MonitoredDatabaseDataSource monitoredDatabaseDataSource, boolean validate, Supplier<RuntimeException> connFailed )
                    throws DataSourceCreationException, SQLException
    {
        // The factory builds a new pool from the current properties on every call, so changed
        // connection settings take effect on the next start.
        monitoredDatabaseDataSource.setTargetDataSource(factory.createDataSource( monitoredDatabaseProperties ),
                monitoredDatabaseProperties.getConnectionProperties());

        Connection connection = null;
        try
        {
            // Opening one connection proves the new pool reaches the database. Any exception here
            // propagates to start()'s handlers.
            connection = monitoredDatabaseDataSource.getConnection();
            if ( connection == null )
            {
                throw connFailed.get();
            }

            if(validate)
            {
                // check for corrupt database and generate an exception if so
                validateConnection(connection);
            }
        }
        finally
        {
            // Runs even when getConnection or validation throws; Spring's releaseConnection does
            // nothing for a null connection.
            DataSourceUtils.releaseConnection(connection, monitoredDatabaseDataSource);
        }
    }
    /**
     * The checks run in order: destroyed, lock, retry cutoff, throttle window, already running;
     * only then does the state move to STARTING. A pending clear-flags job is cancelled first, so
     * the failure count resets only if a started monitor stays up for the whole uptime threshold.
     */
    @Override
    public void start() {
        cancelClearFlags();
        if (isDestroyed()) {
            LOGGER.debug("This monitor instance already destroyed for database [{}] and cannot be started. You can safely ignore this message.", getName());
            return;
        }

        if (!tryLock()) {
            return;
        }
        try {
            // For example, a MONITOR_CONNECT_RETRIES_CUTOFF of 5 is clamped to 10. After ten
            // consecutive failures the next start sets the command to STOP and publishes an event
            // without changing state.
            if (lastExceptionCount >= getConnectRetriesCutoff()) {
                LOGGER.warn("Stopping monitor due to too many consecutive failed attempts [{}]", lastExceptionCount);
                monitoredDatabaseProperties.updateCommand(DatabaseCommand.STOP);
                DatabaseMonitorStateEvent event = new DatabaseMonitorStateEvent(this, state, monitoredDatabaseProperties.getCommand());
                applicationEventPublisher.publishEvent(event);
                return;
            }

            if (isThrottled()) {
                // Traces only when the failure count is a multiple of ten, so repeated throttled
                // attempts do not flood the log.
                if (lastExceptionCount % 10 == 0) {
                    LOGGER.trace("Startup throttled due to too many consecutive errors. Currently retrying every [{}] seconds...", getThrottledSeconds());
                }
                return;
            }

            if (isRunning()) {
                //we may be able to start while the monitor is already started. we dont want to log any warnings
                LOGGER.debug("Monitor already started for database [{}]. You can safely ignore this message", getName());
                return;
            }
            try {
                setState(DatabaseMonitorState.STARTING);
                Integer prevCredentialsHash = this.credentialsHash;

                // With no credentials supplier the hash is null, and a null hash never counts as a
                // change.
                this.credentialsHash = Optional.ofNullable(monitoredDatabaseDataSourceFactory.getCredentialsSupplier())
                    .map(Supplier::get)
                    .map(this::getCredentialsHash)
                    .orElse(null);

                // Both hashes must be known. On the first attempt prevCredentialsHash is null, so
                // credentialsChanged is false.
                final boolean credentialsChanged = prevCredentialsHash != null && this.credentialsHash != null && prevCredentialsHash.intValue() != credentialsHash.intValue();
                if (credentialsChanged) {
                    LOGGER.trace("Credentials has changed since last startup attempt.");
                }

                // This plain Exception lands in the Throwable branch below. The state becomes
                // ERRORED, the schedulers are paused, resources are closed, and logException
                // counts one more failure.
                if (loginFailed && !credentialsChanged) {
                    throw new Exception("username and/or password must be updated due to previous login failure; "
                            + "if the credentials have not changed for this database, stop the monitor, wait for the monitor to stop, then start the monitor.");
                }
                doStarting();
                setState(DatabaseMonitorState.STARTED);
                auditMonitorStatusChange(getDatabaseId(), DatabaseMonitorState.STARTED);
                // Schedules the counter reset only for after getConnectUptimeThreshold() seconds
                // of uptime. A threshold of 0 resets the counters immediately.
                clearFlags(getConnectUptimeThreshold());
            } catch (UnableToMonitorDatabaseException e) {
                // This path does not call logException, so the failure counters do not grow. The
                // command becomes STOP and stop() tears everything down.
                LOGGER.warn("Monitor for database [{}] could not be started due to [{}].", getName(), e.getMessage(), e);
                monitoredDatabaseProperties.updateCommand(DatabaseCommand.STOP);
                stop();
            } catch (Throwable e) {
                // Any other failure leaves the state ERRORED. The schedulers are paused with
                // waiting, the pools and child context are closed, and logException counts and
                // throttles the failure. The shutdown service is not called on this path, unlike
                // in stop().
                setState(DatabaseMonitorState.ERRORED);
                pauseSchedulers(true);
                closeDataSources();
                stopMonDbContext();
                logException(e, "to start");
            }
        } finally {
            unlock();
        }
    }

    /**
     * Both pools are rebuilt and tested first, so a connection or login failure aborts before the
     * upgrade or startup services run. loginFailed clears only after both connections succeed.
     * Services initialise before the schedulers start their jobs, and completion dates are seeded
     * after scheduling. Only the character encoding lookup may fail without aborting startup.
     */
    private void doStarting() throws Exception
    {
        // creates or re-creates the targetDataSource
        createTargetC3POMonitoredDatabaseDataSource( monitoredDatabaseDataSourceFactory, monitoredDatabaseDataSource, false, 
                () -> { return new IllegalStateException("Get monitored database connection returned null!");}     );

        // Only the GUI pool is validated; the main pool just has to return a non-null connection.
        createTargetC3POMonitoredDatabaseDataSource( monitoredDatabaseGuiDataSourceFactory, monitoredDatabaseGuiDataSource, true, 
                () -> { return new IllegalStateException("Get monitored database Gui connection returned null!");}   );

        loginFailed = false;

        // Refreshes the cached flag on each start, so a changed parameter is picked up the next
        // time the monitor starts.
        setMetricsEnabled(parameterService.getDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.METRICS_ENABLED).getBoolean());

        upgradeService.doUpgrade();

        startupService.doStartup();

		// Cleared so getAGConnectionType reads the AG_CONNECTION parameter again after this start.
		agConnectionType = null;

        initializeServices( monitoredDatabaseProperties.getServices() );

        startSchedulers();

        initializeJobCompletion();

        // get the character encoding for the database
        String encoding = "";
        try
        {
            // On failure the encoding stays the empty string, which the startup log line then
            // reports.
            encoding = databaseCharacterEncodingDao.getDatabaseCharacterEncoding( monitoredDatabaseDataSource );
            monitoredDatabaseProperties.updateCharacterEncoding( encoding );
        }
        catch (Exception e)
        {
            // unable to get character encoding at this point, but continue on
            LOGGER.debug("Unable to get character encoding for monitor database [{}]: {}", getName(), e.toString());
        }

        // Built last, after both pools it registers as singletons have been rebuilt and connected.
        startMonDbContext();

        startNotification();
        
        logSuccessfulStartup(encoding);
    }

    private void logSuccessfulStartup(String encoding)
    {
        LOGGER.trace("Monitored database [{}] running [{}] version [{}] on host [{}] with IP [{}].",
                getName(),
                getDatabaseType(), monitoredDatabaseProperties.getCurrentVersionString(),
                monitoredDatabaseProperties.getCurrentHostName(), monitoredDatabaseProperties.getIP());

        // log on info level only once after the monitored database has been started
        LOGGER.info("Started monitoring database [{}] with id [{}] and running [{}] version [{}] with character encoding [{}]",
                getName(), monitoredDatabaseProperties.getId(),
                getDatabaseType(),
                monitoredDatabaseProperties.getCurrentVersionString(),
                encoding);
    }

    /**
     * Boolean.parseBoolean accepts "true" in any letter case; any other value, including the
     * default "false", leaves validation on.
     */
    private void validateConnection(Connection connection)
    {
        // The system property com.zaltadex.idc.monitor.skip.datasource.validation=true bypasses
        // validation entirely.
        if (!Boolean.parseBoolean(System.getProperty("com.zaltadex.idc.monitor.skip.datasource.validation", "false")))
        {
            JdbcConnectionUtils.validateDataSource(connection, monitoredDatabaseProperties.getDatabaseType());
        }
    }

    /**
     * Combines the username hash with the element-wise hash of the password array, so a change to
     * either usually changes the result. Only this number is kept between attempts.
     */
    private int getCredentialsHash(Credentials credentials) {
        return 31 * Objects.hash(credentials.getUsername()) + Arrays.hashCode(credentials.getPassword());
    }

    /**
     * This method is not guarded by the lock and proceeds even when already stopped. It cancels
     * the pending clear-flags job, pauses schedulers while waiting for running jobs, shuts
     * services down, then closes pools and the child context. It then notifies listeners and
     * reports success to the credentials notification service. Last, it records STOPPED, audits
     * the change and clears the name set.
     */
    @Override
    public void stop() {
        cancelClearFlags();

        if (isDestroyed()) {
            LOGGER.debug("This monitor instance already destroyed for database [{}] and cannot be stopped. You can safely ignore this message.", getName());
            return;
        }

        setState(DatabaseMonitorState.STOPPING);

        // Waiting here lets running jobs finish before the data sources they use are closed below.
        // This can block a long time per scheduler.
        pauseSchedulers( true );

        // always attempt to shutdown the services
        if (shutdownService != null)
            shutdownService.doShutdown();

        closeDataSources();
        stopMonDbContext();

        stopNotification();
        cyberArkNotificationService.notifySuccess(getDatabaseId());

        setState(DatabaseMonitorState.STOPPED);
        auditMonitorStatusChange(getDatabaseId(), DatabaseMonitorState.STOPPED);
        dbNamesSet.clear();
        LOGGER.info("Monitor for database [{}] stopped.", getName());
    }

    private void stopMonDbContext()
    {
        LOGGER.trace( "stopMonDbContext()" );

        // close the MonitoredDatabaseContext if one is running
        if ( annotationConfigApplicationContext != null )
        {
            annotationConfigApplicationContext.close();
            annotationConfigApplicationContext = null;
        }
    }

    /**
     * Resets all failure tracking at once. Throttling ends, the cutoff count restarts from zero,
     * and an earlier login failure no longer blocks start.
     */
    public void clearFlags()
    {
        loginFailed = false;
        lastExceptionCount = 0;
        lastExceptionTime = 0;
        lastException = null;
    }

    /**
     * A positive delay is passed to DatabaseMonitorClearFlagsJob.scheduleJob on quartzScheduler
     * instead of resetting now, and zero or negative resets immediately. For example, 600 hands
     * over a ten-minute delay; start() and stop() call cancelClearFlags before doing anything
     * else.
     */
    public void clearFlags(int sec) throws SchedulerException
    {
        if(sec > 0)
        {
            DatabaseMonitorClearFlagsJob.scheduleJob(quartzScheduler, databaseMonitorJobGroup, this, sec);
        }
        else
        {
            clearFlags();
        }
    }

    public void cancelClearFlags()
    {
        DatabaseMonitorClearFlagsJob.cancelJob(quartzScheduler, databaseMonitorJobGroup, this);
    }

    @Override
    public boolean isMetricsEnabled()
    {
        // Reads the parameter only while the cache is null. After that the cached value is
        // returned until setMetricsEnabled or the next start replaces it.
        if (metricsEnabled == null) {
            ParameterValue parameterValue = parameterService.getDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.METRICS_ENABLED);
            metricsEnabled = parameterValue.getBoolean();
        }

        return metricsEnabled;
    }

    public void setMetricsEnabled(boolean metricsEnabled) {
        this.metricsEnabled = metricsEnabled;
    }


    /**
     * Method to get the ag connection Type.
     *
     * @return the AG connection type
     */
    public AGConnectionType getAGConnectionType()
    {
        if (agConnectionType == null)
        {
            // lookup for agconnectionType
            String agConnyStr = parameterService.getDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.AG_CONNECTION).getValue();
            // A blank parameter maps to NO_AGS_DETECTED; otherwise the value goes through
            // getFromId. Either result is cached until the next start clears it.
            if(StringUtils.hasText(agConnyStr))
            {
                agConnectionType = AGConnectionType.getFromId( agConnyStr );
            }
            else
            {
                agConnectionType = AGConnectionType.NO_AGS_DETECTED;
            }
        }

        return agConnectionType;
    }

    /**
     * Every transition publishes an event carrying the new state and the current command, so
     * listeners see each change as it happens.
     */
    private void setState(DatabaseMonitorState state)
    {
        this.state = state;
        DatabaseMonitorStateEvent event =
                new DatabaseMonitorStateEvent(this, state, monitoredDatabaseProperties.getCommand());
        applicationEventPublisher.publishEvent(event);
    }

    @Override
    public boolean isRunning()
    {
        return state == DatabaseMonitorState.STARTED;
    }

    @Override
    public boolean isStarting()
    {
        return state == DatabaseMonitorState.STARTING;
    }

    @Override
    public boolean isStopping()
    {
        return state == DatabaseMonitorState.STOPPING;
    }

    @Override
    public boolean isStopped()
    {
        return state == DatabaseMonitorState.STOPPED;
    }

    public boolean isDestroyed()
    {
        return state == DatabaseMonitorState.DESTROYED;
    }
    @Override
    public boolean isErrored()
    {
        return state == DatabaseMonitorState.ERRORED;
    }

    /**
     * Services initialise in list order. The first one that throws aborts startup before any
     * scheduler starts.
     */
    private void initializeServices( List<Service> serviceList ) throws Exception
    {
        serviceList.size();
        for ( Service service : serviceList )
        {
            LOGGER.trace( "Initializing service: {}", service );
            service.init();
        }
    }

    /**
     * quartzScheduler and metricsScheduler run the start job's custom scheduling;
     * quickPollScheduler and the optional dbnameScheduler only resume their existing jobs.
     */
    private void startSchedulers() throws SchedulerException
    {
        startScheduler( quartzScheduler, false );
        startScheduler( quickPollScheduler, true );
        startScheduler( metricsScheduler, false );
        
        if ( dbnameScheduler != null )
        	startScheduler( dbnameScheduler, true );
    }

    /**
     * Pausing this monitor's group before start keeps its triggers from firing while
     * databaseMonitorStartJob sets up scheduling; the whole group is resumed at the end.
     */
    private void startScheduler(Scheduler scheduler, boolean skipInitialJobExecution) throws SchedulerException
    {
        /* scheduled jobs of the monitor's job group will be paused */
        GroupMatcher<JobKey> groupMatcher = GroupMatcher.groupEquals(databaseMonitorJobGroup);
        scheduler.pauseJobs(groupMatcher);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Starting Scheduler {} ", scheduler.getSchedulerName());
        }

        /* start the scheduler */
        scheduler.start();

        /* run any custom scheduling logic unless skipped */
        if (!skipInitialJobExecution)
        {
            databaseMonitorStartJob.execute( scheduler );
        }

        /* finally, resume jobs scheduled for group */
        scheduler.resumeJobs( groupMatcher );
    }

    /**
     * Covers all four schedulers; pauseScheduler skips a null one, such as an unset
     * dbnameScheduler.
     */
    private void pauseSchedulers( boolean waitForJobsToComplete )
    {
        pauseScheduler(quartzScheduler, waitForJobsToComplete);
        pauseScheduler(quickPollScheduler, waitForJobsToComplete);
        pauseScheduler(metricsScheduler, waitForJobsToComplete);
        pauseScheduler(dbnameScheduler, waitForJobsToComplete);
    }

    /**
     * Scans every job group, not only the monitor's, and deletes only jobs whose data map has the
     * DJOP key. standby() stops triggers from firing but keeps the scheduler and its jobs, so a
     * later start can start it again. A SchedulerException is logged at warn and the caller
     * carries on.
     */
    private void pauseScheduler(Scheduler scheduler, boolean waitForCompletion) {
        try
        {
            if ( scheduler != null ){
                for ( String groupName : scheduler.getJobGroupNames() )
                {
                    Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.<JobKey>groupEquals(groupName));
                    for ( JobKey jobKey : jobKeys )
                    {
                        JobDetail jobDetail = scheduler.getJobDetail( jobKey );
                        if ( jobDetail != null )
                        {
                            JobDataMap jobMap = jobDetail.getJobDataMap();
                            if ( jobMap != null )
                            {
                                if ( jobMap.containsKey("DJOP") )
                                {
                                    boolean deleted = scheduler.deleteJob(jobKey);
                                    LOGGER.trace("Deleted job {} from group {} = {}", jobKey.getName(), jobKey.getGroup(), deleted);
                                }
                            }
                        }
                    }
                }

                scheduler.standby();
                if ( waitForCompletion )
                {
                    waitForJobsToComplete(scheduler);
                }
            }
        }
        catch (SchedulerException e)
        {
            LOGGER.warn( e.getMessage(), e);
        }
    }

    private boolean waitForJobsToComplete(Scheduler scheduler) throws SchedulerException
    {
        return waitForJobsToComplete( scheduler, WAIT_FOR_JOB_COMPLETION_RETRIES, WAIT_FOR_JOB_COMPLETION_MILLIS );
    }

    /**
     * Polls the executing-job list until it is empty or the retries are used up. The
     * post-increment allows exactly `retries` sleeps; for example, 3 retries with jobs that never
     * end gives 3 sleeps and then a final count. Returns true only if nothing is executing at that
     * final check.
     */
    private boolean waitForJobsToComplete(Scheduler scheduler, int retries, long millisBetweenRetries) throws SchedulerException
    {
        int retryCount = 0;
        List<?> jobs = QuartzUtils.getCurrentlyExecutingJobs(scheduler);

        while ( !jobs.isEmpty() && retryCount++ < retries )
        {
            if (retryCount == 1) {
                LOGGER.trace("Waiting for jobs {} to complete.", jobs);
            }
            // An interrupt only cuts this one sleep short; polling continues.
            try {Thread.sleep( millisBetweenRetries );} catch (InterruptedException e) {/*lets hope for the best*/}

            jobs = QuartzUtils.getCurrentlyExecutingJobs(scheduler);
        }

        return getNumCurrentlyExecutingJobs(scheduler) == 0;
    }

    /**
     * Any context left from an earlier start is closed first. The two data sources are registered
     * as singletons before refresh, so beans from MonitoredDatabaseContextConfig can resolve them
     * by name. The parent link also gives the child access to beans in the main context.
     */
    private void startMonDbContext()
    {
        LOGGER.trace( "startMonDbContext()" );

        // close the last MonitoredDatabaseContext if one is running
        if ( annotationConfigApplicationContext != null )
        {
            annotationConfigApplicationContext.close();
            annotationConfigApplicationContext = null;
        }

        // create the MonitoredDatabaseContext
        annotationConfigApplicationContext = new AnnotationConfigApplicationContext();
        annotationConfigApplicationContext.setParent( applicationContext );
        annotationConfigApplicationContext.register( MonitoredDatabaseContextConfig.class );
        annotationConfigApplicationContext.getBeanFactory().registerSingleton("monitoredDatabaseDataSource", monitoredDatabaseDataSource);
        annotationConfigApplicationContext.getBeanFactory().registerSingleton("monitoredDatabaseGuiDataSource", monitoredDatabaseGuiDataSource);
        annotationConfigApplicationContext.refresh();
    }

    private int getNumCurrentlyExecutingJobs(Scheduler scheduler) throws SchedulerException
    {
        return QuartzUtils.getCurrentlyExecutingJobs(scheduler).size();
    }

    /**
     * Each close sits in its own try, so one failing pool does not leave the others open. The
     * extra list and the metrics map are emptied afterwards, so a later run needs freshly added
     * pools.
     */
    private void closeDataSources()
    {
    	// need to close the two standard datasources 
        try
        {
            // close the data source configured for this database monitor
            if (monitoredDatabaseDataSource != null){
                monitoredDatabaseDataSource.closeDataSource();
            }
        }
        catch ( RuntimeException e )
        {
            LOGGER.debug( "Could not close monitored database data source", e );
        }

        try
        {
            // close the GUI data source configured for this database monitor
            if (monitoredDatabaseGuiDataSource != null){
                monitoredDatabaseGuiDataSource.closeDataSource();
            }
        }
        catch ( RuntimeException e )
        {
            LOGGER.debug( "Could not close monitored database GUI data source", e );
        }
        
        //need to close the dbname and metrics data sources, if any exist
        if (!monitoredDatabaseDataSourceList.isEmpty()) {
        	for (ComboPooledDataSource dataSource :monitoredDatabaseDataSourceList) {
        	    try
        	    {
        	    	if (dataSource != null){
        	    		dataSource.close();
        	        }
        	    }
        	    catch ( RuntimeException e )
        	    {
        	        LOGGER.debug( "Could not close monitored database data source", e );
        	    }
        	}
    	    monitoredDatabaseDataSourceList.clear();  
        }
        
        if (!metricsDataSourceMap.isEmpty()) {        	
    		for (Map.Entry<String, ComboPooledDataSource> entry : metricsDataSourceMap.entrySet()) {
    		    try
    		    {
    		    	if (entry.getValue() != null){
    		    		entry.getValue().close();
    		        }
    		    }
    		    catch ( RuntimeException e )
    		    {
    		        LOGGER.debug( "Could not close monitored database data source", e );
    		    }
    		} 		
    		metricsDataSourceMap.clear();
        }
    }

    /**
     * Reduces the failure to a root cause and a user-facing message, updates the counters used for
     * throttling and the cutoff, and chooses between a warn and a trace log. A root SQLException
     * is preferred over the plain root cause. An INVALID_USER translation sets loginFailed, which
     * blocks restarts until the credentials change.
     */
    public void logException(Throwable e, String operation)
    {
        Throwable primaryException = Utils.getRootSQLException(e);
    	if(primaryException == null) {
    		primaryException = Utils.getRootCause(e);
    	}
    	if (primaryException  instanceof SQLException ) {
			SQLException evalSQLException = (SQLException) primaryException;

			if (ConnectionExceptionTranslator.translate(monitoredDatabaseProperties.getConnectionProperties(), evalSQLException)
					.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER) {
				loginFailed = true;
			}
		} else if(primaryException instanceof IOException) {
			// The replacement carries only a generic message; the original throwable is still
			// passed to the logger below.
			primaryException = new Exception("could not connect to monitored database");
		} else if(primaryException instanceof ArrayIndexOutOfBoundsException) {
			/*
			 * This is a workaround to provide a  different error message when connecting to
			 *  Oracle databases version 8 and < 8
			 */
			if(this.monitoredDatabaseProperties.getDatabaseType() == DatabaseType.ORACLE &&
					StringUtils.hasText(primaryException.getMessage()) && 
					"4".equals(primaryException.getMessage().trim())) {
				primaryException = new Exception("Oracle 8i is no longer supported");
			} else {
				primaryException = new Exception("could not connect to monitored database");
			}
		} else if(primaryException instanceof DatasourceValidationException) {
			if(this.monitoredDatabaseProperties.getDatabaseType() == DatabaseType.ORACLE ) {
				DatabaseVersion databaseVersion = this.monitoredDatabaseProperties.getDatabaseVersion();
				// For the ORACLE type with a version for which equalsOrLess({9}) holds, the
				// message names that version. Otherwise the generic validation message is used.
				if(databaseVersion != null && databaseVersion.equalsOrLess(new int[]{9})) {
					primaryException = new Exception("Oracle version [" + databaseVersion.getVersionString() + "] is no longer supported");
				} else {
					primaryException = new Exception("could not validate database connection to monitored database");
				}				
			} else {
				primaryException = new Exception("could not validate database connection to monitored database");
			}
		}
        // A failure with the same message as the previous one is warned about only when more than
        // DUPLICATE_ERROR_LOG_THRESHOLD milliseconds have passed since the last warning. For
        // example, a threshold of 300000 with identical failures every 60 s gives a warning at 0 s
        // and 360 s, one in six, and traces the rest.
        boolean logEligible = true;
        String message = primaryException.getMessage();
        long time = System.currentTimeMillis();

        if (lastException != null)
        {
            String lastMessage = lastException.getMessage();

            if (lastMessage != null && lastMessage.equals(message))
            {
                logEligible = (time - duplicateExceptionLogTime) > getDuplicateErrorLogThreshold();
            }
        }

        lastException = primaryException;
        lastExceptionTime = time;
        // Counted before the retry delay is computed, so the warning reports the window for the
        // new count. The first failure at factor 1 reports 60 seconds.
        lastExceptionCount++;

        // Failures after destroy are only traced, whatever the duplicate check decided.
        if (logEligible && !isDestroyed()) {
            duplicateExceptionLogTime = time;
            if (loginFailed) {
                LOGGER.warn("Monitor for database [{}] failed {} due to [{}].", getName(), operation, message, e );
            } else {
                long secondsUntilNextRetry = getThrottledSecondsUntilNextRetry();
                LOGGER.warn("Monitor for database [{}] failed {} due to [{}]. Will attempt to retry every [{}] seconds...",
                        getName(), operation, message, secondsUntilNextRetry, e );
            }
        }
        else {
            LOGGER.trace( "Monitor for database [{}] failed {} due to [{}].", getName(), operation, message);
        }
    }

    @Override
    public String getLastExceptionMessage()
    {
        if (lastException != null)
        {
            return lastException.getMessage();
        }
        return null;
    }

    @Override
    public Date getLastExceptionTime()
    {
        // Zero means no failure since the last clearFlags(), which is reported as null.
        if (lastExceptionTime > 0)
        {
            return new Date(lastExceptionTime);
        }
        return null;
    }

    @Override
    public long getLastExceptionCount()
    {
        return lastExceptionCount;
    }

    @Override
    public boolean isThrottled()
    {
        // True while the throttle window, measured from the last failure, has not yet passed.
        // clearFlags zeroes both fields and ends it at once.
        return lastExceptionCount > 0 && lastExceptionTime > 0 &&
                (System.currentTimeMillis() - lastExceptionTime) < getThrottledMillis();
    }

    public long getThrottledMillis()
    {
        if (lastExceptionCount > 0)
        {
            // The window grows with the cube of each block of ten failures: counts 1 to 9 give 1
            // minute, 10 to 19 give 8, and 20 to 29 give 27, each divided by the aggressiveness
            // factor. For example, 25 failures at factor 2 give 27 * 60000 / 2 = 810000 ms.
            return (long) (Math.pow(Math.floor(lastExceptionCount/10.00)+1, 3) * 60000.0 / getConnectAggressivenessFactor());
        }
        return 0L;
    }

    @Override
    public long getThrottledSeconds()
    {
        return getThrottledMillis() / 1000;
    }

    @Override
    public long getThrottledSecondsUntilNextRetry()
    {
        if (lastExceptionCount > 0 && lastExceptionTime > 0)
        {
            long elapsed = System.currentTimeMillis() - lastExceptionTime;
            // For example, a 60000 ms window with 45000 ms elapsed gives 15 s. Once the window has
            // passed, the negative result is clamped to 0.
            long result = (getThrottledMillis() - elapsed) / 1000;
            return Math.max(0, result);
        }
        return 0L;
    }


    @Override
    public Integer getDatabaseId()
    {
        return monitoredDatabaseProperties.getId();
    }

    @Override
    public String getName()
    {
        return monitoredDatabaseProperties.getName();
    }

    @Override
    public String getDatabaseType()
    {
        return monitoredDatabaseProperties.getDatabaseTypeString();
    }

    public int getDuplicateErrorLogThreshold()
    {
        // logException compares this value with a difference of millisecond timestamps.
        return parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.DUPLICATE_ERROR_LOG_THRESHOLD).getInteger();
    }

    public double getConnectAggressivenessFactor()
    {
        double value = parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.MONITOR_CONNECT_AGGRESSIVENESS_FACTOR).getDouble();
        // Clamped to the range 0.1 to 10. A stored 0 becomes 0.1, which makes throttle windows ten
        // times longer than at factor 1, and 50 becomes 10.
        return Math.min(Math.max(value, 0.1), 10.0);
    }

    public int getConnectRetriesCutoff()
    {
        int value = parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.MONITOR_CONNECT_RETRIES_CUTOFF).getInteger();
        // Clamped to the range 10 to 1000000 consecutive failures before start() switches the
        // command to STOP.
        return Math.min(Math.max(value, 10), 1000000);
    }

    public int getConnectUptimeThreshold()
    {
        int value = parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.MONITOR_CONNECT_UPTIME_THRESHOLD).getInteger();
        // Clamped to 0 through 7200 seconds. A stored 9000 becomes 7200, and a negative value
        // becomes 0, which makes start() reset the flags immediately.
        return Math.min(Math.max(value, 0), 2 * 60 * 60);
    }

    public boolean isDb2MonitorSingleDatabase()
    {
        if (db2MonitorSingleDatabase == null)
        {
            ParameterValue parameterValue = parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.DB2_MONITOR_SINGLE_DB);
            // Before startNotification fills the cache, or after stopNotification clears it, this
            // reads the parameter on every call without storing it.
            return parameterValue != null && !parameterValue.isEmpty() && parameterValue.getBoolean();
        }

        return db2MonitorSingleDatabase;
    }

    public DeploymentLocationType getDeployment()
    {
        // Caches the parameter on first read; stopNotification clears it and startNotification
        // reloads it.
        if (deployment == null) 
        {
            deployment = DeploymentLocationType.fromString( parameterService.getDatabaseParameterValue(getDatabaseId(), 
                    Parameter.DATABASE_DEPLOYMENT).getValue() );        	
        }

        return deployment;
    }

    public List<IndexLastUsed> getIndexLastUsed( Collection<IndexLastUsed> toCheckIndices )
    {
		return indexAnalysisService.getIndexLastUsed(toCheckIndices);
	}

    private void initNotification()
    {
        // Each listener call is isolated, so a listener that throws is logged and the remaining
        // listeners are still notified. The other notification methods follow the same pattern.
        if (databaseMonitorListeners != null)
        {
            for (DatabaseMonitorListener listener : databaseMonitorListeners)
            {
                try
                {
                    listener.databaseMonitorInited(this);
                }
                catch (Throwable t)
                {
                    LOGGER.warn("Database monitor listener failed: {}.", t.getMessage(), t);
                }
            }
        }
    }

    private void startNotification()
    {
        if (databaseMonitorListeners != null)
        {
            for (DatabaseMonitorListener listener : databaseMonitorListeners)
            {
                try
                {
                    listener.databaseMonitorStarted(this);
                }
                catch (Throwable t)
                {
                    LOGGER.warn("Database monitor listener failed: {}.", t.getMessage(), t);
                }
            }
        }

        // Runs after the listeners, so a listener reading these values during
        // databaseMonitorStarted gets them straight from the parameter service, and this call then
        // reloads both caches.
        ParameterValue parameterValue = parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.DB2_MONITOR_SINGLE_DB);

        db2MonitorSingleDatabase = parameterValue != null && !parameterValue.isEmpty() && parameterValue.getBoolean();
        deployment = DeploymentLocationType.fromString( parameterService.getDatabaseParameterValue(getDatabaseId(), 
                Parameter.DATABASE_DEPLOYMENT).getValue() );
    }

    private void stopNotification()
    {
        if (databaseMonitorListeners != null)
        {
            for (DatabaseMonitorListener listener : databaseMonitorListeners)
            {
                try
                {
                    listener.databaseMonitorStopped(this);
                }
                catch (Throwable t)
                {
                    LOGGER.warn("Database monitor listener failed: {}.", t.getMessage(), t);
                }
            }
        }

        // Clearing both caches makes the next read go back to the parameter service.
        db2MonitorSingleDatabase = null;
        deployment = null;
    }

    private void abortNotification()
    {
        if (databaseMonitorListeners != null)
        {
            for (DatabaseMonitorListener listener : databaseMonitorListeners)
            {
                try
                {
                    listener.databaseMonitorAborted(this);
                }
                catch (Throwable t)
                {
                    LOGGER.warn("Database monitor listener failed: {}.", t.getMessage(), t);
                }
            }
        }
    }

    private void destroyNotification()
    {
        if (databaseMonitorListeners != null)
        {
            for (DatabaseMonitorListener listener : databaseMonitorListeners)
            {
                try
                {
                    listener.databaseMonitorDestroyed(this);
                }
                catch (Throwable t)
                {
                    LOGGER.warn("Database monitor listener failed: {}.", t.getMessage(), t);
                }
            }
        }
    }

    public void setMaxConswTime(long maxConswTime)
    {
        this.maxConswTime = maxConswTime;
    }

    public long getMaxConswTime()
    {
        return maxConswTime;
    }

    public MetricsQuerySchedulerService getMetricsQuerySchedulerService()
    {
        // Delegates to the start job, so setDatabaseMonitorStartJob must have been called first.
        return databaseMonitorStartJob.getMetricsQuerySchedulerService();
    }
    
    @Override
    public boolean isAutoStartup()
    {
        return false;
    }

    @Override
    public void stop( Runnable runnable )
    {
        //not implemented
    }

    @Override
    public int getPhase()
    {
        // Integer.MIN_VALUE places this bean in the earliest start phase and the latest stop phase
        // of the context's lifecycle processing.
        return Integer.MIN_VALUE;
    }

    private void auditMonitorStatusChange(int databaseId, DatabaseMonitorState state)
    {
        // Only the new state is passed in, and the previous value is assumed to be its opposite.
        // STARTED is recorded as STOPPED to STARTED, and any other state as STARTED to STOPPED.
        auditService.auditEvent(
            AuditEvent.builder(AuditActivityType.DATABASE_STATUS_CHANGED)
                .setEntityId(databaseId)
                .setPreviousValue(state == DatabaseMonitorState.STARTED ? "STOPPED" : "STARTED")
                .setNewValue(state == DatabaseMonitorState.STARTED ? "STARTED" : "STOPPED")
            .build());
    }

}
