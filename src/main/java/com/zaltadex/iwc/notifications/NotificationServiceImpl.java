/*
 * Keeps an in-memory list of notifications behind the instance lock, and hands callers sorted
 * copies instead of the live list. getAllNotifications sorts a snapshot by severity, then
 * priority, through compareTo, and getHighestPriorityNotification takes the first entry that is
 * not snoozing. Lookups by type compare exact classes, so subclasses do not match.
 * addOrReplaceNotification relies on Notification.equals (same class, priority and severity), so a
 * new instance takes the place of an equal old one.
 */
package com.zaltadex.iwc.notifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for maintaining the notification queue. Supports adding and removing items.
 */
public class NotificationServiceImpl implements NotificationService {

  private static final Logger LOGGER = LoggerFactory.getLogger(NotificationServiceImpl.class);

  /**
   * Holds entries in insertion order, and addNotification allows duplicates.
   */
  private ArrayList<Notification> notificationQueue = new ArrayList<Notification>();

  @Override
  public Notification getHighestPriorityNotification() {
    // Not synchronized itself, because it works on the snapshot, so isSnoozing is checked outside
    // the lock; for example, a snoozing HIGH entry is passed over for a MEDIUM one.
    List<Notification> notifications = getAllNotifications();
    for (Notification notification : notifications) {
      if (!notification.isSnoozing()) {
        return notification;
      }
    }
    return null;
  }

  @Override
  public synchronized List<Notification> getAllNotifications() {
    // create a sorted fixed-size array copy of the notification queue.
    final List<Notification> list = Arrays.asList(notificationQueue.toArray(new Notification[] {}));
    // The fixed-size list from Arrays.asList can still be sorted, but add or remove on the
    // returned list throws UnsupportedOperationException.
    Collections.sort(list);
    return list;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T extends Notification> T getNotificationForType(Class<T> clazz) {

    for (Notification notification : notificationQueue.toArray(new Notification[] {})) {
      if (notification.getClass().equals(clazz)) {
        return clazz.cast(notification);
      }
    }
    return null;
  }

  @Override
  public Notification getNotificationForTypeName(String notificationTypeName) {
    try {
      // Needs a fully qualified name; a class that is not a Notification subtype gives null with
      // no log entry.
      final Class<?> clazz = Class.forName(notificationTypeName);
      if (Notification.class.isAssignableFrom(clazz)) {
        @SuppressWarnings("unchecked")
        Class<? extends Notification> notificationClazz = (Class<? extends Notification>) clazz;
        return getNotificationForType(notificationClazz);
      }
    } catch (ClassNotFoundException e) {
      LOGGER.warn("Could not find notification for {}. {}", notificationTypeName,
          e.getLocalizedMessage());
    }
    return null;
  }

  @Override
  public synchronized boolean addNotification(Notification notification) {
    if (notification != null) {
      return notificationQueue.add(notification);
    }
    return false;
  }

  @Override
  public synchronized boolean addOrReplaceNotification(Notification notification) {
    if (notification != null) {
      // Removes the old notification and then adds the new one
      if (getNotification(notification) != null) {
        // Removes only the first equal entry, and the new instance then goes to the end of the
        // list.
        removeNotification(notification);
      }
      return addNotification(notification);
    }
    return false;
  }

  @Override
  public synchronized boolean removeNotification(Notification notification) {
    if (notification != null) {
      return notificationQueue.remove(notification);
    }
    return false;
  }

  @Override
  public synchronized int removeAllNotificationsForType(Class<? extends Notification> clazz) {
    int count = 0;
    if (clazz != null) {
      for (Notification notification : notificationQueue.toArray(new Notification[] {})) {
        // Iterating an array copy lets the loop remove from the live list without a
        // ConcurrentModificationException.
        if (notification.getClass().equals(clazz) && notificationQueue.remove(notification)) {
          count++;
        }
      }
    }
    return count;
  }

  private synchronized Notification getNotification(Notification notification) {
    for (Notification notificationNow : notificationQueue.toArray(new Notification[] {})) {
      if (notificationNow.equals(notification)) {
        return notificationNow;
      }
    }
    return null;
  }

}
