/*
 * Clears cached alert status data whenever an alert acknowledge event arrives. The handler drops
 * the Spring cache entry for alert statuses and also tells the alert management service to
 * invalidate its own alert cache, so both layers are rebuilt on the next read.
 */
package com.zaltadex.iwc.alerts.services;

import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.telletix.dpa.alert.messaging.AlertAcknowledgeEvent;
import com.telletix.dpa.core.messaging.EventListener;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;

public class AlertAcknowledgeManagementCacheListener implements EventListener<AlertAcknowledgeEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlertAcknowledgeManagementCacheListener.class);

    private final AlertManagementService alertManagementService;

    public AlertAcknowledgeManagementCacheListener(AlertManagementService alertManagementService) {
        this.alertManagementService = alertManagementService;
    }

    /**
     * The key is a quoted SpEL literal, so this always evicts the single entry stored under
     * 'getAlertStatuses' regardless of the event; by default the eviction runs after the method
     * returns normally, so an exception from invalidateAlertCache leaves the entry in place.
     */
    @CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
    @Override
    public void onEvent(@NotNull AlertAcknowledgeEvent event) {
        LOGGER.debug("Dropping alert cache on alert acknowledge event. {}", event);
        alertManagementService.invalidateAlertCache();
    }
}
