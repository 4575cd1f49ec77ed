/*
 * Runs anomaly predictions for monitored databases on a worker pool that is fed by a queue.
 * Callers add database properties through queueAnomalyPrediction, which skips any database already
 * queued or running. The run loop takes each entry and submits runAnomaliesPrediction for its id
 * to the executor. The queue, pool, shutdown flag and running-jobs list are inherited from
 * AbstractJobManager.
 */
package com.zaltadex.idc.database.anomalies.job;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.anomalies.service.AnomalyPredictionService;
import com.zaltadex.idc.database.job.AbstractJobManager;

import org.slf4j.MDC;

public class AnomalyPredictionJobManager extends AbstractJobManager<MonitoredDatabaseProperties> {
    private final AnomalyPredictionService anomalyPredictionService;
    private static volatile AnomalyPredictionJobManager instance  = null;

    /**
     * Double-checked locking on the volatile field creates one instance; the arguments of any
     * later call are ignored and the first instance is returned.
     */
    public static AnomalyPredictionJobManager getInstance(final int poolSize, AnomalyPredictionService anomalyPredictionService) {
        if(instance == null) {
            synchronized(AnomalyPredictionJobManager.class) {
                if(instance == null) {
                    instance = new AnomalyPredictionJobManager(poolSize, anomalyPredictionService);
                }
            }
        }
        return instance;
    }

    private AnomalyPredictionJobManager(final int poolSize, AnomalyPredictionService anomalyPredictionService) {
        this.poolSize = poolSize;
        this.anomalyPredictionService = anomalyPredictionService;
        // poolSize and the service are assigned before init(), so both are set when it runs.
        init();
    }

    /**
     * Synchronized so the duplicate check and the add act as one step for concurrent callers; null
     * properties are dropped without logging.
     */
    public synchronized void queueAnomalyPrediction(final MonitoredDatabaseProperties props) {
        if(props != null) {
            Integer id = props.getId();
            if(shouldAddToQueue(props)) {
                LOGGER.trace("Adding anomaly prediction for database {} to queue, queue size: {}", id, queue.size() + 1);
                queue.add(props);
            } else {
                LOGGER.trace("Ignoring anomaly prediction for database {} because it is already in queue or currently running.", id);
            }
        }
    }

    @Override
    public void run() {
        while(!shutdown) {
            try {
                // Blocks until an entry is available; an interrupt ends the wait, and the loop
                // then rechecks shutdown.
                MonitoredDatabaseProperties props = queue.take();
                Integer id = props.getId();
                String dbName = props.getName();
                LOGGER.trace("Removed anomaly prediction for database {} from queue, queue size: {}", id, queue.size());
                executorService.submit(() -> {
                    try {
                        // MDC is per thread and pool threads are reused, so it is cleared before
                        // this database's name is put on the log lines.
                        MDC.clear();
                        MDC.put("name", dbName);
                        addToRunningJobsList(props);
                        anomalyPredictionService.runAnomaliesPrediction(id);
                    } catch(Exception e) {
                        LOGGER.error("Unable to run anomaly prediction: {}", e.getMessage(), e);
                    } finally {
                        // Runs even when the prediction throws, so a failed job is still removed
                        // from the running-jobs list.
                        removeFromRunningJobsList(props);
                        MDC.clear();
                    }
                });
                logExecutorStats();
            } catch (InterruptedException ie) {
                LOGGER.info("AnomalyPredictionJobManager blocking queue is shutting down. {}", ie.getMessage());
            } catch (Exception e) {
                LOGGER.error("AnomalyPredictionJobManager encountered an unexpected error monitoring  queue.", e);
            }
        }
        LOGGER.info("AnomalyPredictionJobManager queue monitor has shut down.");
    }

}
