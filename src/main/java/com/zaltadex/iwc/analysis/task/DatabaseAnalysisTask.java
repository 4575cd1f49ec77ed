package com.zaltadex.iwc.analysis.task;

import com.zaltadex.iwc.analysis.AnalysisEngine;
import com.zaltadex.iwc.analysis.DatabaseAnalysisResults;
import com.zaltadex.iwc.analysis.dao.results.AnalysisResultsDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that runs the analysis of one database for a time range and saves the results.
 *
 */
public class DatabaseAnalysisTask implements Runnable {
   private final static Logger LOGGER = LoggerFactory.getLogger(DatabaseAnalysisTask.class);

   private AnalysisEngine analysisEngine;
   private AnalysisResultsDao analysisResultsDao;
   /**
    * Listeners are held in insertion order and notified in that order; addTaskListener keeps out
    * duplicates by equals.
    */
   private List<AnalysisTaskListener> listeners = new ArrayList<AnalysisTaskListener>();

   private MonitoredDatabase database;
   private long startTime;
   private long endTime;
   private boolean userInitiated = false;
   /**
    * Compared against System.currentTimeMillis() in run(), so it is an epoch time in milliseconds.
    */
   private long analysisCutoffTime; //a non full day analysis is aborted if it starts after this time
   private long timeSinceLastRun = 0; //time since this analysis was last run
   
   private boolean fullDayAnalysis = false;

   /**
    * Volatile because the running and completed flags are read from other threads while run()
    * executes on its own thread.
    */
   private volatile boolean running = false;
   private volatile boolean completed = false;

   public void setAnalysisEngine(AnalysisEngine analysisEngine) {
      this.analysisEngine = analysisEngine;
   }

   public void setAnalysisResultsDao(AnalysisResultsDao analysisResultsDao) {
      this.analysisResultsDao = analysisResultsDao;
   }

   /**
    * Adds a listener for the task
    *
    * @param listener The listener
    */
   public void addTaskListener(AnalysisTaskListener listener) {
      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   /**
    * Removes a listener from the task
    *
    * @param listener The listener
    */
   public void removeTaskListener(AnalysisTaskListener listener) {
      listeners.remove(listener);
   }

   public MonitoredDatabase getDatabase() {
      return database;
   }

   public void setDatabase(MonitoredDatabase database) {
      this.database = database;
   }

   /**
    * True if the task performs a full day analysis, which is not subject to the analysis cutoff time.
    *
    * @return True if a full day analysis, false otherwise.
    */
   public boolean isFullDayAnalysis() {
      return fullDayAnalysis;
   }

   public void setFullDayAnalysis(boolean fullDayAnalysis) {
      this.fullDayAnalysis = fullDayAnalysis;
   }

   public void setAnalysisCutoffTime(long analysisCutoffTime) {
      this.analysisCutoffTime = analysisCutoffTime;
   }

   public long getTimeSinceLastRun() {
      return timeSinceLastRun;
   }

   public void setTimeSinceLastRun(long timeSinceLastRun) {
      this.timeSinceLastRun = timeSinceLastRun;
   }
   
   public long getStartTime() {
      return startTime;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   public long getEndTime() {
      return endTime;
   }

   public void setEndTime(long endTime) {
      this.endTime = endTime;
   }

   public boolean isUserInitiated() {
      return userInitiated;
   }

   public void setUserInitiated(boolean userInitiated) {
      this.userInitiated = userInitiated;
   }

   public boolean isRunning() {
      return running;
   }

   public boolean isCompleted() {
      return completed;
   }

   /**
    * Flags are set before listeners run, so a listener that calls isCompleted() sees true and
    * isRunning() sees false.
    */
   private void markAsCompleted(boolean aborted) {
      running = false;
      completed = true;
      notifyListenersOfTaskCompletion(aborted);
   }

   private void notifyListenersOfTaskCompletion(boolean aborted) {
      // An index loop over the live list: a listener added during notification is also called, and
      // one removed can shift later listeners.
      for (int i = 0; i < listeners.size(); i++) {
         AnalysisTaskListener listener = listeners.get(i);
         if (aborted) {
            listener.taskAborted(this);
         } else {
            listener.taskCompleted(this);
         }
      }
   }

   @Override
   public void run() {
      //if the cutoff time has passed, abort the task
      if (!isFullDayAnalysis() && (System.currentTimeMillis() > analysisCutoffTime)) {
         markAsCompleted(true);
         return;
      }

      running = true;
      try {
         if (LOGGER.isDebugEnabled()) {
            final DateFormat longDayTimeFormat = DateFormatFactory.getLongDayTimeFormat();
            LOGGER.debug("Running data analysis task for database [{}]: {} to {}", new Object[] { database.getName(), longDayTimeFormat.format(new Date(startTime)),
                  longDayTimeFormat.format(new Date(endTime)) });
         }

         DatabaseAnalysisResults results = analysisEngine.runAnalysis(database, startTime, endTime, userInitiated);
         analysisResultsDao.saveAnalysisResults(results);

      } catch (Exception ex) { //catch-all, the task is still marked as completed
         Date startDate = new Date(startTime);
         Date endDate = new Date(endTime);
         LOGGER.error("Error occurred running automated database analysis [database={}, startTime={}, endTime={}]", new Object[] { database.getName(), startDate, endDate, ex });
      }

      // Reached on success and on failure alike, so listeners cannot tell a failed analysis from a
      // successful one.
      markAsCompleted(false);
   }

   /**
    * Tasks are considered "equal" if they're for the same database and the timestamps are equal in Long form.
    */
   @Override
   public boolean equals(Object o) {
      if (o instanceof DatabaseAnalysisTask) {
         DatabaseAnalysisTask task = (DatabaseAnalysisTask) o;

         // Throws NullPointerException if either task has no database or a database id is null.
         return (database.getId().equals(task.database.getId()) && startTime == task.startTime && endTime == task.endTime);
      }
      return false;
   }

   @Override
   public int hashCode() {
      //consistent with equals
      return (database.getId() + String.valueOf(startTime) + String.valueOf(endTime)).hashCode();
   }

   @Override
   public String toString() {
      return "DatabaseAnalysisTask [database=" + database.getName() + ",startTime=" + new Date(startTime) + ",endTime=" + new Date(endTime) + "]";
   }
}
