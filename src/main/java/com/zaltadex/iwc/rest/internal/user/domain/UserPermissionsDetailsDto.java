/*
 * Carries the detailed permission response: the user name, three repository-wide flags and five
 * lists of database ids. The controller fills the flags through the fluent setters. It adds a
 * database id to a list through the matching add method for each monitored database where the user
 * holds that permission. Each setter and add method returns the same instance, so calls can be
 * chained.
 */
package com.zaltadex.iwc.rest.internal.user.domain;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the null Boolean flags and a null user name are omitted. The lists start empty rather than
 * null, so they always appear. For example, a request with include=isAdmin yields isAdmin plus
 * five empty arrays.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserPermissionsDetailsDto {

    private String userName;
    /**
     * Boxed Boolean so that null can mean "not requested" and be left out of the JSON.
     */
    private Boolean isAdmin;
    private Boolean isRepositoryOwner;
    private Boolean manageUsers;

    /**
     * Starts as an empty list so that add methods work without calling a setter first. It also
     * makes the JSON show [] when no database grants the permission.
     */
    private List<Integer> manageMonitoringList = new ArrayList<>();
    private List<Integer> manageReportsList = new ArrayList<>();
    private List<Integer> manageAlertsList = new ArrayList<>();
    private List<Integer> viewAlertsList = new ArrayList<>();
    private List<Integer> viewPerformanceDataList = new ArrayList<>();

    public String getUserName() {
        return userName;
    }

    public UserPermissionsDetailsDto setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    /**
     * Jackson auto-detects "is" getters only when they return primitive boolean, so this
     * annotation is what exposes the Boolean as "isAdmin".
     */
    @JsonGetter("isAdmin")
    public Boolean isAdmin() {
        return isAdmin;
    }

    public UserPermissionsDetailsDto setAdmin(Boolean admin) {
        isAdmin = admin;
        return this;
    }

    @JsonGetter("isRepositoryOwner")
    public Boolean isRepositoryOwner() {
        return isRepositoryOwner;
    }

    public UserPermissionsDetailsDto setRepositoryOwner(Boolean repositoryOwner) {
        isRepositoryOwner = repositoryOwner;
        return this;
    }

    /**
     * "canManageUsers" is not a bean getter name, so without this annotation the property would
     * not be named "manageUsers".
     */
    @JsonGetter("manageUsers")
    public Boolean canManageUsers() {
        return manageUsers;
    }

    public UserPermissionsDetailsDto setManageUsers(Boolean manageUsers) {
        this.manageUsers = manageUsers;
        return this;
    }

    @JsonGetter("manageMonitoringList")
    public List<Integer> getManageMonitoringList() {
        return manageMonitoringList;
    }

    /**
     * Stores the given reference, and later addManageMonitoring calls append to that same list.
     */
    public UserPermissionsDetailsDto setManageMonitoringList(List<Integer> manageMonitoringList) {
        this.manageMonitoringList = manageMonitoringList;
        return this;
    }

    /**
     * Appends without a duplicate check, so ids keep the order of the calls.
     */
    public UserPermissionsDetailsDto addManageMonitoring(Integer dbId) {
        manageMonitoringList.add(dbId);
        return this;
    }

    @JsonGetter("manageReportsList")
    public List<Integer> getManageReportsList() {
        return manageReportsList;
    }

    public UserPermissionsDetailsDto setManageReportsList(List<Integer> manageReportsList) {
        this.manageReportsList = manageReportsList;
        return this;
    }

    public UserPermissionsDetailsDto addManageReports(Integer dbId) {
        manageReportsList.add(dbId);
        return this;
    }

    @JsonGetter("manageAlertsList")
    public List<Integer> getManageAlertsList() {
        return manageAlertsList;
    }

    public UserPermissionsDetailsDto setManageAlertsList(List<Integer> manageAlertsList) {
        this.manageAlertsList = manageAlertsList;
        return this;
    }

    public UserPermissionsDetailsDto addManageAlerts(Integer dbId) {
        manageAlertsList.add(dbId);
        return this;
    }

    @JsonGetter("viewAlertsList")
    public List<Integer> getViewAlertsList() {
        return viewAlertsList;
    }

    public UserPermissionsDetailsDto setViewAlertsList(List<Integer> viewAlertsList) {
        this.viewAlertsList = viewAlertsList;
        return this;
    }

    public UserPermissionsDetailsDto addViewAlerts(Integer dbId) {
        viewAlertsList.add(dbId);
        return this;
    }

    @JsonGetter("viewPerformanceDataList")
    public List<Integer> getViewPerformanceDataList() {
        return viewPerformanceDataList;
    }

    public UserPermissionsDetailsDto setViewPerformanceDataList(List<Integer> viewPerformanceDataList) {
        this.viewPerformanceDataList = viewPerformanceDataList;
        return this;
    }

    public UserPermissionsDetailsDto addViewPerformanceData(Integer dbId) {
        viewPerformanceDataList.add(dbId);
        return this;
    }
}
