/*
 * Stand-in for the maker's information-service interface of the same name (no registry serves it):
 * storage of the change broker's subscriptions and pending notifications.
 */
package com.telletix.informationservice.changebroker;

import java.util.UUID;

public interface IChangeBrokerDAL {

    Iterable<Subscription> getSubscriptions();

    Iterable<Subscription> getSubscriptionsWithPendingNotifications();

    Iterable<Subscription> getSubscriptions(Iterable<UUID> ids);

    Iterable<Subscription> getSubscriptionsByDescription(String description, boolean caseInsensitiveSearch);

    Iterable<Subscription> getSubscriptionsByTag(String tag);

    Iterable<PendingNotification> getPendingNotificationsForSubscription(UUID id);

    void insertSubscription(Subscription subscription);

    void insertSubscriptionTags(UUID id, String[] tags);

    void insertPendingNotification(PendingNotification pendingNotification);

    /**
     * Records the outcome of a delivery attempt to the subscription's endpoint.
     */
    void updateSubscriptionDelivery(UUID id, boolean success);

    int deleteSubscription(String subscriptionId);

    void deletePendingNotification(PendingNotification pendingNotification);

    int deletePendingNotifications(UUID subscriptionId, int numberOfNotificationsToDeleteBatch);

    int deletePendingNotificationsForSubscription(UUID subscriptionId);

    void deleteExcessiveNotifications(int maximumPendingNotifications);

    int getCountOfPendingNotifications();
}
