package com.zaltadex.iwc.notifications;

import java.util.List;

/**
 * Notifications live in one shared queue. The service reports what is queued and does not filter
 * by type or state.
 */
public interface NotificationService {

  /**
   * Returns the first non-snoozed notification in sorted order, or null when all are snoozed or
   * the queue is empty.
   */
  Notification getHighestPriorityNotification();

  /**
   * Retrieves a sorted fixed-size copy of the notification queue
   */
  List<Notification> getAllNotifications();

  <T extends Notification> T getNotificationForType(Class<T> clazz);

  /**
   *
   * @param notificationTypeName the name of the notification class
   * @return return an appropriate notification, or null if not found
   */
  Notification getNotificationForTypeName(String notificationTypeName);

  /**
   * @see java.util.ArrayList#add(Object)
   */
  boolean addNotification(Notification notification);

  /**
   * Removes the old notification (if found) and then adds the new one
   */
  boolean addOrReplaceNotification(Notification notification);

  /**
   * @see java.util.ArrayList#remove(Object)
   */
  boolean removeNotification(Notification notification);

  /**
   * @return Number of notifications removed
   */
  int removeAllNotificationsForType(Class<? extends Notification> clazz);

}
