/*
 * Declares the storage operations for change-broker subscriptions, their tags and their pending
 * notifications: lookups by several keys, inserts, delivery-status updates, and deletes. Some
 * deletes report a count and others return nothing.
 */
package com.telletix.dpa.swis.changebroker.dao;

import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.telletix.informationservice.changebroker.PendingNotification;
import com.telletix.informationservice.changebroker.Subscription;

import java.util.List;

public interface ChangeBrokerDao extends RepositoryAccessingDao {

   void setKeyGeneratorDao(KeyGeneratorDao kgDao);

   Iterable<Subscription> getSubscriptions();

   Iterable<Subscription> getSubscriptionsForQuery(String query);

   Iterable<Subscription> getSubscriptionsWithPendingNotifications();

   /**
    * Takes a list of identifiers, so one call can return several subscriptions despite the
    * singular name.
    */
   Iterable<Subscription> getSubscriptionById(List<String> subscriptionId);

   Iterable<Subscription> getSubscriptionsByDescription(
       String description,
       boolean includeGlobPatterns);

   Iterable<Subscription> getSubscriptionsByTag(String tag);

   Iterable<PendingNotification> getPendingNotificationsForSubscription(String subscriptionId);

   void insertSubscription(Subscription subscription);

   void insertSubscriptionTags(String subscriptionId, String[] tags);

   void insertPendingNotification(PendingNotification pendingNotification);

   void updateSubscriptionDeliveryFailed(String subscriptionId);

   void updateSubscriptionDeliverySucceed(String subscriptionId);

   /**
    * Returns an int count, while deleteSubscriptionById removes by id without reporting one.
    */
   int deleteSubscription(String subscriptionId);

   void deletePendingNotification(PendingNotification pendingNotification);

   int deletePendingNotifications(String subscriptionId, int numToDelete);

   int deletePendingNotificationsForSubscription(String subscriptionGuid);

   void deleteSubscriptionById(String subscriptionId);

   void deleteSubscriptionTag(String subscriptionId);

   /**
    * The argument is a cap that applies to each subscription, not a total across all of them.
    */
   void deleteExcessiveNotifications(final int maxPendingNotificationsPerSubscription);

   int getCountOfPendingNotifications();
}
