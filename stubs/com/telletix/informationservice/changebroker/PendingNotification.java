/*
 * Stand-in for the maker's information-service class of the same name (no registry serves it): an
 * indication waiting to be delivered to one subscription.
 */
package com.telletix.informationservice.changebroker;

import java.util.Date;
import java.util.UUID;

public class PendingNotification {

    private int id;
    private UUID subscriptionId;
    private String indicationType;
    private String indicationProperties;
    private String sourceInstanceProperties;
    private Date created;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(UUID subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getIndicationType() {
        return indicationType;
    }

    public void setIndicationType(String indicationType) {
        this.indicationType = indicationType;
    }

    /**
     * The indication's properties as a JSON object.
     */
    public String getIndicationProperties() {
        return indicationProperties;
    }

    public void setIndicationProperties(String indicationProperties) {
        this.indicationProperties = indicationProperties;
    }

    /**
     * The properties of the instance the indication is about, as a JSON object.
     */
    public String getSourceInstanceProperties() {
        return sourceInstanceProperties;
    }

    public void setSourceInstanceProperties(String sourceInstanceProperties) {
        this.sourceInstanceProperties = sourceInstanceProperties;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
