/*
 * Fills the alarm-level cache of monitored databases on background threads when database monitors
 * are initialized. In INDIVIDUAL mode each init event queues one task for that monitor's database.
 * In ALL_AT_ONCE mode, the default, the first event that gets the lock queues a task for every
 * monitored database on a fixed pool, then sets a static flag so later events do nothing. Both
 * modes skip the work when the monitored database count is below the threshold, and a negative
 * threshold turns it off. Before queuing, the calling thread polls up to 30 seconds for the
 * repository to become accessible.
 */
package com.zaltadex.idc.database;

import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.repository.Repository;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheInitializer implements DatabaseMonitorListener {
   
   protected final Logger logger = LoggerFactory.getLogger(getClass());
   
   private static final int INDIVIDUAL = 1;
   private static final int ALL_AT_ONCE = 2;
        
   private RepositoryManager repositoryManager;
   private RepositoryDao repositoryDao;
   private ReentrantLock lock = new ReentrantLock();
   /**
    * These three fields are static, so they are shared by all instances, while the lock is per
    * instance; one finished ALL_AT_ONCE run stops later runs in every instance.
    */
   private static boolean allInitialized = false;
   private static boolean repoReady = false;
   private static volatile Integer numberOfDatabases = null;
      
   private int mainPageCacheMethod = ALL_AT_ONCE;
   
   /**
    * With the default of 0 any count passes, including zero databases.
    */
   private int numberOfMonitoredDatabasesThreshold = 0;
   // only used in ALL_AT_ONCE mode
   private int poolSize = 5;
   
   public void setRepositoryManager(RepositoryManager repositoryManager) {
      this.repositoryManager = repositoryManager;
   }
   
   public void setRepositoryDao(RepositoryDao dao) {
      this.repositoryDao = dao;      
   }
   
   public void setMainPageCacheMethod(int mainPageCacheMethod) {
      this.mainPageCacheMethod = mainPageCacheMethod;
   }
   
   public void setNumberOfMonitoredDatabasesThreshold(int number) {
      this.numberOfMonitoredDatabasesThreshold = number;
   }
   
   public void setThreadPoolSize(int poolSize) {
      this.poolSize = poolSize;
   }
   
   public void databaseMonitorInited(DatabaseMonitor monitor) {
      if(numberOfMonitoredDatabasesThreshold < 0) return;
      
      ExecutorService exec = null;
      try {
         if(mainPageCacheMethod == INDIVIDUAL) {
            // In INDIVIDUAL mode the count is read only on the first event and then reused, so
            // databases added later are not counted.
            if(numberOfDatabases == null) numberOfDatabases = repositoryDao.getMonitoredDatabases().size();
            if (numberOfDatabases >= numberOfMonitoredDatabasesThreshold) {
               Repository repo = getRepository();
               Integer databaseId = monitor.getDatabaseId();
               MainPageCacheInitializer initializer = new MainPageCacheInitializer(repo, databaseId);
               // A new single-thread executor is made for each event; the finally block shuts it
               // down once its one task is queued.
               exec = Executors.newSingleThreadExecutor();
               exec.execute(initializer);
            }
         } else if (allInitialized == false) {
            // tryLock does not wait, so an event that finds the lock held returns at once and
            // leaves the work to the holder.
            if (lock.tryLock()) {
               try {
                  // Checked again under the lock because another thread may have finished between
                  // the unlocked check and tryLock.
                  if (allInitialized) return;
                  Repository repo = getRepository();
                  List<MonitoredDatabaseProperties> monitoredDatabases = repositoryDao.getMonitoredDatabases();
                  numberOfDatabases = monitoredDatabases.size();
                  if (numberOfDatabases >= numberOfMonitoredDatabasesThreshold) {
                     exec = Executors.newFixedThreadPool(poolSize);
                     for (MonitoredDatabaseProperties  db : monitoredDatabases) {
                        Integer databaseId = db.getId();
                        exec.execute(new MainPageCacheInitializer(repo, databaseId));
                     }
                  }
                  // Set even when the count is below the threshold, so that case is not retried on
                  // later events.
                  allInitialized = true;
               } finally {
                  if (lock.isHeldByCurrentThread()) {
                     lock.unlock();
                  }
               }
            }
         }
      } catch (Exception e) {
         // A repository timeout also ends here, logged only at trace level; if it happens before
         // the flag is set, a later event can try again.
         logger.trace("Error initializing cache.", e);
      } finally {
         if (exec != null) {
            // shutdown stops new tasks but lets the queued ones run to the end on the pool's
            // threads.
            exec.shutdown();
         }
      }
   }
   
   public void databaseMonitorAborted(DatabaseMonitor monitor) {
   }

   public void databaseMonitorDestroyed(DatabaseMonitor monitor) {
   }

   public void databaseMonitorStarted(DatabaseMonitor monitor) {
   }

   public void databaseMonitorStopped(DatabaseMonitor monitor) {
   }
   
   private Repository getRepository() throws Exception {
      waitForRepository();
      Repository repo = repositoryManager.getRepositoryForRepoOwner();
      return repo;
   }
   
   private void waitForRepository() throws Exception {
      // Once the repository has been seen as accessible, the static flag skips every later check.
      if (!repoReady) {
         repoReady = repositoryManager.isRepositoryAccessible();
         long start = System.currentTimeMillis();
         while (!repoReady) {
            try {
               // Polls every 500 ms; interrupts are swallowed and polling continues.
               Thread.sleep(500);
            } catch (Exception e) {
            }
            long now = System.currentTimeMillis();
            // With 500 ms sleeps this gives about 60 checks before the 30000 ms limit throws.
            if (now - start > 30000) {
               throw new Exception("Repository is not accessible.");
            }
            repoReady = repositoryManager.isRepositoryAccessible();
         }
      }
   }
   
   private MonitoredDatabase getMonitoredDatabase(Repository repo, Integer databaseId) 
               throws DatabaseNotFoundException {
      MonitoredDatabase md = null;
      // A null repository gives null, and the task then does nothing.
      if(repo != null) {
         md = repo.getDatabaseById(databaseId);
      }
      return md;
   }
   
   private class MainPageCacheInitializer implements Runnable {
      Repository repo;
      Integer databaseId;
      
      MainPageCacheInitializer(Repository repo, Integer databaseId) {
         this.repo = repo;
         this.databaseId = databaseId;
      }
      
      public void run() {
         try {
            MonitoredDatabase md = getMonitoredDatabase(repo, databaseId);
            if (md != null) {
               md.initializeAlarmLevelCache();
            }
         } catch (Throwable t) {
            logger.trace("Error occurred running MainPageCacheInitializer.", t);
         }
      }
   }

}
