/*
 * Optional extras attached to a status event: the email recipients and an acknowledgement, each
 * possibly absent.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Set;

/**
 * NON_EMPTY leaves out a null acknowledgement and a null or empty email set, so an event with no
 * emails has no emails key in its JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AlertStatusEventPropertiesDto {
    private final Set<String> emails;
    private final AlertAcknowledgeDto acknowledge;

    public AlertStatusEventPropertiesDto(Set<String> emails, AlertAcknowledgeDto acknowledge) {
        this.emails = emails;
        this.acknowledge = acknowledge;
    }

    public Set<String> getEmails() {
        return emails;
    }

    public AlertAcknowledgeDto getAcknowledge() {
        return acknowledge;
    }

    @Override
    public String toString() {
        return "AlertStatusEventPropertiesDto{" +
                "emails=" + emails +
                ", acknowledge=" + acknowledge +
                '}';
    }
}
