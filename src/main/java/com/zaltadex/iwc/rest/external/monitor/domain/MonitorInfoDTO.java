/*
 * Describes one monitored database instance for JSON and Swagger: connection details, type and
 * version, license categories, monitor state, the range of monitoring data, and flags for VM
 * links, Oracle PDB, RAC, E-Business and SQL Server availability groups. Every field is a plain
 * bean property with a getter and setter, and the Swagger annotations sit on the getters, where
 * their position values order the documented fields. Monitor state is the one property whose
 * stored and exposed forms differ: it is held as a MonitorStatus, written out as that value's
 * text, and read in through MonitorStatus.fromString. Both dates are written as strings in one
 * fixed pattern with milliseconds and offset.
 */
package com.zaltadex.iwc.rest.external.monitor.domain;

import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonSetter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.OffsetDateTime;

@ApiModel(value = "MonitorInfo")
public class MonitorInfoDTO {

    /**
     * A primitive int, so a fresh instance reports 0 until setDbId is called, and JSON that omits
     * this property leaves it at 0 rather than null.
     */
    private int dbId;
    private String name;
    private String ip;
    /**
     * Kept as text rather than a number, so whatever the caller supplies is stored unchanged, with
     * no range or format check.
     */
    private String port;
    private String jdbcUrlProperties;
    private String connectionProperties;
    private String databaseType;
    private String databaseVersion;
    private String databaseEdition;
    private String monitoringUser;
    private String defaultDbLicenseCategory;
    private String assignedDbLicenseCategory;
    private String assignedVmLicenseCategory;
    /**
     * Held as the enum rather than text: getMonitorState converts it on the way out and the String
     * setter converts it on the way in, while code in the application can set the enum directly.
     */
    private MonitorStatus monitorState;
    private OffsetDateTime oldestMonitoringDate;
    private OffsetDateTime latestMonitoringDate;
    /**
     * The is-prefixed booleans are reached only through their accessors. Bean naming drops the is
     * and set prefixes, so isLinkedToVirtualMachine and setLinkedToVirtualMachine pair up as the
     * single property linkedToVirtualMachine.
     */
    private boolean isLinkedToVirtualMachine;
    private String deployment;
    private boolean isPdb;
    private boolean isRac;
    private boolean isEBusiness;
    private String agListenerName;
    private String agClusterName;
    private String agName;
    private String racInfo;
    private String credentialsRequest;

    /**
     * The no-argument constructor lets Jackson build the object and then fill it through the
     * setters. Every reference field starts null and every boolean starts false.
     */
    public MonitorInfoDTO() {
    }

    @ApiModelProperty(
            value = "The ID of the database.")
    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    @ApiModelProperty(
            value = "The display name for the database instance (this value will be converted to uppercase).",
            position = 1)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ApiModelProperty(
            value = "The IP address of the database instance.",
            position = 2)
    public String getIp() {
        return ip;
    }

    /**
     * There is no format check: any string, a hostname or null included, is stored as given.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    @ApiModelProperty(
            value = "The port of the database instance.",
            position = 3)
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @ApiModelProperty(
            value = "JDBC URL properties needed to connect. Properties are name/value pairs delimited by " +
            		"semicolons (e.g. Property1=Value1;Property2=Value2)",
            position = 4)
    public String getJdbcUrlProperties() {
        return jdbcUrlProperties;
    }

    /**
     * Stored as one string. The semicolon-delimited pairs are not split or checked, so a malformed
     * list passes through unchanged to whatever reads it.
     */
    public void setJdbcUrlProperties(String jdbcUrlProperties) {
        this.jdbcUrlProperties = jdbcUrlProperties;
    }

    @ApiModelProperty(
            value = "Connection properties needed to connect. Properties are name/value pairs delimited by " +
            		"semicolons (e.g. Property1=Value1;Property2=Value2)",
            position = 5)
    public String getConnectionProperties() {
        return connectionProperties;
    }

