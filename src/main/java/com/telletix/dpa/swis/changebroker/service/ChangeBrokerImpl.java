/*
 * Implements the change broker data-access contract by delegating every call to an injected
 * ChangeBrokerDao. Subscription ids arrive as UUIDs and are turned into their string form before
 * they reach the DAO, while entities, counts and flags pass through unchanged. The DAO must be
 * supplied through the setter before any other method is called, since no method checks it for
 * null.
 */
package com.telletix.dpa.swis.changebroker.service;

import com.telletix.dpa.swis.changebroker.dao.ChangeBrokerDao;
import com.telletix.informationservice.changebroker.IChangeBrokerDAL;
import com.telletix.informationservice.changebroker.PendingNotification;
import com.telletix.informationservice.changebroker.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChangeBrokerImpl implements IChangeBrokerDAL {

    private ChangeBrokerDao changeBrokerDao;

    public void setChangeBrokerDao(ChangeBrokerDao changeBrokerDao) {
        this.changeBrokerDao = changeBrokerDao;
    }

    @Override
    public Iterable<Subscription> getSubscriptions() {
        return changeBrokerDao.getSubscriptions();
    }

    @Override
    public Iterable<Subscription> getSubscriptionsWithPendingNotifications() {
        return changeBrokerDao.getSubscriptionsWithPendingNotifications();
    }

    @Override
    public Iterable<Subscription> getSubscriptions(Iterable<UUID> ids) {
        // The UUIDs are copied, in iteration order, into a list of their string forms. An empty
        // input yields an empty list, and a null element throws NullPointerException from
        // toString.
        List<String> strings = new ArrayList<>();
        for (UUID id : ids) {
            strings.add(id.toString());
        }
        // Although the DAO method name is singular, the whole list of id strings is handed over in
        // one call.
        return changeBrokerDao.getSubscriptionById(strings);
    }

    @Override
    public Iterable<Subscription> getSubscriptionsByDescription(String description, boolean caseInsensitiveSearch) {
        return changeBrokerDao.getSubscriptionsByDescription(description, caseInsensitiveSearch);
    }

    @Override
    public Iterable<Subscription> getSubscriptionsByTag(String tag) {
        return changeBrokerDao.getSubscriptionsByTag(tag);
    }

    @Override
    public Iterable<PendingNotification> getPendingNotificationsForSubscription(UUID id) {
        return changeBrokerDao.getPendingNotificationsForSubscription(id.toString());
    }

    @Override
    public void insertSubscription(Subscription subscription) {
        changeBrokerDao.insertSubscription(subscription);
    }

    @Override
    public void insertSubscriptionTags(UUID id, String[] tags) {
        changeBrokerDao.insertSubscriptionTags(id.toString(), tags);
    }

    @Override
    public void insertPendingNotification(PendingNotification pendingNotification) {
        changeBrokerDao.insertPendingNotification(pendingNotification);
    }

    @Override
    public void updateSubscriptionDelivery(UUID id, boolean success) {
        // A single boolean picks between two separate DAO updates: true records a successful
        // delivery and false a failed one.
        if (success) {
            changeBrokerDao.updateSubscriptionDeliverySucceed(id.toString());
        } else {
            changeBrokerDao.updateSubscriptionDeliveryFailed(id.toString());
        }
    }

    @Override
    public int deleteSubscription(String subscriptionId) {
        // Unlike the other id-based methods, this id is already a string, so it is passed on
        // without conversion; the DAO's int result is returned as is.
        return changeBrokerDao.deleteSubscription(subscriptionId);
    }

    @Override
    public void deletePendingNotification(PendingNotification pendingNotification) {
        changeBrokerDao.deletePendingNotification(pendingNotification);
    }

    @Override
    public int deletePendingNotifications(UUID subscriptionId, int numberOfNotificationsToDeleteBatch) {
        // The batch size is forwarded unchanged, and the returned int comes straight from the DAO.
        return changeBrokerDao.deletePendingNotifications(subscriptionId.toString(), numberOfNotificationsToDeleteBatch);
    }

    @Override
    public int deletePendingNotificationsForSubscription(UUID subscriptionId) {
        return changeBrokerDao.deletePendingNotificationsForSubscription(subscriptionId.toString());
    }

    @Override
    public void deleteExcessiveNotifications(int maximumPendingNotifications) {
        changeBrokerDao.deleteExcessiveNotifications(maximumPendingNotifications);
    }

    @Override
    public int getCountOfPendingNotifications() {
        return changeBrokerDao.getCountOfPendingNotifications();
    }



}
