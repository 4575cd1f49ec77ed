package com.zaltadex.idc.database.metrics.service;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryTarget;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.database.metrics.domain.queries.DeltaCalculationMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.KeyedDeltaCalculationMetricsQuery;
import com.zaltadex.idc.database.service.support.JmsServiceSupport;
import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.database.metrics.service.DatabaseMetricInstanceService;
import com.zaltadex.iwc.metrics.dao.MetricsDataDao;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.service.MetricPropertiesService;
import com.telletix.dpa.core.utils.LoggingSemaphore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.springframework.beans.factory.InitializingBean;

/**
 * Executes a MetricsQuery. This class uses the JmsServiceSupport to send a MetricsResult array to the queue for receipt and persisting by the MetricsQueryPersistorService.
 *
 */
public class MetricsQueryExecutorService extends JmsServiceSupport implements InitializingBean {
    /**
     * Delay applied to throttled queries: 10 minutes is 600000 ms.
     */
    private static final long EXECUTION_DELAY_IN_MINUTES = 10L;
    /**
     * Compared with the query frequency, so only queries that run more often than every 10 minutes
     * get throttled.
     */
    private static final int MAXIMUM_FREQUENCY_FOR_DELAY = 600; // seconds
    private static final String UNABLE_TO_CONNECT_MESSAGE =
        "Sometimes this error occurs because 'cis packet size' is set incorrectly.  It needs to be <= 'max network packet size' and >= 'default network packet size'.";

    protected MetricsDataDao metricsDataDao;
    protected MetricsContext metricsContext;
    /**
     * Each entry is one comma-joined string and is matched against the whole query name, not
     * against single metric names.
     */
    private List<String> db2MultidatabaseList=new ArrayList<String>();
    protected DatabaseMetricInstanceService metricInstanceService;
    protected MetricPropertiesService metricPropertiesService;
    protected HashMap<MetricsQuery,Bag> metricsExceptionsMap;
    protected HashMap<MetricsQuery, Long> delayedExecutionTimeMap;
    protected Integer databaseID;
    protected DatabaseType databaseType;

    private DatabaseMonitor databaseMonitor;

    public DatabaseMonitor getDatabaseMonitor() {
        return databaseMonitor;
    }

