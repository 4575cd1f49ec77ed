/*
 * Runs each registered scheduled notification handler in turn, either when the repository becomes
 * ready or when checkNotifications is called directly. A single lock keeps runs from overlapping,
 * and a call that arrives while another run holds it is skipped rather than queued. The handler
 * list must be set before the first run.
 */
package com.zaltadex.iwc.notifications;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic job for scheduled notifications.
 */
public class NotificationJob implements RepositoryReadyListener {

  protected final Logger logger = LoggerFactory.getLogger(this.getClass());

  private List<ScheduledNotificationHandler> scheduledNotificationHandlerList;
  private ReentrantLock lock = new ReentrantLock();



  public static void init() {
  }

  public static void shutdown() {
  }

  public void setScheduledNotificationHandlers(
      List<ScheduledNotificationHandler> scheduledNotificationHandlerList) {
    this.scheduledNotificationHandlerList = scheduledNotificationHandlerList;
  }

  @Override
  public void onRepositoryReady() {
    checkNotifications();
  }

  public void checkNotifications() {
    // tryLock returns at once, so a concurrent caller logs and returns instead of blocking.
    if (lock.tryLock()) {
      try {
        for (ScheduledNotificationHandler scheduledNotificationHandler : scheduledNotificationHandlerList) {
          try {
            // A failing handler is logged and the loop goes on with the remaining handlers.
            scheduledNotificationHandler.doWork();
          } catch (Exception e) {
            logger.error("Error occurred running {}", scheduledNotificationHandler.getClass(), e);
          }
        }
      } finally {
        lock.unlock();
      }
    } else {
      logger.trace("Unable to obtain lock for notification job");
    }
  }

}
