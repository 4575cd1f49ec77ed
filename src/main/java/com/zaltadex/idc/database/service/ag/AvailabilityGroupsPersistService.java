/*
 * Persists availability group data on one background daemon thread. Callers enqueue AgQueueData
 * through add, which starts the worker on first use, and the worker takes items from an unbounded
 * queue in batches of one or two. Each batch is saved in its own new transaction, which replaces a
 * database's old AG rows with the new ones, records alertable events found by comparing old and
 * new data, and may save annotation events. After a commit the update listeners are told. On
 * failure the batch is rolled back and retried item by item, and a database whose lone save fails
 * five times in a row is skipped from then on.
 */
package com.zaltadex.idc.database.service.ag;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.ag.domain.AgDataHolder;
import com.zaltadex.idc.database.dao.AlertableEventDao;
import com.zaltadex.idc.database.dao.AvailabilityGroupsRepoDao;
import com.zaltadex.idc.database.events.AlertableEvent;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.service.CustomEventService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class AvailabilityGroupsPersistService implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AvailabilityGroupsPersistService.class);

    /**
     * Number of single-item save failures a database may reach before saveData skips it; it is
     * also the initial capacity of each batch list.
     */
    private static final int NUM_ALLOWED_ERRORS = 5;

    /**
     * Duration given to the blacklist map: 60 * 60 * 1000 = 3,600,000 ms, which the log message
     * reports as 60 minutes.
     */
    private static final long BLACKLIST_DURATION = 60 * 60 * 1000; // 60 minutes

    /**
     * Guards init so that at most one worker thread is started; run also sets it and loops while
     * it is true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private PlatformTransactionManager transactionManager;

    private AvailabilityGroupsRepoDao availabilityGroupsRepoDao;

    private AlertableEventDao alertableEventDao;

    private CustomEventService customEventService;

    private IgniteParameterService parameterService;

    /**
     * Maps a database id to its count of consecutive failed single-item saves; a successful save
     * of that database removes the entry.
     */
    private final TimeoutHashMap<Integer, Integer> blackListMap = new TimeoutHashMap<>(BLACKLIST_DURATION);

    /**
     * Unbounded hand-off from the threads calling add to the worker thread.
     */
    private final BlockingQueue<AgQueueData> dataQueue = new LinkedBlockingQueue<>();

    /**
     * Guarded by its own monitor while listeners are added.
     */
    private final List<AgUpdateListener> updateListeners = new ArrayList<>();

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setAvailabilityGroupsRepoDao(AvailabilityGroupsRepoDao availabilityGroupsRepoDao) {
        this.availabilityGroupsRepoDao = availabilityGroupsRepoDao;
    }

    public void setAlertableEventDao(AlertableEventDao alertableEventDao) {
        this.alertableEventDao = alertableEventDao;
    }

    public void setCustomEventService(CustomEventService customEventService) {
        this.customEventService = customEventService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * Adds each listener not already present, judged by equals, so configuring the same listener
     * twice does not notify it twice.
     */
    public void setAgUpdateListener(List<AgUpdateListener> listeners) {
        synchronized (updateListeners) {
            listeners.forEach(listener -> {
                if (!updateListeners.contains(listener)) {
                    updateListeners.add(listener);
                }
            });
        }
    }

    public void init() {
        // The flag is set atomically before the start, so only one thread is started.
        if (running.compareAndSet(false, true)) {
            Thread agServiceThread = new Thread(this, "AvailabilityGroupsPersister");
            // A daemon thread, so the worker does not keep the JVM alive.
            agServiceThread.setDaemon(true);
            agServiceThread.start();
        }
    }

    /**
     * Enqueues one item for the worker. A null is dropped, though the worker is still started. A
     * non-null item must have a non-null new data holder, because its database id is logged here.
     */
    public void add(AgQueueData agQueueData) {
        LOGGER.debug("adding {} ˇ AgQueueData into AG queue",
            agQueueData != null ? agQueueData.getNewAgDataHolder().getDatabaseId() : null);
        init();
        if (agQueueData != null) {
            LOGGER.debug("added {} ˇ AgQueueData into AG queue",
                agQueueData.getNewAgDataHolder().getDatabaseId());
            dataQueue.add(agQueueData);
        }

    }

    /**
     * Worker loop: blocks on take until an item arrives, adds at most one more waiting item, and
     * saves the batch. Any exception is logged and the loop goes on with the next item.
     */
    @Override
    public void run() {
        List<AgQueueData> agQueueDataList = null;
        running.set(true);

        while (running.get()) {
            try {
                AgQueueData agData = dataQueue.take();
                LOGGER.debug("processing  {} ˇ AgQueueData into AG queue ",
                    agData.getNewAgDataHolder().getDatabaseId());
                agQueueDataList = new ArrayList<>(NUM_ALLOWED_ERRORS);
                agQueueDataList.add(agData);

                if (!dataQueue.isEmpty()) {
                    // The limit of 1 moves at most one more element, so a batch holds one or two
                    // items. For example, with three items queued, the batch takes two and the
                    // third waits for the next pass.
                    int given = dataQueue.drainTo(agQueueDataList, 1);
                    LOGGER.debug("Processing {} from AG queue", given);
                }

                saveData(agQueueDataList);
            } catch (Exception e) {
                LOGGER.error("{} encountered an error processing availability groups queue data {}.",
                    Thread.currentThread().getName(), e);

            }
        }

        running.set(false);

        // We are about to exit and we are done processing everything in the queue.
        // We may need to notify a listener or two that their data will never be processed.
        if (agQueueDataList != null && agQueueDataList.isEmpty()) {
            for (AgQueueData agQueueData : agQueueDataList) {
                // Quit waiting for the persisting of this data.
                agQueueData.setProcessingComplete(true);
            }
        }
    }

    /**
     * Saves a batch in one transaction, then settles every item in finally. Each item is marked
     * processing complete. Success clears a database's failure count. Failure either splits a
     * multi-item batch into single saves or adds a strike against the lone database.
     */
    private void saveData(List<AgQueueData> agQueueDataList) {
        boolean success = true;
        TransactionStatus status = null;
        try {

            // FORCING A new transaction here
            DefaultTransactionDefinition definition = new DefaultTransactionDefinition(
                DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
            // REQUIRES_NEW starts a transaction of its own and suspends any existing one, so this
            // batch commits or rolls back on its own.
            status = transactionManager.getTransaction(definition);

            for (AgQueueData agData : agQueueDataList) {
                long startTime = TimingService.getStartTime();
                LOGGER.trace("startTime {} ", startTime);
                Integer databaseId = agData.getNewAgDataHolder().getDatabaseId();
                // A skipped item is still marked complete in finally, and the rest of the batch
                // goes ahead.
                if (isBlackListed(databaseId)) {
                    // This record has been blacklisted.
                    continue;
                }

                AgDataHolder newAgDataHolder = agData.getNewAgDataHolder();
                AgDataHolder oldAgDataHolder = agData.getOldAgDataHolder();
                LOGGER.debug("Deleting old Database availabilityGroups data {} ", databaseId);
                // The old holder is dereferenced here, so a null one fails the whole batch.
                LOGGER.debug("oldAgSummaryDetail : {}", oldAgDataHolder.getAgSummaryDetail());
                LOGGER.debug("oldAgReplicaDetail : {}", oldAgDataHolder.getAgReplicaDetail());
                LOGGER.debug("oldAgDatabaseDetail: {}", oldAgDataHolder.getAgDatabaseDetail());

                // Rows for this database are removed from all three AG tables before the insert,
                // so what remains for it is what gets inserted next.
                availabilityGroupsRepoDao.deleteAgStatusSummaryForDatabase(databaseId);
                availabilityGroupsRepoDao.deleteAgReplicaForDatabase(databaseId);
                availabilityGroupsRepoDao.deleteAgDatabaseForDatabase(databaseId);

                LOGGER.debug("inserting new Database availabilityGroups data {} ", newAgDataHolder.getDatabaseId());
                LOGGER.debug("newAgSummaryDetail : {}", newAgDataHolder.getAgSummaryDetail());
                LOGGER.debug("newAgReplicaDetail : {}", newAgDataHolder.getAgReplicaDetail());
                LOGGER.debug("newAgDatabaseDetail: {}", newAgDataHolder.getAgDatabaseDetail());

                int rowCount = availabilityGroupsRepoDao.insertAgData(newAgDataHolder);

                // Events come from comparing the new snapshot against the old one, and are
                // inserted as one batch below.
                List<AlertableEvent> alertableEvents =
                    AgUtils.getAlertableEventsByComparingAgData(newAgDataHolder, oldAgDataHolder);
                alertableEvents.forEach(event -> {
                    LOGGER.debug("Adding new Alertable Events...");
                    LOGGER.debug(event.toString());
                });

                alertableEventDao.insertAlertableEventRowsBatch(alertableEvents);

                // For example, 3 inserted rows and 2 events give a rowCount of 5, which goes into
                // the timing record.
                rowCount = rowCount + alertableEvents.size();

                LOGGER.debug("updating AG_EVENT_ANNOTATIONS_ENABLED in condprm  for database id {} ", databaseId);
                // A per-database parameter decides whether annotation events built from the
                // alertable events are also saved.
                boolean isCustomEventEnabled = parameterService
                    .getDatabaseParameterValue(databaseId, Parameter.AG_EVENT_ANNOTATIONS_ENABLED).getBoolean();
                if (isCustomEventEnabled) {
                    List<CustomEvent> customEvents = AgUtils.getAnnotationEvents(alertableEvents);
                    customEvents.forEach(customEvent -> customEventService.saveCustomEvent(customEvent));
                }

                TimingService.end(TimingEvent.AG_PERSIST_SERVICE, startTime, databaseId, rowCount);

            }
            // FORCING COMMIT
            transactionManager.commit(status);

            LOGGER.debug("update Listeners for agQueueDataList.");
            // Listeners are told only once the commit has gone through, and they get the whole
            // batch.
            updateListeners.forEach(listener -> listener.agUpdated(agQueueDataList));
        } catch (Exception e) {
            LOGGER.error("Error occurred processing AG data {}.", e);
            success = false;

            try {
                // status is null when getTransaction itself failed, so there is nothing to roll
                // back.
                if (status != null) {
                    transactionManager.rollback(status);
                }
            } catch (Exception rollbackException) {
                LOGGER.error("Error while rollback  availabilityGroups data {}.", rollbackException);
            }

            // Log the error while we still have access to the exception.
            if (agQueueDataList.size() == 1) {
                Integer databaseId = null
                    ;
                if (agQueueDataList.get(0) != null && agQueueDataList.get(0).getNewAgDataHolder() != null) {
                    databaseId = agQueueDataList.get(0).getNewAgDataHolder().getDatabaseId();
                }
                LOGGER.error("Error occurred saving AG data for database id ({}) {}.", databaseId, e);
            }
        } finally {
            for (AgQueueData agQueueData : agQueueDataList) {
                Integer databaseId = agQueueData.getNewAgDataHolder().getDatabaseId();
                // We've handled failures synchronously.
                agQueueData.setProcessingComplete(true);
                // On success the count is dropped, except for a blacklisted database that was
                // skipped, whose count is kept so that it stays skipped.
                if (success) {
                    // No errors so clear the map, unless this database was skipped as blacklisted.
                    if (!isBlackListed(databaseId)) {
                        blackListMap.remove(databaseId);
                    }
                } else {
                    // The split retry runs after the batch was rolled back, so each item gets its
                    // own new transaction. An item that was valid inside the failed batch gets
                    // saved at this point.
                    if (agQueueDataList.size() > 1) {
                        // The batch failed. Reprocess as a list of a single element to identify the
                        // failing monitored database.
                        saveData(Collections.singletonList(agQueueData));
                    } else if (agQueueDataList.size() == 1) {
                        // Worked count: a missing entry becomes 1, then 2, 3, 4 and 5 on later
                        // failures. At exactly 5 the message is logged once, and isBlackListed
                        // starts returning true.
                        Integer failedCount = blackListMap.get(databaseId, false);
                        if (failedCount == null) {
                            failedCount = 1;
                        } else {
                            ++failedCount;
                        }
                        blackListMap.put(databaseId, failedCount);
                        if (failedCount == NUM_ALLOWED_ERRORS) {
                            LOGGER.info(
                                "AG Persist Error: monitored Database {} has encountered {} consecutive errors and has been added "
                                    + "to a blacklist. DPA will try again in {} minutes.",
                                databaseId, NUM_ALLOWED_ERRORS, BLACKLIST_DURATION / 60000);
                        }
                    }
                }
            }
        }
    }

    /**
     * True once a database's failure count reaches NUM_ALLOWED_ERRORS; a database with no entry
     * gives false.
     */
    private boolean isBlackListed(Integer databaseId) {
        Integer failedCount = blackListMap.get(databaseId, false);
        return (failedCount != null && failedCount >= NUM_ALLOWED_ERRORS);
    }

}
