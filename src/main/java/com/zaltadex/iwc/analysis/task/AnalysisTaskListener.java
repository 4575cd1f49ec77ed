package com.zaltadex.iwc.analysis.task;

/**
 * Listens for status changes:
 * <ul>
 * <li>Completed</li>
 * <li>Aborted</li>
 * </ul>
 *
 */
public interface AnalysisTaskListener {

   /**
    * Notifies listener that the task has completed
    *
    * @param analysisTask Analysis task
    */
   void taskCompleted(DatabaseAnalysisTask analysisTask);

   /**
    * Notifies listener that the task has been aborted
    *
    * @param analysisTask Analysis task
    */
   void taskAborted(DatabaseAnalysisTask analysisTask);
}
