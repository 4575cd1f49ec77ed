/*
 * Drains the shared rollup queue into per-database batches and gives each batch to a task thread
 * from the factory, which inserts it through the DAO and then empties it. One persist call repeats
 * this while the queue has data and a thread arrives within waitTimeout milliseconds. Database ids
 * reported as unregistered through the listener are kept in a synchronized set. Their rollups are
 * dropped from batches, and the set is emptied when the call ends.
 */
package com.zaltadex.idc.iostats.service;

import com.zaltadex.idc.iostats.dao.IOStatsPersistenceDao;
import com.zaltadex.idc.iostats.domain.IORollupMinute;
import com.zaltadex.idc.iostats.domain.IORollups;
import com.zaltadex.idc.iostats.queue.IOStatsPersistQueue;
import com.zaltadex.idc.util.tasks.Task;
import com.zaltadex.idc.util.tasks.TaskThread;
import com.zaltadex.idc.util.tasks.TaskThreadFactory;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.utils.SQLExceptionUtils;

import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOPersistenceServiceImpl implements IOPersistenceService, DatabaseRegistrationListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(IOPersistenceServiceImpl.class);

    //Wait up to 5 seconds for a free task thread
    private int waitTimeout = 5000;

    /**
     * This is the target number of rollup entries per batch, counted with IORollups.size(). A
     * batch stops growing once it reaches this number, so it can overshoot by up to one queued
     * entry.
     */
    private int optimalTransactionSize = 1000;
    private IOStatsPersistenceDao ioStatsPersistenceDao;
    private IOStatsPersistQueue dataQueue;
    private TaskThreadFactory taskExecutorFactory;
    /**
     * The repository dialect, used only to recognise a missing-table error from the insert.
     */
    private DatabaseType repoDatabaseType;
    /**
     * Ids reported as unregistered since the last persist call. The set is guarded by
     * synchronizing on itself because both the listener callbacks and persist read and write it.
     */
    private HashSet<Integer> unregisteredDbs = new HashSet<>();

    public IOPersistenceServiceImpl() {
        // The instance registers with the static state provider as soon as it is built; shutdown
        // is the only place that removes the registration.
        IDCStateProviderService.addDatabaseRegistrationListener(this);
    }

    public void setWaitTimeout(int waitTimeout) {
        this.waitTimeout = waitTimeout;
    }

    public void setOptimalTransactionSize(int optimalTransactionSize) {
        this.optimalTransactionSize = optimalTransactionSize;
    }

    public void setIoStatsPersistenceDao(IOStatsPersistenceDao ioStatsPersistenceDao) {
        this.ioStatsPersistenceDao = ioStatsPersistenceDao;
    }

    public void setIoStatsPersistQueue(IOStatsPersistQueue dataQueue) {
        this.dataQueue = dataQueue;
    }

    public void setTaskExecutorFactory(TaskThreadFactory taskExecutorFactory ) {
        this.taskExecutorFactory = taskExecutorFactory;
    }

    public void setDatabaseType(DatabaseType repoDatabaseType) {
        this.repoDatabaseType = repoDatabaseType;
    }

    @Override
    public void persist() {
        boolean hasData = dataQueue.hasData();
        while (hasData) {
            //get a thread
            /**
             * We COULD write the code to slice and dice the data according to
             * the amount available and the number of working threads.  Does that
             * make complete sense?
             */
            TaskThread taskThread = taskExecutorFactory.getTaskThread(waitTimeout);
            if (taskThread != null) {
                final HashMap<Integer, IORollups> dbMap = getWork();
                // Filtering happens after polling, so rollups for unregistered databases are taken
                // off the queue and discarded rather than left behind.
                skipUnregisteredInstances(dbMap);
                // An empty map means either the queue was empty or every polled entry belonged to
                // an unregistered database. In both cases the thread goes back unused and the call
                // ends, even if more data is still queued.
                if (!dbMap.isEmpty()) {
                    dedupeEntries(dbMap);
                    // Ownership of dbMap passes to the task here; this method never touches it
                    // again, and the task empties it when done.
                    taskThread.addWork(new Task() {
                        @Override
                        public void doWork() {
                            try {
                                ioStatsPersistenceDao.insertData(dbMap);
                            } catch (Exception e) {
                                // A missing repository table only produces a warning, which the
                                // log text links to a database unregistered after its data was
                                // queued.
                                if (SQLExceptionUtils.tableDoesNotExistsException(e, repoDatabaseType)) {
                                    LOGGER.warn("Error persisting rollup data, this is likely caused by a recently unregistered database. {}", e.getMessage());
                                } else {
                                    LOGGER.error("Error running persist in {}", getClass().getSimpleName(), e);
                                }
                            } finally {
                                // This runs whether or not the insert succeeded, so a failed batch
                                // is dropped, not re-queued.
                                clearMemory(dbMap);
                            }
                        }
                    });
                    hasData = dataQueue.hasData();
                } else {
                    taskThread.release();
                    hasData = false;
                    LOGGER.trace("IO Persistence queue is empty, no more work.");
                }
            } else {
                hasData = false;
                LOGGER.warn("No threads available to persist IO data, will try again when job fires next.");
            }
        }
        // Clearing the set here limits each unregistration to the first persist call after it was
        // reported; rollups for that id polled in later calls are persisted again.
        synchronized(unregisteredDbs) {
            unregisteredDbs.clear();
        }
    }

    /**
     * Manually clears the persisted rollups to release memory.
     */
    private void clearMemory(HashMap<Integer, IORollups> dbMap) {
        // Clears each minute entry and then its container. Any exception is swallowed because by
        // now the batch has already been written or abandoned.
        try {
            for (IORollups rollups : dbMap.values()) {
                for (IORollupMinute minute : rollups) {
                    minute.clear();
                }
                rollups.clear();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Polls entries until their summed sizes reach optimalTransactionSize or the queue runs dry,
     * merging entries for the same database into the first one seen. For example, with a limit of
     * 1000, entries of 600 (db 3), 300 (db 3) and 200 (db 5) take the counter to 600, 900 and then
     * 1100. That leaves db 3 holding 900 and db 5 holding 200. A limit of zero or less returns an
     * empty map.
     */
    private HashMap<Integer, IORollups> getWork() {
        HashMap<Integer, IORollups> dbMap = new HashMap<>();
        int counter = 0;
        while (counter < optimalTransactionSize) {
            IORollups rollups = dataQueue.poll();
            if (rollups != null) {
                counter += rollups.size();
                IORollups existingRollups = dbMap.get(rollups.getDbId());
                if (existingRollups == null) {
                    dbMap.put(rollups.getDbId(), rollups);
                } else {
                    existingRollups.addAll(rollups);
                }
            } else {
                break;
            }
        }
        return dbMap;
    }

    /**
     * Removes the whole map entry for every id in the unregistered set, and logs only when rollups
     * were actually dropped.
     */
    private void skipUnregisteredInstances(HashMap<Integer, IORollups> dbMap) {
        synchronized(unregisteredDbs) {
            for (Integer dbId : unregisteredDbs) {
                IORollups rollups = dbMap.remove(dbId);
                if (rollups != null && !rollups.isEmpty()) {
                    LOGGER.warn("Ignoring {} rollups for dbId [{}] because it was recently unregistered.", rollups.size(), dbId);
                }
            }
        }
    }

    private void dedupeEntries(HashMap<Integer, IORollups> dbMap) {
        for (IORollups rollups : dbMap.values()) {
            rollups.dedupe();
        }
    }

    /*---------------------------------------------------------------
    * INTERFACE METHODS
    *-------------------------------------------------------------*/

    @Override
    public void databaseRegistered(Integer databaseId) {
        // noop
    }

    @Override
    public void databaseUnregistrationPending(Integer databaseId) {
        // noop
    }

    /**
     * This is the only listener event acted on; the id is used for filtering in the current or the
     * next persist call.
     */
    @Override
    public void databaseUnregistered(Integer databaseId) {
        synchronized(unregisteredDbs) {
            unregisteredDbs.add(databaseId);
        }
    }

    @Override
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData source, DatabaseConnectionData target) {
        // noop
    }

    public void shutdown() {
        IDCStateProviderService.removeDatabaseRegistrationListener(this);
    }
}
