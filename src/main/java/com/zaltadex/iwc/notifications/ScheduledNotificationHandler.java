package com.zaltadex.iwc.notifications;

/**
 * A handler whose work is run by the notification job.
 */
public interface ScheduledNotificationHandler {

  /**
   * Called on the job's thread. Exceptions are caught and logged by the caller.
   */
  public void doWork();

}
