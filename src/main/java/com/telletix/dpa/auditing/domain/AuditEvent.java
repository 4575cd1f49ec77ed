package com.telletix.dpa.auditing.domain;

import com.zaltadex.iwc.security.WebUtils;
import com.telletix.dpa.security.SecurityUtils;

import java.util.Date;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * One audited activity: what happened (activity type, entity id, description, previous and new
 * value), when, and who did it (user name and remote address, or automation).
 */
public final class AuditEvent {

    private final AuditActivityType activityType;
    private final Long entityId;
    private final String description;
    private final String previousValue;
    private final String newValue;
    private final String userName;
    private final String ipAddress;
    private final boolean automation;
    private final Date eventDate;

    /**
     * The event date is taken here, at build time, not when the builder was made.
     */
    private AuditEvent(Builder builder) {
        this.activityType = builder.activityType;
        this.entityId = builder.entityId;
        this.description = builder.description;
        this.previousValue = builder.previousValue;
        this.newValue = builder.newValue;
        this.userName = builder.userName;
        this.ipAddress = builder.ipAddress;
        this.automation = builder.automation;
        this.eventDate = new Date();
    }

    /**
     * An event done by the user of the current thread's security context, if there is one, and
     * by the application otherwise.
     */
    public static Builder builder(AuditActivityType activityType) {
        // No authenticated user means the event counts as automation.
        String userName = getCurrentUserName();
        return new Builder(activityType, userName, userName == null);
    }

    /**
     * An event done by the user of the current thread's security context.
     */
    public static Builder userEventBuilder(AuditActivityType activityType) {
        // The user name is null when there is no authenticated user, yet the event still counts as
        // a user event.
        return new Builder(activityType, getCurrentUserName(), false);
    }

    /**
     * An event done by the application itself, with no user and no remote address.
     */
    public static Builder automationEventBuilder(AuditActivityType activityType) {
        // Being automation, no address is taken from the request; setIpAddress can still set one.
        return new Builder(activityType, null, true);
    }

    private static String getCurrentUserName() {
        Authentication authentication = SecurityUtils.getAuthentication();
        // An anonymous token counts as no user, as does an authentication not marked
        // authenticated.
        if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }
        return authentication.getName();
    }

    public AuditActivityType getActivityType() {
        return activityType;
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getDescription() {
        return description;
    }

    public String getPreviousValue() {
        return previousValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getUserName() {
        return userName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isAutomation() {
        return automation;
    }

    public Date getEventDate() {
        return eventDate;
    }

    @Override
    public String toString() {
        return "AuditEvent{activityType=" + activityType + ", entityId=" + entityId + ", description='" + description
            + "', previousValue='" + previousValue + "', newValue='" + newValue + "', userName='" + userName
            + "', ipAddress='" + ipAddress + "', automation=" + automation + ", eventDate=" + eventDate + '}';
    }

    /**
     * User name and automation are fixed by the factory method that made the builder; the caller
     * sets the rest.
     */
    public static final class Builder {
        private final AuditActivityType activityType;
        private final String userName;
        private final boolean automation;
        private Long entityId;
        private String description;
        private String previousValue;
        private String newValue;
        private String ipAddress;

        private Builder(AuditActivityType activityType, String userName, boolean automation) {
            this.activityType = activityType;
            this.userName = userName;
            this.automation = automation;
            // the remote address of the request being served, if any; callers running off the
            // request thread set it themselves
            this.ipAddress = automation ? null : WebUtils.getCurrentRequestRemoteAddress();
        }

        /**
         * Takes a primitive, so an event without an entity simply never calls this and keeps a
         * null id.
         */
        public Builder setEntityId(long entityId) {
            this.entityId = entityId;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPreviousValue(String previousValue) {
            this.previousValue = previousValue;
            return this;
        }

        public Builder setNewValue(String newValue) {
            this.newValue = newValue;
            return this;
        }

        /**
         * Replaces the address taken from the request, also when given null.
         */
        public Builder setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(this);
        }
    }
}