    public void setConnectionProperties(String connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    @ApiModelProperty(
            value = "The database instance type:" +
            		"<ul><li>'Unknown'</li>" +
            		"<li>'Oracle'</li>" +
            		"<li>'SQL Server'</li>" +
                    "<li>'Azure SQL Database'</li>" +
                    "<li>'Azure SQL Managed Instance'</li>" +
            		"<li>'DB2'</li>" +
            		"<li>'Sybase'</li>" +
            		"<li>'MySQL'</li></ul>",
            example = "SQL Server",
            position = 6)
    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    @ApiModelProperty(
            value = "The database instance version.",
            example = "12.0.5214.6",
            position = 7)
    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(String databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    @ApiModelProperty(
            value = "The database instance edition.",
            example = "Enterprise Edition: Core-based Licensing (64-bit)",
            position = 8)
    public String getDatabaseEdition() {
        return databaseEdition;
    }

    public void setDatabaseEdition(String databaseEdition) {
        this.databaseEdition = databaseEdition;
    }

    @ApiModelProperty(
            value = "The database user that DPA is using to monitor the database instance.",
            position = 9)
    public String getMonitoringUser() {
        return monitoringUser;
    }

    public void setMonitoringUser(String monitoringUser) {
        this.monitoringUser = monitoringUser;
    }

    @ApiModelProperty(
            value = "The minimum database license category required by this database instance.",
            example = "DPACAT2",
            position = 10)
    public String getDefaultDbLicenseCategory() {
        return defaultDbLicenseCategory;
    }

    public void setDefaultDbLicenseCategory(String defaultDbLicenseCategory) {
        this.defaultDbLicenseCategory = defaultDbLicenseCategory;
    }

    /**
     * The default and assigned database categories are stored separately and never compared, so
     * the two values can differ.
     */
    @ApiModelProperty(
            value = "The database license category that is currently assigned to this database instance.",
            example = "DPACAT2",
            position = 11)
    public String getAssignedDbLicenseCategory() {
        return assignedDbLicenseCategory;
    }

    public void setAssignedDbLicenseCategory(String assignedDbLicenseCategory) {
        this.assignedDbLicenseCategory = assignedDbLicenseCategory;
    }

    @ApiModelProperty(
            value = "The VM license category that is currently assigned to this database instance.",
            example = "DPAVM",
            position = 12)
    public String getAssignedVmLicenseCategory() {
        return assignedVmLicenseCategory;
    }

    public void setAssignedVmLicenseCategory(String assignedVmLicenseCategory) {
        this.assignedVmLicenseCategory = assignedVmLicenseCategory;
    }

    /**
     * Exposes the stored MonitorStatus as its toString text, so the JSON value is a plain string
     * whose wording comes from that enum.
     */
    @ApiModelProperty(
            value = "The current status of the database instance: " +
            		"<ul><li>'Monitor Running' - Monitor is running (COND.COMMAND=START, COND.STATUS=STARTED, COND.BLACKFLAG=N)</li>" +
                    "<li>'Monitor Stopped' - Monitor is not running (COND.COMMAND=STOP, COND.STATUS=STOPPED)" +
                    "<li>'Monitor Start Pending' - Monitor is starting up (COND.COMMAND=START, COND.STATUS=STOPPED, COND.BLACKFLAG=N</li>" +
                    "<li>'Monitor Stop Pending' - Monitor is stopping (COND.COMMAND=STOP, COND.STATUS=STOPPING, COND.BLACKFLAG=N</li>" +
                    "<li>'Monitor Disabled' - Monitor is disabled (COND.F=N)</li>" +
                    "<li>'Monitor in Blackout Period' - Monitor is in blackout period (COND.COMMAND=START, COND.BLACKFLAG=Y)</li>" +
                    "<li>'Monitor Start No License' - Monitor is stopped no license (" +
                        "COND.COMMAND=START, COND.STATUS=NO_LICENSE)</li>" +
                    "<li>'Monitor Stop No License' - Monitor is stopped no license (" +
                        "COND.COMMAND=STOP, COND.STATUS=NO_LICENSE)</li>" +
                    "</ul>",
            example = "Monitor Running",
            position = 13)
    public String getMonitorState() {
        // A null monitorState returns null.
        // That includes a fresh instance and the string setter whenever fromString gives back
        // null.
        return monitorState == null ? null : monitorState.toString();
    }

    public void setMonitorState(MonitorStatus monitorState) {
        this.monitorState = monitorState;
    }

    @JsonSetter
    public void setMonitorState(String s) {
        this.monitorState = MonitorStatus.fromString(s);
    }

    /**
     * The XXX part of the pattern writes the offset with a colon and writes Z for a zero offset. A
     * midnight value at offset -06:00 ends in T00:00:00.000-06:00, while the same clock time in
     * UTC ends in T00:00:00.000Z. Seconds and milliseconds are always printed, as 00 and 000 when
     * they are zero.
     */
    @ApiModelProperty(
            value = "The date of the earliest monitoring data for the database instance. Date is ISO formatted as yyyy-MM-dd'T'HH:mm:ss.SSSXXX " +
                    "<ul><li>y = year</li>" +
                    "<li>M = Month in year</li>" +
            		"<li>D = Day in month</li>" +
            		"<li>H = Hour in day (0-23)</li>" +
            		"<li>m = Minute in hour</li>" +
            		"<li>s = Second in minute</li>" +
            		"<li>S = Millisecond</li>" +
                    "<li>X = Time zone (-06; -0600; -06:00)</li></ul>",
            example = "2018-11-02T00:00:00.000-06:00",
            position = 14)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    public OffsetDateTime getOldestMonitoringDate() {
        return oldestMonitoringDate;
    }

    public void setOldestMonitoringDate(OffsetDateTime oldestMonitoringDate) {
        this.oldestMonitoringDate = oldestMonitoringDate;
    }

    /**
     * Uses the same pattern as the oldest date, so both strings share one layout. The two dates
     * are set independently and are not compared with each other.
     */
    @ApiModelProperty(
            value = "The date of the most recent monitoring data for the database instance. Date is ISO formatted as yyyy-MM-dd'T'HH:mm:ss.SSSXXX " +
                    "<ul>" +
                    "<li>y = year</li>" +
                    "<li>M = Month in year</li>" +
                    "<li>D = Day in month</li>" +
                    "<li>H = Hour in day (0-23)</li>" +
                    "<li>m = Minute in hour</li>" +
                    "<li>s = Second in minute</li>" +
                    "<li>S = Millisecond</li>" +
                    "<li>X = Time zone (-07; -0700; -07:00)</li>" +
                    "</ul>",
            example = "2018-12-02T00:00:00.000-07:00",
            position = 15)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    public OffsetDateTime getLatestMonitoringDate() {
        return latestMonitoringDate;
    }

    public void setLatestMonitoringDate(OffsetDateTime latestMonitoringDate) {
        this.latestMonitoringDate = latestMonitoringDate;
    }

    @ApiModelProperty(
            value = "Is the database instance linked to a Virtual Machine.",
            position = 16)
    public boolean isLinkedToVirtualMachine() {
        return isLinkedToVirtualMachine;
    }

    public void setLinkedToVirtualMachine(boolean linkedToVirtualMachine) {
        isLinkedToVirtualMachine = linkedToVirtualMachine;
    }

    @ApiModelProperty(
            value = "Database deployment location. Indicates if the instance is running on-prem or in the cloud.",
            example = "AMAZON",
            position = 17)
    public String getDeployment() {
        return deployment;
    }

    public void setDeployment(String deployment) {
        this.deployment = deployment;
    }

    /**
     * The PDB, RAC and E-Business flags are independent booleans. Setting one changes neither the
     * others nor the related strings such as racInfo.
     */
    @ApiModelProperty(
            value = "Is the database instance an Oracle PDB (Pluggable Database).",
            example = "false",
            position = 18)
    public boolean isPdb() {
        return isPdb;
    }

    public void setPdb(boolean pdb) {
        isPdb = pdb;
    }

    @ApiModelProperty(
            value = "Is the database instance an Oracle RAC (Real Application Clusters).",
            example = "false",
            position = 19)
    public boolean isRac() {
        return isRac;
    }

    public void setRac(boolean rac) {
        isRac = rac;
    }

    @ApiModelProperty(
            value = "Is the database currently configured to monitor for Oracle E-Business applications.",
            example = "false",
            position = 20)
    public boolean isEBusiness() {
        return isEBusiness;
    }

    /**
     * Jackson pairs this setter with isEBusiness because, once the prefixes are dropped, both
     * reduce to the same property name.
     */
    public void setEBusiness(boolean EBusiness) {
        isEBusiness = EBusiness;
    }

    /**
     * The three availability group strings are independent of each other and of databaseType, and
     * none is cleared when the type is something other than SQL Server.
     */
    @ApiModelProperty(
            value = "The SQL Server Availability Group Listener name that DPA is monitoring this instance through.",
            position = 21)
    public String getAgListenerName() {
        return agListenerName;
    }

    public void setAgListenerName(String agListenerName) {
        this.agListenerName = agListenerName;
    }

    @ApiModelProperty(
            value = "The SQL Server Availability Group Cluster name for the database instance.",
            position = 22)
    public String getAgClusterName() {
        return agClusterName;
    }

    public void setAgClusterName(String agClusterName) {
        this.agClusterName = agClusterName;
    }

    @ApiModelProperty(
            value = "The SQL Server Availability Group name for the database instance.",
            position = 23)
    public String getAgName() {
        return agName;
    }

    public void setAgName(String agName) {
        this.agName = agName;
    }

    /**
     * Held as given, with no check that isRac is true when it is set.
     */
    @ApiModelProperty(
            value = "The Oracle RAC main group name of the RAC instance which is also typically the name of the RAC cluster itself.",
            position = 24)
    public String getRacInfo() {
        return racInfo;
    }

    public void setRacInfo(String racInfo) {
        this.racInfo = racInfo;
    }

    @ApiModelProperty(
            value = "The request used to resolve the credentials for this database instance.",
            position = 25)
    public String getCredentialsRequest() {
        return credentialsRequest;
    }

    /**
     * Stored and returned as given, with no parsing or validation.
     */
    public void setCredentialsRequest(String credentialsRequest) {
        this.credentialsRequest = credentialsRequest;
    }
}
