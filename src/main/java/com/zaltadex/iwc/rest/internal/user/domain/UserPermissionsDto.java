/*
 * Carries eight optional permission flags. The controller sends it either as repository-wide
 * values or as the values for one database. At repository level, monitoring, reporting and
 * performance-data flags are true when any database grants them. The per-database endpoint copies
 * that database's own values. Flags the request did not ask for stay null and are left out of the
 * JSON. For example, include=isAdmin,manageUsers produces only those two keys. Setters return this
 * so the controller can chain them.
 */
package com.zaltadex.iwc.rest.internal.user.domain;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * DTO to represent the User privileges for the repository or an individual database.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserPermissionsDto {

    /**
     * Boxed Boolean so that null marks a flag that was not set and NON_NULL drops it.
     */
    private Boolean isAdmin;
    private Boolean isRepositoryOwner;
    private Boolean manageUsers;
    private Boolean manageMonitoring;
    private Boolean manageReporting;
    private Boolean manageAlerts;
    private Boolean viewAlerts;
    private Boolean viewPerformanceData;

    /**
     * Jackson does not auto-detect an "is" getter that returns a Boolean wrapper. The annotation
     * exposes it and fixes the key.
     */
    @JsonGetter("isAdmin")
    public Boolean isAdmin() {
        return isAdmin;
    }

    public UserPermissionsDto setAdmin(Boolean admin) {
        isAdmin = admin;
        return this;
    }

    @JsonGetter("isRepositoryOwner")
    public Boolean isRepositoryOwner() {
        return isRepositoryOwner;
    }

    public UserPermissionsDto setRepositoryOwner(Boolean repositoryOwner) {
        isRepositoryOwner = repositoryOwner;
        return this;
    }

    /**
     * The "can" prefix is not a bean getter name, so each of these annotations supplies the JSON
     * key.
     */
    @JsonGetter("manageUsers")
    public Boolean canManageUsers() {
        return manageUsers;
    }

    public UserPermissionsDto setManageUsers(Boolean manageUsers) {
        this.manageUsers = manageUsers;
        return this;
    }

    @JsonGetter("manageMonitoring")
    public Boolean canManageMonitoring() {
        return manageMonitoring;
    }

    public UserPermissionsDto setManageMonitoring(Boolean manageMonitoring) {
        this.manageMonitoring = manageMonitoring;
        return this;
    }

    @JsonGetter("manageReporting")
    public Boolean canManageReporting() {
        return manageReporting;
    }

    public UserPermissionsDto setManageReporting(Boolean manageReporting) {
        this.manageReporting = manageReporting;
        return this;
    }

    @JsonGetter("manageAlerts")
    public Boolean canManageAlerts() {
        return manageAlerts;
    }

    public UserPermissionsDto setManageAlerts(Boolean manageAlerts) {
        this.manageAlerts = manageAlerts;
        return this;
    }

    @JsonGetter("viewAlerts")
    public Boolean canViewAlerts() {
        return viewAlerts;
    }

    public UserPermissionsDto setViewAlerts(Boolean viewAlerts) {
        this.viewAlerts = viewAlerts;
        return this;
    }

    @JsonGetter("viewPerformanceData")
    public Boolean canViewPerformanceData() {
        return viewPerformanceData;
    }

    public UserPermissionsDto setViewPerformanceData(Boolean viewPerformanceData) {
        this.viewPerformanceData = viewPerformanceData;
        return this;
    }
}
