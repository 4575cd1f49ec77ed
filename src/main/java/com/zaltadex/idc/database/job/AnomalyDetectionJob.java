/*
 * Quartz job that runs anomaly detection for one monitored database, but only when the detection
 * service reports that it may run. The database properties and the service must be set before
 * execute is called. While the run lasts, the database name is placed in the logging context.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.anomalies.service.AnomalyDetectionService;
import com.telletix.dpa.logging.PeriodicLogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.MDC;

/**
 * {@link org.quartz.Job} which runs anomaly detection for a monitored database.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AnomalyDetectionJob extends AbstractJob {

    /**
     * Static, so every run of this job class shares one periodic logger; failures are handed to it
     * with a one-hour interval and the database id.
     */
    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(AnomalyDetectionJob.class);

    private AnomalyDetectionService anomalyDetectionService;

    private MonitoredDatabaseProperties monitoredDatabaseProperties;

    /**
     * @see org.quartz.Job#execute(JobExecutionContext)
     */
    @Override
    public void execute(JobExecutionContext context) {
        // Clearing first drops any context that earlier work left on the pooled worker thread, so
        // log lines carry only this database's name.
        MDC.clear();
        MDC.put("name", this.monitoredDatabaseProperties.getName());
        Integer databaseId = monitoredDatabaseProperties.getId();

        try {
            logger.trace("Running Anomaly Detection for DB [{}].", databaseId);
            if (anomalyDetectionService.isOkToRun(databaseId)) {
                anomalyDetectionService.runAnomalyDetection(databaseId);
            }
            logger.trace("Running Anomaly Detection for DB [{}] has finished.", databaseId);
        } catch (final Exception e) {
            // Every exception is caught here, so nothing from the detection run reaches the
            // scheduler; 3600000 ms is one hour.
            PERIODIC_LOGGER.atError().atInterval(3600000L).withId(databaseId).withArguments(new Object[]{e}).log("Running Anomaly Detection has failed!");
        } finally {
            // Cleared again so the name does not leak into whatever the thread runs next.
            MDC.clear();
        }
    }

    // Setters used by Quartz to inject properties from the JobDataMap

    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
    }

    public void setAnomalyDetectionService(AnomalyDetectionService anomalyDetectionService) {
        this.anomalyDetectionService = anomalyDetectionService;
    }
}