    public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
        this.databaseMonitor = databaseMonitor;
    }


    /**
     * Seconds to wait for a semaphore permit before the run is skipped.
     */
    protected int acquireExecutionPermitTimeout = 30;
    protected LoggingSemaphore metricsExecutionSemaphore;

    public void setMetricsDataDao(MetricsDataDao metricsDataDao) {
        this.metricsDataDao = metricsDataDao;
    }

    public void setMetricInstanceService(DatabaseMetricInstanceService metricInstanceService) {
        this.metricInstanceService = metricInstanceService;
    }

    public void setMetricsExecutionSemaphore(LoggingSemaphore metricsExecutionSemaphore) {
        this.metricsExecutionSemaphore = metricsExecutionSemaphore;
    }

    public void setMetricPropertiesService(MetricPropertiesService metricPropertiesService) {
        this.metricPropertiesService = metricPropertiesService;
    }

    public void setAcquireExecutionPermitTimeout(int acquireExecutionPermitTimeout) {
        this.acquireExecutionPermitTimeout = acquireExecutionPermitTimeout;
    }

    /**
     * Must run before any execute call, because it creates the context and the error-tracking maps
     * used there.
     */
    @Override
    public void init() throws Exception {
        super.init();
        databaseID = getMonitoredDatabaseProperties().getId();
        databaseType = getMonitoredDatabaseProperties().getDatabaseType();
        // Re-enable metrics that were previously disabled due to errors, so we can see if we
        // get valid data back. If errors continue, they will be disabled again.
        metricPropertiesService.enabledMetricsDisabledByError(databaseID.longValue(), MonitoredEntityType.DATABASE, getMonitoredDatabaseProperties().getName());
        metricsContext = new MetricsContext(getRepositoryDataSource(), getMonitoredDatabaseDataSource(), getMonitoredDatabaseProperties(),
                    metricInstanceService, logger, getMonitoredDatabaseDataSourceFactory());
        metricsExceptionsMap = new HashMap<MetricsQuery, Bag>();
        delayedExecutionTimeMap = new HashMap<MetricsQuery, Long>();
        // These query names are summed over all databases in DB2 multi-database mode.
        db2MultidatabaseList.add("Distinct Machines Total,Distinct Users Total,Total User Sessions");
        db2MultidatabaseList.add("Catalog Cache Hit Ratio,Package Cache Hit Ratio,Transaction Rate");
        db2MultidatabaseList.add("Buffer Pool Hit Ratio,Physical Reads Rate,Physical Writes Rate,Physical IO Rate");
        db2MultidatabaseList.add("Blocked Sessions,Active Sessions");
    }

    /**
     * Executes the query and sends its results to the queue.
     *
     * @return the number of results, or -1 if the query was skipped
     */
    public long execute(MetricsQuery metricsQuery, Date fireTime) {
        // Stays null when the query throws, so nothing is sent and 0 is returned.
        MetricsResult[] metricsResults = null;

        Long nextExecutionTime = getNextExecutionTime(metricsQuery);
        // A query still inside its throttle delay is skipped without using a permit.
        if (nextExecutionTime != null && nextExecutionTime > System.currentTimeMillis()) {
            // Skip this query, it was delayed earlier due to errors.
            return -1;
        }

        // Queries against the repository run without a permit. For any other target a permit has to be
        // acquired from the semaphore within the defined timeout, otherwise we exit.
        boolean requirePermit = (metricsQuery.getQueryTarget() != MetricsQueryTarget.REPOSITORY);
        // The permit is held until the finally block below and is released only if it was taken
        // here.
        if (requirePermit && !acquireMetricsExecutionPermit(metricsQuery.getName())) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Could not acquire execution permit in {} seconds for metrics query [{}]. Permits are being held by the the threads executing queries for following metrics: {}",
                        acquireExecutionPermitTimeout, metricsQuery.getName(), metricsExecutionSemaphore.getPermitHoldersString());
            }
            return -1;
        }

        try {
            // The multi-database path applies only to DB2 10.5 or higher when not limited to
            // monitoring one database.
            if((getMonitoredDatabaseProperties().getDatabaseType().name().equalsIgnoreCase(DatabaseType.DB2.name()))&&
                    (Db2Utils.isTenFiveOrHigher(getMonitoredDatabaseProperties().getDatabaseVersion())
                            &&(!Db2Utils.isDb2MonitorSingleDatabase(getParameterService(),getMonitoredDatabaseProperties().getId()))))
            {
                if(db2MultidatabaseList.contains(metricsQuery.getName())) {
                    logger.trace("Database Db2 and multi database mode metrics name {}", metricsQuery.getName());
                    // Delta queries handle all databases themselves through the multi-database
                    // target in a single call.
                    if (metricsQuery instanceof KeyedDeltaCalculationMetricsQuery || metricsQuery instanceof DeltaCalculationMetricsQuery) {
                        ((DatabaseMetricsQuery) metricsQuery).setQueryTarget(MetricsQueryTarget.MULTI_MONITORED_DATABASE);
                        metricsResults = metricsQuery.doExecute(metricsContext, fireTime, null /* No parms for this call */);
                    } else {
                        logger.trace("db size {} databasemonitor data size {}",metricsContext.getDb2DataSourceMap().size(),databaseMonitor.getDbNamesSet().size());
                        databaseMonitor.setMetricsDataSourceMap(metricsContext.getDb2DataSourceMap());
                        List<String> dataSourceNameList = new ArrayList<String>(metricsContext.getDb2DataSourceMap().keySet());
                        // Fills the data source map when it is empty or names no database beyond
                        // those the monitor already knows.
                        if((dataSourceNameList.size()==0) || (databaseMonitor.getDbNamesSet().containsAll(metricsContext.getDb2DataSourceMap().keySet()))) {
                            metricsContext.addDb2MultiDataSource(null /* No parms for this call */);
                            dataSourceNameList = new ArrayList<String>(metricsContext.getDb2DataSourceMap().keySet());
                            logger.trace("after added b size {}",dataSourceNameList.size());
                        }
                        // One thread per database, so all databases are queried at the same time.
                        ExecutorService newFixedThreadPool= Executors.newFixedThreadPool(dataSourceNameList.size());
                        try {
                        Map<String,Long> metricValuesMap = new HashMap<String,Long>();
                        List<Future<MetricsResult[]>> futureList = new ArrayList<Future<MetricsResult[]>>();
                        for (final String dbName : dataSourceNameList) {
                            Future<MetricsResult[]> submit = newFixedThreadPool.submit(
                                    new Callable<MetricsResult[]>() {
                                        @Override
                                        public MetricsResult[] call() throws Exception {
                                            // A failing database yields null, so the other
                                            // databases still contribute.
                                            try {
                                                logger.trace("call  metricsquery doexecute() databasename {} ", dbName);
                                                return metricsQuery.doExecute(metricsContext, fireTime, dbName);
                                            } catch (Exception e) {
                                                logger.error("Exception in add future metrics result {}", e);
                                                return null;
                                            }
                                        }
                                    });
                            futureList.add(submit);
                        }
                        // Futures are read in submit order, and the running totals carry over
                        // between them. Each result is set to the sum so far, so the array of the
                        // last database holds the totals: with 5 from the first and 7 from the
                        // second, the second result becomes 12.
                        for (Future<MetricsResult[]> metricsResultFuture : futureList) {
                            try {
                                // Only the last non-empty array read stays in metricsResults and
                                // is the one sent.
                                MetricsResult[] futureResults = metricsResultFuture.get();
                                // Add any child values to total db2 results
                                if (futureResults != null && futureResults.length > 0) {
                                    metricsResults = futureResults;
                                    for (MetricsResult metricsResult : metricsResults) {
                                        if (metricsResult != null) {
                                            logger.trace("metricsResult {}", metricsResult.toString());
                                            long metricsValue = 0L;
                                            if (metricValuesMap.get(metricsResult.getMetricName().toString())!=null)
                                                metricsValue = metricValuesMap.get(metricsResult.getMetricName().toString()).longValue();
                                            logger.trace(" result.getMetricName().toString() {} metricsResult value {} old value {}", metricsResult.getMetricName().toString(), metricsResult.getValue(), metricsValue);
                                            metricValuesMap.put(metricsResult.getMetricName().toString(), metricsResult.getValue()+metricsValue);
                                            metricsResult.setValue(metricsResult.getValue()+metricsValue);
                                        } else {
                                            logger.trace("process result  {}", metricsResult);
                                        }
                                    }
                                } else {
                                    logger.trace("future process result  {}", futureResults);
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                logger.error("InterruptedException or ExecutionException in metrics result {}", e);
                            } catch (Exception e) {
                                logger.error("Exception in process future metrics result {}", e);
                            }
                        }
                        } finally {
                            // Shut down in finally so the pool threads do not outlive a failed
                            // run.
                            newFixedThreadPool.shutdown();
                        }
                    }
                    logger.trace("new metricsResult {}", Arrays.toString(metricsResults));
                }
                else
                {
                    metricsResults = metricsQuery.doExecute(metricsContext, fireTime, null /* No parms for this call */);
                }
            }
            else
             {
                metricsResults = metricsQuery.doExecute(metricsContext, fireTime, null /* No parms for this call */);
            }
            // A success resets the error count and any delay, so only consecutive failures lead to
            // throttling or disabling.
            clearExceptionRelatedMaps(metricsQuery);
        } catch (Exception e) {
            handleMetricsException(metricsQuery, e);
        } finally {
            if (requirePermit) {
                metricsExecutionSemaphore.release();
            }
        }

        if (null != metricsResults) {
            // set the metric id using the database id
            for (int i = 0; i < metricsResults.length; i++) {
                MetricName metricName = metricsResults[i].getMetricName();
                if (null==metricName) {
                    continue;
                }
                metricsResults[i].setMetricID(metricsDataDao.getMetricsID(databaseID, metricName));
            }

            logger.trace("send new metricsResult {}", Arrays.toString(metricsResults));
            send(metricsResults);
        }

        // Non-negative counts tell the job to record timing; -1 is returned only for skips above.
        if (metricsResults != null) {
            return metricsResults.length;
        }
        else {
            return 0;
        }
    }

    /**
     * An interrupt counts as a failed acquire, so the caller skips the run without releasing.
     */
    private boolean acquireMetricsExecutionPermit(String metricName) {
        boolean success = false;
        try {
            success = metricsExecutionSemaphore.tryAcquire(acquireExecutionPermitTimeout, TimeUnit.SECONDS, metricName);
        } catch (InterruptedException e) {
            // Proceed knowing success was already defaulted to false.
        }

        return success;
    }

    /**
     * The MetricsQuery has encountered an exception. Update the metricsExceptionsBag and decide if we need to disable the metric and also
     * increase the delay on it.
     *
     * @param metricsQuery
     *            MetricsQuery which encountered the exception.
     * @param e
     *            Exception encountered
     */
    private void handleMetricsException(MetricsQuery metricsQuery, Exception e) {
        // The bag counts every failure, so its size is the number of consecutive failures, even
        // when the messages repeat.
        Bag exceptionsBag = getExceptionsBag(metricsQuery, true);
        String errorMessage = getErrorMessage(e);
        exceptionsBag.add(errorMessage);
        int metricsExceptionsLimit = getMetricsExceptionsLimit();
        int exceptionsCount = exceptionsBag.size();
        // Need a version of the metric name which is maybe richer to use for the logged messages. The MetricsQuery specifies a
        // name but for some MetricsQuery instances which encapsulate a single MetricName, we have enough
        // context to lookup the display name and improve the message output.
        String metricName = metricsQuery.getName();
        MetricName[] mNames = metricsQuery.getMetricsNames();
        // Only a query with exactly one metric name can be mapped to a display name.
        if (mNames.length == 1) {
            try {
                MetricInstance metricInstance = metricsContext.getMetricInstance(mNames[0]);
                if (metricInstance != null) {
                    // Use the metricInstance display name together with the query name, so the underlying metric
                    // in error can still be seen.
                    metricName = metricInstance.getDisplayName() + " (metricName=" + metricName + ")";
                }
            } catch (Exception ex) {
                // Keep the query name if the metric instance can't be read.
            }
        }
        // The disable limit is checked before the throttle limit, so a count over both disables
        // the metric and clears its tracking.
        if (exceptionsCount >= metricsExceptionsLimit) {
            // Disable this metric!.
            for (int index = 0; index < mNames.length; index++) {
                // Every metric produced by the query is disabled, not only the first.
                metricPropertiesService.setMetricDisabled(databaseID.longValue(), MonitoredEntityType.DATABASE, mNames[index], errorMessage, true);
            }
            clearExceptionRelatedMaps(metricsQuery);
            logger.warn(
                    "Disabling metrics [{}] due to too many consecutive errors ({}). The metric will be re-enabled when the monitor is restarted. Last error message was [{}].",
                    new Object[] { metricName, metricsExceptionsLimit, errorMessage, e });
        } else {
            // Check if we need to apply the next execution delay to this metrics as we have now reached and exceeded our defined limit of throttle
            // exceptions. Note that a value of zero means throttling is turned off.
            int metricExceptionThrottleLimit = getMetricsExceptionsThrottleLimit();
            // A throttle limit of zero or less turns throttling off, and such failures are only
            // logged at debug level.
            if (metricExceptionThrottleLimit > 0 && exceptionsCount >= metricExceptionThrottleLimit) {
                // Only queries collected more often than MAXIMUM_FREQUENCY_FOR_DELAY get delayed.
                boolean allowThrottle = metricsQuery.getFrequency() < MAXIMUM_FREQUENCY_FOR_DELAY;

                // Equality, not >=, so the warning is logged once per run of failures, on the
                // failure that reaches the limit.
                if (exceptionsCount == metricExceptionThrottleLimit && getLogMetricExceptionWarning()) {
                    StringBuilder message = new StringBuilder();
                    message.append("Collection of metrics [").append(metricName).append("] has errored ").append(exceptionsCount)
                            .append(" consecutive times.");
                    if (allowThrottle) {
                        message.append(" The collection frequency is being set to ").append(EXECUTION_DELAY_IN_MINUTES)
                                .append(" minutes and will remain at that until the collection succeeds or the maximum number of attempts is reached without success.");
                    }
                    message.append(" Last error message was [").append(errorMessage).append("].");

                    logger.warn(message.toString(), e);
                }
                // Set the delayed execution time of this metrics. On each execution run, we are going to check this map and skip metrics which have a higher
                // delayedExecutionTime specified than now.
                if (allowThrottle) {
                    // The delay is renewed on every later failure, counting from the time of that
                    // failure.
                    long delayedTime = System.currentTimeMillis() + EXECUTION_DELAY_IN_MINUTES * 60000L;
                    delayedExecutionTimeMap.put(metricsQuery, delayedTime);
                }
            } else {
                logger.debug("Query for metrics [{}] failed due to [{}].", new Object[] { metricName, errorMessage, e });
            }
        }
    }

    /**
     * Transforms the incoming exception's message into something more readable to the user. Only affects Sybase exceptions.
     * @param e
     * @return The text of the exception in a more user-friendly way (well, an attempt to be).
     */
    private String getErrorMessage(Exception e) {
        // May return null when the exception has no message; that null is then added to the bag.
        String errorMessage = e.getMessage();
        if ((databaseType == DatabaseType.SYBASE) && (errorMessage != null)) {
            if (errorMessage.toLowerCase().contains("unable to connect to server")) {
                errorMessage += UNABLE_TO_CONNECT_MESSAGE;
            }
        }
        return errorMessage;
    }

    /**
     * Gets a Bag of exceptions for the supplied MetricsQuery
     *
     * @param metricsQuery
     *            MetricsQuery to get Bag for.
     * @param createBagIfNotFound
     *            True if the bag should be created if it's not found. False to simply return null.
     * @return Bag of exceptions
     */
    private Bag getExceptionsBag(MetricsQuery metricsQuery, boolean createBagIfNotFound) {
        // Returns null when no bag exists and creation is not requested.
        Bag bag = metricsExceptionsMap.get(metricsQuery);
        if (bag == null && createBagIfNotFound) {
            bag = new HashBag();
            metricsExceptionsMap.put(metricsQuery, bag);
        }
        return bag;
    }

    /**
     * Gets the time of the next execution of this MetricsQuery. If the query is not delayed, this will return null;
     *
     * @param metricsQuery
     */
    private Long getNextExecutionTime(MetricsQuery metricsQuery) {
        // Null means the query has no delay set.
        return delayedExecutionTimeMap.get(metricsQuery);
    }

    /**
     * Removes the MetricsQuery's exceptions bag if it exists from the map and removes any recorded delayed execution times from the map for the specified
     * MetricQuery to stop tracking of potential throttling controls.
     * @param metricsQuery
     */
    private void clearExceptionRelatedMaps(MetricsQuery metricsQuery) {
        metricsExceptionsMap.remove(metricsQuery);
        delayedExecutionTimeMap.remove(metricsQuery);
    }

    /**
     * The three limits are read from the parameters on every call, so changes apply without a
     * restart.
     */
    private int getMetricsExceptionsLimit() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.METRICS_EXCEPTIONS_LIMIT).getInteger();
    }

    private int getMetricsExceptionsThrottleLimit() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.METRICS_EXCEPTIONS_BEFORE_DELAY).getInteger();
    }

    private boolean getLogMetricExceptionWarning() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.METRICS_SHOW_EXCEPTION_WARNING).getBoolean();
    }
}
