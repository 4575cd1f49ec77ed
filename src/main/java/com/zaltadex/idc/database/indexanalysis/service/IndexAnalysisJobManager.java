/*
 * Runs index analysis jobs for monitored databases on a fixed-size daemon thread pool, keeping at
 * most one queued or running copy of each service. Callers queue services, and a single dispatcher
 * thread takes each one from a blocking queue, records it in a running list and submits it to the
 * pool. The pool task removes the service from that list when it ends. The manager is a lazily
 * created singleton that listens for state changes. A stop clears the queue and shuts the pool
 * down, and a later start builds a new pool, dispatcher thread and listener registration.
 */
package com.zaltadex.idc.database.indexanalysis.service;

import com.zaltadex.ignite.common.executors.NamedDaemonThreadFactory;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.IDCListener;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class IndexAnalysisJobManager implements IDCListener, Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalysisJobManager.class);

  /**
   * Volatile so that the double-checked creation in getInstance lets other threads see a fully
   * built manager.
   */
  private static volatile IndexAnalysisJobManager instance = null;

  private final int poolSize;

  /**
   * Unbounded, so adding a service never blocks; runningJobs holds services from the moment they
   * leave the queue until their pool task ends, guarded by listLock.
   */
  private final BlockingQueue<IndexAnalysisService> queue = new LinkedBlockingQueue<>();
  private final List<IndexAnalysisService> runningJobs = new ArrayList<>();

  private ExecutorService executorService;

  /**
   * Volatile because the dispatcher loop and shouldAddToQueue read it on other threads than the
   * ones calling init or shutDown.
   */
  private volatile boolean shutdown;

  /**
   * Next moment at which executor stats may be traced; guarded by the class lock in
   * logExecutorStats.
   */
  private Instant executorInfoLastLoggedTime;

  private final ReentrantLock listLock = new ReentrantLock();

  /**
   * Only the first call's poolSize is used; later calls return the existing manager whatever size
   * they pass.
   */
  public static IndexAnalysisJobManager getInstance(int poolSize) {
    if (instance == null) {
      synchronized (IndexAnalysisJobManager.class) {
        if (instance == null) {
          instance = new IndexAnalysisJobManager(poolSize);
        }
      }
    }

    return instance;
  }

  private IndexAnalysisJobManager(int poolSize) {
    this.poolSize = poolSize;
    init();
  }

  private void init() {
    // On a restart after shutDown, this drops any jobs left from before the stop.
    queue.clear();
    clearRunningJobsList();

    String name = IndexAnalysisJobManager.class.getSimpleName();
    NamedDaemonThreadFactory threadFactory = new NamedDaemonThreadFactory(name, false);

    this.executorService = Executors.newFixedThreadPool(poolSize, threadFactory);
    new Thread(this, name + "-Main").start();

    // Registering here lets a stop shut the manager down and a later start call init again.
    IDCStateProviderService.addChangedStateListener(this);

    this.shutdown = false;
  }

  /**
   * Null services and services without database properties are dropped silently. The method is
   * synchronized, so two callers cannot both pass the duplicate check for the same service before
   * either adds it.
   */
  public synchronized void queueIndexAnalysis(IndexAnalysisService indexAnalysisService) {
    if (indexAnalysisService != null && indexAnalysisService.getMonitoredDatabaseProperties() != null) {
      Integer databaseId = indexAnalysisService.getMonitoredDatabaseProperties().getId();

      if (shouldAddToQueue(indexAnalysisService)) {
        LOGGER.trace("Adding indexAnalysisService({}) to queue, queue size: {}",
                     indexAnalysisService.getMonitoredDatabaseProperties().getId(), queue.size() + 1);
        queue.add(indexAnalysisService);
      } else {
        LOGGER.trace(
            "Ignoring queueIndexAnalysis for database {} because it is already in queue or currently running.",
            databaseId);
      }
    }
  }

  @Override
  public void run() {
    while (!shutdown) {
      try {
        // Blocks until a service is queued. An interrupt is logged below, and the loop then checks
        // shutdown again.
        final IndexAnalysisService indexAnalysisService = queue.take();
        LOGGER.trace("Removed indexAnalysisService({}) from queue, queue size: {}",
                     indexAnalysisService.getMonitoredDatabaseProperties().getId(), queue.size());
        // The job goes on the running list as soon as it is taken from the queue, not when a pool
        // thread picks it up, so while it waits for a pool thread it is not queued again.
        addToRunningJobsList(indexAnalysisService);
        executorService.submit(() -> {
          try {
            // Pool threads are reused, so the diagnostic context is cleared before this job's
            // database name is set and cleared again in finally.
            MDC.clear();
            MDC.put("name", indexAnalysisService.getMonitoredDatabaseProperties().getName());
            // The check runs on the pool thread just before the analysis. A skipped job still
            // leaves the running list in finally.
            if (indexAnalysisService.isOkToRun()) {
              indexAnalysisService.runIndexAnalysis();
            }
          } catch (Exception e) {
            LOGGER.error("Unable to run index analysis: {}", e.getMessage(), e);
          } finally {
            // Removing the service in finally lets it be queued again even when the analysis
            // threw.
            removeFromRunningJobsList(indexAnalysisService);
            MDC.clear();
          }
        });

        logExecutorStats();
      } catch (InterruptedException e) {
        LOGGER.info("IndexAnalysisJobManager blocking queue is shutting down. {}", e.getMessage());
      } catch (Exception e) {
        // Any other exception is logged and the loop goes back to take the next service.
        LOGGER.error("IndexAnalysisJobManager encountered an unexpected error monitoring "
            + " queue.", e);
      }
    }

    LOGGER.info("IndexAnalysisJobManager queue monitor has shut down.");
  }

  @Override
  public void idcStateChanged(IDCState oldState, IDCState newState) {
    if (oldState != newState) {
      LOGGER.trace("IndexAnalysisJobManager.idcStateChanged from {} to {}", oldState, newState);

      // Restart happens only after a shutdown, and shutdown only while running, so repeated events
      // of the same kind do nothing.
      if (IDCState.STARTED == newState && shutdown) {
        init();
      } else if (IDCState.STOPPED == newState && !shutdown) {
        try {
          shutDown();
        } catch (Exception e) {
          LOGGER.error("Error occurred shutting down during shutdown.");
        }
      }
    }
  }

  /**
   * shutdownNow interrupts running analyses and drops pool tasks not yet started. Their services
   * stay on the running list until init clears it.
   */
  public void shutDown() {
    if (!shutdown) {
      LOGGER.info("IndexAnalysisJobManager.shutDown()");

      IDCStateProviderService.removeChangedStateListener(this);
      queue.clear();
      executorService.shutdownNow();
      shutdown = true;
    }
  }

  private void addToRunningJobsList(IndexAnalysisService indexAnalysisService) {
    listLock.lock();
    try {
      runningJobs.add(indexAnalysisService);
    } finally {
      listLock.unlock();
    }
  }

  private void removeFromRunningJobsList(IndexAnalysisService indexAnalysisService) {
    listLock.lock();
    try {
      runningJobs.remove(indexAnalysisService);
    } finally {
      listLock.unlock();
    }
  }

  private void clearRunningJobsList() {
    listLock.lock();
    try {
      runningJobs.clear();
    } finally {
      listLock.unlock();
    }
  }

  /**
   * Queue and running list are checked under the same lock that adds jobs to and removes them
   * from the running list, so a job cannot be missed between the two lists.
   */
  private boolean shouldAddToQueue(IndexAnalysisService indexAnalysisService) {
    listLock.lock();
    try {
      boolean shouldAdd = !shutdown && !queue.contains(indexAnalysisService) && !runningJobs
          .contains(indexAnalysisService);

      // The contains lookups are repeated only when trace logging is on.
      if (LOGGER.isTraceEnabled()) {
        Integer databaseId = indexAnalysisService.getMonitoredDatabaseProperties().getId();
        LOGGER.trace("shouldAddToQueue({}): {} => shutdown({}), in queue({}), is running({})",
                     databaseId,
                     shouldAdd,
                     shutdown,
                     queue.contains(indexAnalysisService),
                     runningJobs.contains(indexAnalysisService));
      }

      return shouldAdd;
    } finally {
      listLock.unlock();
    }
  }

  private void logExecutorStats() {
    if (!LOGGER.isTraceEnabled()) {
      return;
    }

    boolean shouldLog = false;

    // The class lock makes checking and moving the next log time one step, so stats are traced at
    // most once per 30 minutes. For example, a trace at 10:00 sets the next time to 10:30. A
    // submit at 10:20 then skips the trace, and one at 10:31 writes it.
    synchronized (IndexAnalysisJobManager.class) {
      if (executorInfoLastLoggedTime == null || executorInfoLastLoggedTime.isBefore(Instant.now())) {
        executorInfoLastLoggedTime = Instant.now();
        executorInfoLastLoggedTime = executorInfoLastLoggedTime.plus(Duration.ofMinutes(30L));
        shouldLog = true;
      }
    }

    if (shouldLog) {
      List<Object> params = new ArrayList<>();
      StringBuilder builder = new StringBuilder();

      builder.append("ExecutorService isShutdown: {}, isTerminated: {}");
      params.add(executorService.isShutdown());
      params.add(executorService.isTerminated());

      // Executors.newFixedThreadPool returns a ThreadPoolExecutor, so the task counts are normally
      // included.
      if (executorService instanceof ThreadPoolExecutor) {
        builder.append(", activeTaskCount: {}, completedTaskCount: {}, totalTaskCount: {}");
        params.add(((ThreadPoolExecutor) executorService).getActiveCount());
        params.add(((ThreadPoolExecutor) executorService).getCompletedTaskCount());
        params.add(((ThreadPoolExecutor) executorService).getTaskCount());
      }

      // Placeholders and parameters are appended in pairs, so there are always 2 or 5 of each.
      LOGGER.trace(builder.toString(), params.toArray());
    }
  }

}
