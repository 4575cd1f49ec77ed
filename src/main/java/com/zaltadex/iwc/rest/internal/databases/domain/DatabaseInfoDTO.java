/*
 * Mutable bean whose fields are all reference types, so any field can be absent: a field never
 * set, or set back to null, is dropped when Jackson writes the object, while set fields appear
 * under their bean names. Values pass through the setters unchecked and come back as stored, so
 * the class does no conversion, defaulting or validation of its own.
 */
package com.zaltadex.iwc.rest.internal.databases.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Information about one monitored database. Only the requested fields are set; fields left null
 * are omitted from the JSON, and the admin-only connection details are set for admins only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabaseInfoDTO {

    /**
     * Integer rather than int, so an id that was not set stays null and is omitted instead of
     * being written as 0.
     */
    private Integer id;
    private String name;
    /**
     * The text fields are written exactly as set; NON_NULL drops only null, so an empty string
     * still appears in the JSON.
     */
    private String type;
    private String version;
    /**
     * Independent of version: each has its own setter and nothing here derives one from the other,
     * so a caller that needs both must set both.
     */
    private String displayVersion;
    private String edition;
    /**
     * The flags use the Boolean wrapper, giving three states: true, false, or null, which leaves
     * the field out of the JSON altogether, so a missing flag means it was not set, which differs
     * from false.
     */
    private Boolean linkedToVm;
    private String virtualMachineName;
    private String virtualMachineCurrentHostName;
    private String vsphereServerName;
    private Boolean metricsCollectionEnabled;
    /**
     * A plain string, not an enum, so any text a caller sets is written unchanged.
     */
    private String monitoringState;
    private String deployment;
    private Boolean pdb;
    private Boolean rac;
    private Boolean ebusiness;
    private Boolean singleDatabase;
    /**
     * Time of the last collected data point, in epoch milliseconds.
     */
    private Long lastDataPoint;
    /**
     * The three ag names are independent strings; setting one neither requires nor sets the
     * others.
     */
    private String agListenerName;
    private String agClusterName;
    private String agName;
    private Boolean indexAnalysisSupported;
    private Boolean findSqlDataAvailable;
    /**
     * Db2 only: names of the deactivated databases of the instance.
     */
    private List<String> deactivatedDatabases;
    /**
     * ip, host and port are separate fields; nothing here combines them into one address.
     */
    private String ip;
    private String host;
    /**
     * Held as a String, so the JSON carries it quoted, for example "5000" rather than 5000, and
     * non-numeric text is accepted as is.
     */
    private String port;
    private String database;
    private String serviceName;
    private String sid;
    /**
     * Stored beside the separate host, port and name fields, with no check that it agrees with
     * them.
     */
    private String connectionString;
    private String additionalProperties;
    private String jdbcUrlProperties;
    private String monitoringUserName;
    /**
     * The query of the monitoring credentials in an external credentials provider.
     */
    private String credentialsRequest;
    /**
     * The default and the assigned license categories are separate values; this class does not
     * fall back from one to the other when the assigned one is null.
     */
    private String defaultLicenseCategory;
    private String assignedLicenseCategory;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    /**
     * The Boolean getters are named get, not is; Jackson's default bean rules accept is only for
     * primitive boolean, so these get names are what make the flags serialise as linkedToVm, pdb,
     * rac and the rest.
     */
    public Boolean getLinkedToVm() {
        return linkedToVm;
    }

    public void setLinkedToVm(Boolean linkedToVm) {
        this.linkedToVm = linkedToVm;
    }

    public String getVirtualMachineName() {
        return virtualMachineName;
    }

    public void setVirtualMachineName(String virtualMachineName) {
        this.virtualMachineName = virtualMachineName;
    }

    public String getVirtualMachineCurrentHostName() {
        return virtualMachineCurrentHostName;
    }

    public void setVirtualMachineCurrentHostName(String virtualMachineCurrentHostName) {
        this.virtualMachineCurrentHostName = virtualMachineCurrentHostName;
    }

    public String getVsphereServerName() {
        return vsphereServerName;
    }

    public void setVsphereServerName(String vsphereServerName) {
        this.vsphereServerName = vsphereServerName;
    }

    public Boolean getMetricsCollectionEnabled() {
        return metricsCollectionEnabled;
    }

    public void setMetricsCollectionEnabled(Boolean metricsCollectionEnabled) {
        this.metricsCollectionEnabled = metricsCollectionEnabled;
    }

    public String getMonitoringState() {
        return monitoringState;
    }

    public void setMonitoringState(String monitoringState) {
        this.monitoringState = monitoringState;
    }

    public String getDeployment() {
        return deployment;
    }

    public void setDeployment(String deployment) {
        this.deployment = deployment;
    }

    public Boolean getPdb() {
        return pdb;
    }

    public void setPdb(Boolean pdb) {
        this.pdb = pdb;
    }

    public Boolean getRac() {
        return rac;
    }

    public void setRac(Boolean rac) {
        this.rac = rac;
    }

    public Boolean getEbusiness() {
        return ebusiness;
    }

    public void setEbusiness(Boolean ebusiness) {
        this.ebusiness = ebusiness;
    }

    public Boolean getSingleDatabase() {
        return singleDatabase;
    }

    public void setSingleDatabase(Boolean singleDatabase) {
        this.singleDatabase = singleDatabase;
    }

    public Long getLastDataPoint() {
        return lastDataPoint;
    }

    public void setLastDataPoint(Long lastDataPoint) {
        this.lastDataPoint = lastDataPoint;
    }

    public String getAgListenerName() {
        return agListenerName;
    }

    public void setAgListenerName(String agListenerName) {
        this.agListenerName = agListenerName;
    }

    public String getAgClusterName() {
        return agClusterName;
    }

    public void setAgClusterName(String agClusterName) {
        this.agClusterName = agClusterName;
    }

    public String getAgName() {
        return agName;
    }

    public void setAgName(String agName) {
        this.agName = agName;
    }

    public Boolean getIndexAnalysisSupported() {
        return indexAnalysisSupported;
    }

    public void setIndexAnalysisSupported(Boolean indexAnalysisSupported) {
        this.indexAnalysisSupported = indexAnalysisSupported;
    }

    public Boolean getFindSqlDataAvailable() {
        return findSqlDataAvailable;
    }

    public void setFindSqlDataAvailable(Boolean findSqlDataAvailable) {
        this.findSqlDataAvailable = findSqlDataAvailable;
    }

    /**
     * Returns the very list passed to the setter, shared rather than copied; an empty list is
     * still written as [] while a null one is left out.
     */
    public List<String> getDeactivatedDatabases() {
        return deactivatedDatabases;
    }

    public void setDeactivatedDatabases(List<String> deactivatedDatabases) {
        this.deactivatedDatabases = deactivatedDatabases;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(String additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public String getJdbcUrlProperties() {
        return jdbcUrlProperties;
    }

    public void setJdbcUrlProperties(String jdbcUrlProperties) {
        this.jdbcUrlProperties = jdbcUrlProperties;
    }

    public String getMonitoringUserName() {
        return monitoringUserName;
    }

    public void setMonitoringUserName(String monitoringUserName) {
        this.monitoringUserName = monitoringUserName;
    }

    public String getCredentialsRequest() {
        return credentialsRequest;
    }

    public void setCredentialsRequest(String credentialsRequest) {
        this.credentialsRequest = credentialsRequest;
    }

    public String getDefaultLicenseCategory() {
        return defaultLicenseCategory;
    }

    public void setDefaultLicenseCategory(String defaultLicenseCategory) {
        this.defaultLicenseCategory = defaultLicenseCategory;
    }

    /**
     * The class defines no equals or hashCode, so two instances with the same field values compare
     * unequal and hash by identity.
     */
    public String getAssignedLicenseCategory() {
        return assignedLicenseCategory;
    }

    public void setAssignedLicenseCategory(String assignedLicenseCategory) {
        this.assignedLicenseCategory = assignedLicenseCategory;
    }
}
