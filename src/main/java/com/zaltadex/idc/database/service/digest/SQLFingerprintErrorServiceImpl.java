/*
 * Collects SQL fingerprinter errors, merges duplicates in memory and hands them to a DAO in
 * batches; it can also stream saved errors to a CSV file. addError only enqueues onto an unbounded
 * blocking queue. A single daemon thread started by init drains that queue and merges each error
 * into a map keyed by its hashCode. saveErrors swaps the map's contents out under its lock before
 * saving, so the consumer thread is held up only for the copy. Errors added before init, or after
 * the consumer thread has ended, are dropped.
 */
package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.dao.SQLFingerprintErrorCallbackHandler;
import com.zaltadex.idc.database.dao.SQLFingerprintErrorDao;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.util.sqlfingerprinter.QueryFingerprinterError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implementation of a {@link SQLFingerprintErrorService} Interface.
 */
public class SQLFingerprintErrorServiceImpl extends ServiceSupport implements SQLFingerprintErrorService {

    /**
     * The hash errors keyed by hash code, used to avoid storing duplicate errors to the db.
     */
    private final Map<Integer, AggregatedQueryFingerprinterError> persistenceQueue;
    /**
     * An unbounded hand-off between callers of addError and the consumer thread, so addError never
     * blocks.
     */
    private final BlockingQueue<QueryFingerprinterError> fastQueue;
    private SQLFingerprintErrorDao sqlFingerprintErrorDao;
    /**
     * Created once under the instance lock, so a second init does not start another thread.
     */
    private Thread fastQueueConsumer = null;
    /**
     * Caps how many distinct errors the map holds between saves. If never set it is 0, and no new
     * error is kept.
     */
    private int persistenceQueueCapacity;

    /**
     * Default constructor.
     */
    public SQLFingerprintErrorServiceImpl() {
        persistenceQueue = new HashMap<>();
        fastQueue = new LinkedBlockingQueue<>();
    }

    public void setPersistenceQueueCapacity(int persistenceQueueCapacity) {
        this.persistenceQueueCapacity = persistenceQueueCapacity;
    }

    public void setSqlFingerprintErrorDao(
            SQLFingerprintErrorDao sqlFingerprintErrorDao) {
        this.sqlFingerprintErrorDao = sqlFingerprintErrorDao;
    }

    @Override
    public void init() throws Exception {
        super.init();
        startFastQueueConsumer();
    }

    private void startFastQueueConsumer() {
        synchronized (this) {
            if (fastQueueConsumer == null) {
                fastQueueConsumer = new Thread(new FastQueueConsumer(), "SQLFingerprintErrorLoggingService-fast-queue-consumer");
                // A daemon thread, so its endless take loop does not keep the JVM alive.
                fastQueueConsumer.setDaemon(true);
                fastQueueConsumer.start();
            }
        }
    }

    @Override
    public void dumpSavedErrorsToFile(String filepath) {
        SQLFingerprintErrorCallbackHandler fingerprintErrorHandler =
                new SQLFingerprintErrorCSVDumpingHandler(filepath);
        fingerprintErrorHandler.initialize();
        // initialize must have run first, since the CSV handler's process throws
        // IllegalStateException when it has no open writer.
        sqlFingerprintErrorDao.processStoredErrors(fingerprintErrorHandler);
        fingerprintErrorHandler.destroy();
    }

    @Override
    public void addError(QueryFingerprinterError error) {
        if (fastQueueConsumer != null && fastQueueConsumer.isAlive()) {
            fastQueue.add(error);
        }
    }

    private void processError(QueryFingerprinterError error) {
        // Errors are merged by hashCode, so two errors with equal hash codes share one counter and
        // keep the first one's SQL text.
        Integer hash = error.hashCode();

        synchronized (persistenceQueue) {
            AggregatedQueryFingerprinterError fingerprinterError = persistenceQueue.get(hash);
            if (fingerprinterError != null) {
                fingerprinterError.incrementCounter();
                fingerprinterError.updateLastseen();

            } else if (persistenceQueue.size() < persistenceQueueCapacity) {
                // New entries start at a count of 1 with the current time. Once the map is full,
                // errors with unseen hashes are discarded until saveErrors empties it, while known
                // ones keep counting.
                fingerprinterError = new AggregatedQueryFingerprinterError(hash, error.getSqlText(), new Date(), 1);
                persistenceQueue.put(hash, fingerprinterError);
            }
        }
    }

    private class FastQueueConsumer implements Runnable {

        @Override
        public void run() {
            int logErrorCount = 0;
            while (true) {
                QueryFingerprinterError error = null;
                try {
                    error = fastQueue.take();
                    processError(error);
                    // Resetting after each success means only the first failure in a run of
                    // consecutive failures is logged.
                    logErrorCount = 0;
                } catch (Exception ex) {
                    if (logErrorCount == 0) {
                        // error is still null if take itself threw, so the null case needs its own
                        // text.
                        final String errorString = error == null ? "null" : error.toString();
                        logger.error("Error processing sql fingerprinter error for {}", errorString, ex);
                    }
                    logErrorCount++;
                }
            }
        }
    }

    @Override
    public void saveErrors() {
        List<AggregatedQueryFingerprinterError> errorsToPersist = null;
        long t1 = TimingService.getStartTime();
        try {
            synchronized (persistenceQueue) {
                errorsToPersist = new ArrayList<AggregatedQueryFingerprinterError>(persistenceQueue.size());
                errorsToPersist.addAll(persistenceQueue.values());
                // Clearing inside the lock means errors the consumer merges after the copy are
                // kept for the next save.
                persistenceQueue.clear();
            }

            if (!errorsToPersist.isEmpty()) {
                logger.debug("Persisting {} fingerprinter error(s) from the persistence queue",
                        errorsToPersist.size());
            }

            // Called even when the list is empty.
            sqlFingerprintErrorDao.save(errorsToPersist);
        } finally {
            int persistedErrorCount = errorsToPersist == null ? 0 : errorsToPersist.size();
            // Timing is recorded in the finally block, so a failed save still records its duration
            // along with the number of errors it tried to persist.
            TimingService.end(TimingEvent.SQL_FINGERPRINTER_ERRORS_PERSIST, t1, persistedErrorCount);
        }
    }
}
