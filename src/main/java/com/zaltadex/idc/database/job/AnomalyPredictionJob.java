/*
 * Quartz job that hands one monitored database to the anomaly prediction job manager for queuing
 * instead of running the prediction itself. The database properties and the manager are set
 * through the setters before execute is called. execute reads the id and name first, then tags the
 * logging context with the name and clears it again in finally.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.anomalies.job.AnomalyPredictionJobManager;
import com.telletix.dpa.logging.PeriodicLogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.MDC;

/**
 * {@link org.quartz.Job} which queues anomaly prediction for a monitored database
 * on the {@link AnomalyPredictionJobManager}.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AnomalyPredictionJob extends AbstractJob {

    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(AnomalyPredictionJob.class);

    private MonitoredDatabaseProperties monitoredDatabaseProperties;

    private AnomalyPredictionJobManager anomalyPredictionJobManager;

    @Override
    public void execute(JobExecutionContext context) {
        final Integer id = monitoredDatabaseProperties.getId();
        final String name = monitoredDatabaseProperties.getName();
        MDC.clear();
        // Clearing first removes context left on the pooled worker thread, so only this database's
        // name tags the log lines.
        MDC.put("name", name);

        try {
            logger.trace("Running anomaly prediction");
            this.anomalyPredictionJobManager.queueAnomalyPrediction(monitoredDatabaseProperties);
            logger.trace("Anomaly prediction finished");
        } catch (final Exception e) {
            // Failures are caught and passed to the shared periodic logger with a one-hour
            // interval and the database id, so no exception reaches the scheduler.
            PERIODIC_LOGGER.atError().atInterval(3600000L).withId(id).withArguments(new Object[]{e}).log("Anomaly prediction has failed.");
        } finally {
            MDC.clear();
        }
    }

    public void setAnomalyPredictionJobManager(AnomalyPredictionJobManager anomalyPredictionJobManager) {
        this.anomalyPredictionJobManager = anomalyPredictionJobManager;
    }

    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
    }
}
