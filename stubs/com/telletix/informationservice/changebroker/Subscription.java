/*
 * Stand-in for the maker's information-service class of the same name (no registry serves it): a
 * subscriber's request to be sent the indications its query selects.
 */
package com.telletix.informationservice.changebroker;

import java.time.ZonedDateTime;
import java.util.UUID;

public class Subscription {

    private UUID id;
    private String endpointAddress;
    private String query;
    private ZonedDateTime lastSuccessfulDelivery;
    private int failedDeliveryAttempts;
    private ZonedDateTime firstCurrentFailure;
    private String description;
    private String authorizationToken;
    private String dataFormat;
    private String credentialType;
    private String binding;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getEndpointAddress() {
        return endpointAddress;
    }

    public void setEndpointAddress(String endpointAddress) {
        this.endpointAddress = endpointAddress;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public ZonedDateTime getLastSuccessfulDelivery() {
        return lastSuccessfulDelivery;
    }

    public void setLastSuccessfulDelivery(ZonedDateTime lastSuccessfulDelivery) {
        this.lastSuccessfulDelivery = lastSuccessfulDelivery;
    }

    public int getFailedDeliveryAttempts() {
        return failedDeliveryAttempts;
    }

    public void setFailedDeliveryAttempts(int failedDeliveryAttempts) {
        this.failedDeliveryAttempts = failedDeliveryAttempts;
    }

    public ZonedDateTime getFirstCurrentFailure() {
        return firstCurrentFailure;
    }

    public void setFirstCurrentFailure(ZonedDateTime firstCurrentFailure) {
        this.firstCurrentFailure = firstCurrentFailure;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(String credentialType) {
        this.credentialType = credentialType;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    @Override
    public String toString() {
        return "Subscription[id=" + id + ", endpointAddress=" + endpointAddress + ", query=" + query + "]";
    }
}
