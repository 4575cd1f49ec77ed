/*
 * Runs metric collection for one entity through VSphereMetricCollectionService and tracks when it
 * should run again. The state moves from IDLE to QUEUED through queue, to RUNNING when an executor
 * thread calls run, and back to IDLE when run ends; only an IDLE task can report itself ready.
 * After a success the next run is one collection frequency later. After a failure, a retry helper
 * decides readiness until a collection succeeds.
 */
package com.zaltadex.idc.vsphere.metrics;

import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricCollectionProperties;
import com.zaltadex.idc.vsphere.metrics.service.VSphereMetricCollectionService;
import com.zaltadex.ignite.common.utils.FailureRetryHelper;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereMetricCollectionTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory
        .getLogger(VSphereMetricCollectionTask.class);
    
    private VSphereMetricCollectionService collectionService = null;
    
    private VSphereMetricCollectionProperties collectionProperties = null;
    
    private VSphereMetricCollectionTaskState state = VSphereMetricCollectionTaskState.IDLE;
    
    /**
     * Starts at 0, so a new task is ready on its first check.
     */
    private long nextRunTime = 0;
    
    /**
     * Null while collection is healthy. Non-null means failure retry mode, which the manager
     * checks when an entity's managed object id changes.
     */
    private FailureRetryHelper retryHelper = null;
    
    
    public VSphereMetricCollectionTask(
        VSphereMetricCollectionService collectionService,
        VSphereMetricCollectionProperties collectionProperties
    ) {
        this.collectionService = collectionService;
        this.collectionProperties = collectionProperties;
    }
    
    /**
     * Throws unless the task is idle, which stops the same task from being handed to the executor
     * twice.
     */
    public void queue() {
        
        if (state != VSphereMetricCollectionTaskState.IDLE) {
            throw new IllegalStateException("Task is not idle [currentState=" + state + "]");
        }
        
        state = VSphereMetricCollectionTaskState.QUEUED;
    }
    
    public void unqueue() {
        
        if (state != VSphereMetricCollectionTaskState.QUEUED) {
            throw new IllegalStateException("Task is not queued [currentState=" + state + "]");
        }
        
        state = VSphereMetricCollectionTaskState.IDLE;
    }
    
    /**
     * Every Throwable is caught, so the state always returns to IDLE. A task left in RUNNING would
     * never be ready again.
     */
    @Override
    public void run() {
        
        state = VSphereMetricCollectionTaskState.RUNNING;
        
        try {
            collectionService.collectMetricData(collectionProperties);
            
            this.clearErrorState();
        }
        catch (Throwable e) {
            handleRunError(e);
        }

        /*
         * Note that this is just a rough indicator of when we
         * want the task to run next.
         */
        nextRunTime = System.currentTimeMillis() + 
            collectionProperties.getCollectionFrequency();
        
        state = VSphereMetricCollectionTaskState.IDLE;
    }
    
    /**
     * Leaving failure mode brings back timing by nextRunTime and logs how many attempts had
     * failed.
     */
    private void clearErrorState() {
        
        if (retryHelper != null) {
            LOGGER.info("Metric collection for {} [{}] has successfully started after {} failed attempts.",
                new Object[] {
                    getEntity().getEntityType(),
                    getEntity().getName(),
                    Integer.valueOf(retryHelper.getFailureCount())
                });
                
            retryHelper = null;
        }
    }
    
    /**
     * The first failure creates the helper; each later failure increments its count using the
     * current time.
     */
    private void handleRunError(Throwable e) {

        if (retryHelper == null) {
            retryHelper = new FailureRetryHelper(
                System.currentTimeMillis(),
                60,
                5,
                720,
                15,
                Integer.MAX_VALUE,
                60);
        }
        else {
            retryHelper.incrementFailureCount(System.currentTimeMillis());
        }

        int failureCount = retryHelper.getFailureCount();
        
        // Example: the 1st, 10th and 20th failures log at warn level with the retry interval, and
        // the others log at debug level.
        if (failureCount == 1 || failureCount % 10 == 0) {
            
            LOGGER.warn("Error collecting metrics for {} [{}]. "
                + "Metric collection for this entity will be retried in {} minutes. Retries "
                + "will continue indefinitely, however, this error will only be logged after "
                + "every 10th failed attempt. This error can be ignored if sporadic.",
                new Object[] {
                    getEntity().getEntityType(), 
                    getEntity().getName(), 
                    retryHelper.getCurrentRetryFrequency(),
                    e
                }
            );
        }
        else {
            LOGGER.debug(
                "Error collecting metrics for {} [{}]. This is the "
                + "{} failed attempt to collect metrics for this entity.",
                new Object[] {
                    getEntity().getEntityType(),
                    getEntity().getName(),
                    failureCount,
                    e
                }
            );    
        }
    }
    
    public boolean isReadyToRun() {
        return this.isReadyToRun(System.currentTimeMillis());
    }
    
    /**
     * In failure mode the retry helper alone decides readiness, and nextRunTime is ignored until a
     * collection succeeds.
     */
    public boolean isReadyToRun(long currentTime) {
        
        if (state == VSphereMetricCollectionTaskState.IDLE) {
            
            if (retryHelper != null) {
                return retryHelper.shouldRetry(currentTime);
            }
            else {
                return nextRunTime <= currentTime;
            }
        }
        else {
            return false;
        }
    }
    
    public VSphereMetricCollectionTaskState getState() {
        return this.state;
    }
    
    public long getNextRunTime() {
        return this.nextRunTime;
    }
    
    public VSphereMetricCollectionProperties getCollectionProperties() {
        return collectionProperties;
    }
    
    public VSphereEntity getEntity() {
        return collectionProperties.getEntity();
    }
    
    public boolean isInFailureRetryMode() {
        return retryHelper != null;
    }
}
