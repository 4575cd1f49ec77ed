package com.telletix.dpa.contact.management.webhook.domain;

/**
 * The service that receives a webhook; it decides the form of the message that is posted.
 */
public enum WebhookServiceName {
    /**
     * Each value needs its own message form for that service.
     */
    SLACK,
    MS_TEAMS
}
