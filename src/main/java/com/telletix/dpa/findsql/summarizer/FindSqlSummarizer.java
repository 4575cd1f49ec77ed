/*
 * Runs Find SQL summarization for each database through two thread pools held by a single shared
 * instance. summarize checks the per-database enable parameter and hands a preprocess task to the
 * first pool, passing it the second pool so it can queue processing work there. As an IDC state
 * listener, the instance tears both pools down when the state becomes STOPPED and rebuilds them
 * through init when it becomes STARTED. The volatile shutdown flag ties these together: it gates
 * new work in summarize and makes both transitions run only once.
 */
package com.telletix.dpa.findsql.summarizer;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.executors.NamedDaemonThreadFactory;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.core.domain.SummarizerMetadata;
import com.telletix.dpa.core.domain.SummarizerType;
import com.telletix.dpa.core.service.Summarizer;
import com.telletix.dpa.findsql.delegate.FindSqlLuceneServiceImpl;
import com.telletix.dpa.findsql.index.FindSqlIndexManager;
import com.telletix.dpa.findsql.service.FindSqlStateService;
import com.telletix.dpa.findsql.summarizer.dao.FindSqlSummarizerDao;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FindSqlSummarizer implements IDCListener, Summarizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlSummarizer.class);
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile FindSqlSummarizer instance;
    private volatile boolean shutdown;
    private final FindSqlSummarizerDao findSqlSummarizerDao;
    private final FindSqlLuceneServiceImpl findSqlLuceneService;
    private final FindSqlIndexManager findSqlIndexManager;
    private final IgniteParameterService parameterService;
    private final DatabaseManager databaseManager;

    private final int preprocessPoolSize;
    private final int preprocessKeepAlive;
    private ThreadPoolExecutor preprocessThreadPoolExecutor;
    private final BlockingQueue<Runnable> preprocessQueue;
    private final int processPoolSize;
    private final int processKeepAlive;
    private ThreadPoolExecutor processThreadPoolExecutor;
    private final PriorityBlockingQueue<Runnable> processQueue;
    private final FindSqlStateService findSqlStateService;
    private final ClockService clockService;

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore every argument they pass.
     */
    public static FindSqlSummarizer getInstance(int preprocessPoolSize,
                                                int preprocessKeepAlive,
                                                int processPoolSize,
                                                int processKeepAlive,
                                                FindSqlSummarizerDao findSqlSummarizerDao,
                                                FindSqlLuceneServiceImpl findSqlLuceneService,
                                                FindSqlIndexManager findSqlIndexManager,
                                                IgniteParameterService parameterService,
                                                DatabaseManager databaseManager,
                                                FindSqlStateService findSqlStateService,
                                                ClockService clockService) {
        if (instance == null) {
            synchronized (FindSqlSummarizer.class) {
                if (instance == null) {
                    instance = new FindSqlSummarizer(preprocessPoolSize,
                            preprocessKeepAlive,
                            processPoolSize,
                            processKeepAlive,
                            findSqlSummarizerDao,
                            findSqlLuceneService,
                            findSqlIndexManager,
                            parameterService,
                            databaseManager,
                            findSqlStateService,
                            clockService);
                }
            }
        }
        return instance;
    }

    private FindSqlSummarizer(int preprocessPoolSize,
                              int preprocessKeepAlive,
                              int processPoolSize,
                              int processKeepAlive,
                              FindSqlSummarizerDao findSqlSummarizerDao,
                              FindSqlLuceneServiceImpl findSqlLuceneService,
                              FindSqlIndexManager findSqlIndexManager,
                              IgniteParameterService parameterService,
                              DatabaseManager databaseManager,
                              FindSqlStateService findSqlStateService,
                              ClockService clockService) {
        this.preprocessQueue = new LinkedBlockingQueue<>();
        // With no comparator, tasks that wait in this queue are ordered by their natural ordering,
        // so anything queued on the process pool must be Comparable.
        this.processQueue = new PriorityBlockingQueue<>();
        this.preprocessPoolSize = preprocessPoolSize;
        this.preprocessKeepAlive = preprocessKeepAlive;
        this.processPoolSize = processPoolSize;
        this.processKeepAlive = processKeepAlive;
        this.findSqlSummarizerDao = findSqlSummarizerDao;
        this.findSqlLuceneService = findSqlLuceneService;
        this.findSqlIndexManager = findSqlIndexManager;
        this.parameterService = parameterService;
        this.databaseManager = databaseManager;
        this.findSqlStateService = findSqlStateService;
        this.clockService = clockService;
        init();
    }

    private void init() {
        // init runs again after a shutdown, and the queues are final fields reused across
        // restarts, so stale tasks are dropped before the new pools take them over.
        preprocessQueue.clear();
        processQueue.clear();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past preprocessPoolSize and extra tasks wait in the queue.
        preprocessThreadPoolExecutor = new ThreadPoolExecutor(preprocessPoolSize,
                preprocessPoolSize,
                preprocessKeepAlive,
                TimeUnit.SECONDS,
                preprocessQueue,
                new NamedDaemonThreadFactory("findSqlPreprocess", false));
        // Lets even core threads exit after the keep-alive period in seconds, so an idle pool
        // holds no threads.
        preprocessThreadPoolExecutor.allowCoreThreadTimeOut(true);
        processThreadPoolExecutor = new ThreadPoolExecutor(processPoolSize,
                processPoolSize,
                processKeepAlive,
                TimeUnit.SECONDS,
                processQueue,
                new NamedDaemonThreadFactory("findSqlProcess", true));
        processThreadPoolExecutor.allowCoreThreadTimeOut(true);
        // Registration is conditional, so calling init again on restart does not add the listener
        // twice.
        IDCStateProviderService.addChangedStateListenerIfNotExists(this);
        // Set only after both executors are assigned, so through this volatile write a thread that
        // reads false also sees the new pools.
        shutdown = false;
    }

    @Override
    public void summarize(final int databaseId) {
        if (shutdown) {
            LOGGER.info("Summarizer has been shutdown, no new work will be accepted");
            return;
        }
        // The parameter is read on every call, so turning Find SQL on or off takes effect at the
        // next summarize call.
        if (parameterService.getDatabaseParameterValue(databaseId, Parameter.FIND_SQL_ENABLED).getBoolean()) {
            LOGGER.trace("Queued database {} for summarization", databaseId);
            DatabaseMonitor databaseMonitor = databaseManager.getDatabaseMonitorByID(databaseId);
            // With no monitor the database type cannot be resolved, so nothing is queued for this
            // call.
            if (databaseMonitor == null) {
                LOGGER.debug("DatabaseMonitor not available. Find Sql summarizer for database {} will be skipped.", databaseId);
                return;
            }
            // The type is resolved on the calling thread and handed to the task, so the task never
            // looks up the monitor.
            final DatabaseType databaseType = DatabaseType.fromString(databaseMonitor.getDatabaseType());
            // The process executor is passed into the task, so preprocessing queues its own
            // follow-up work rather than returning it here.
            preprocessThreadPoolExecutor.execute(new FindSqlSummarizerPreprocessTask(databaseId,
                    databaseType,
                    findSqlSummarizerDao,
                    findSqlLuceneService,
                    findSqlIndexManager,
                    parameterService,
                    processThreadPoolExecutor,
                    findSqlStateService,
                    clockService));
        } else {
            LOGGER.trace("Summarizer for database {} is disabled", databaseId);
        }
    }

    @Override
    public SummarizerType getType() {
        return SummarizerType.FIND_SQL;
    }

    @Override
    public boolean canRun(SummarizerMetadata metadata) {
        // No check is made on the metadata; this summarizer always reports that it can run.
        return true;
    }

    @Override
    public void idcStateChanged(IDCState oldState, IDCState newState) {
        // Repeated notifications of the same state are ignored, and the shutdown checks below make
        // each transition act only once.
        if (oldState != newState) {
            LOGGER.trace("FindSqlSummarizer.idcStateChanged from {} to {}", oldState, newState);
            if ((newState == IDCState.STARTED) && (shutdown)) {
                init();
            } else if ((newState == IDCState.STOPPED) && (!shutdown)) {
                // Failures are logged and swallowed, so the state change notification itself never
                // fails because of this listener.
                try {
                    shutDown();
                } catch (Exception e) {
                    LOGGER.error("Error occurred shutting down during shutdown.");
                }
            }
        }
    }

    /**
     * The pools are stopped differently: queued preprocess work is dropped and running preprocess
     * tasks are interrupted, while queued process work is dropped but running process tasks may
     * finish.
     */
    public void shutDown() {
        if (!shutdown) {
            LOGGER.info("FindSqlSummarizer.shutDown()");
            preprocessQueue.clear();
            preprocessThreadPoolExecutor.shutdownNow();
            processQueue.clear();
            // After this call the pool rejects new execute calls through its default handler, and
            // only tasks already running continue.
            processThreadPoolExecutor.shutdown();
            try {
                // we are shutting down, so give the remaining tasks chance to complete. Stop waiting after 5 seconds.
                processThreadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // An interrupted wait forces the remaining process tasks to stop instead of
                // waiting longer.
                processThreadPoolExecutor.shutdownNow();
            }
            // The flag is set even when the five-second wait ran out, so a later STARTED state
            // rebuilds the pools through init.
            shutdown = true;
        }
    }
}
