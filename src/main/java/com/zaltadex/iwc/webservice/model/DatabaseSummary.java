/*
 * Carries one database's reported state to the central server as a JAXB and Jackson bean: identity
 * and display text, wait time, Status values per category, the alert level, and cloud, Oracle and
 * Ag details. Every property is a plain getter and setter except tuning advice, whose getter falls
 * back to the query advice and then to UNKNOWN. Serialization reads the getters, so a marshalled
 * copy carries that fallback as if it had been reported. getRawTuningAdvice is kept out of XML and
 * JSON and tells a reported value from a substituted one.
 */
package com.zaltadex.iwc.webservice.model;

import com.zaltadex.iwc.ag.AgHealthStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * State of one monitored database as reported to the central server.
 */
@XmlRootElement( name = "DatabaseSummary" )
public class DatabaseSummary implements Serializable {

	/**
	 * Fixed version for Java serialization; changing it makes previously serialized instances fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -5046343577716658707L;

	/**
	 * Alarm state of a wait time, advice or resource category.
	 */
	public enum Status {
		/**
		 * Constants travel by name in XML and JSON, so renaming or removing one breaks exchange
		 * with servers that still send the old name.
		 */
		NORMAL, WARNING, CRITICAL, NONE, FREEWARE, UNKNOWN
	}

	/**
	 * Highest status of the active, unacknowledged alerts of a database.
	 */
	public enum AlertStatus {
		/**
		 * Serialized by name like Status; DatabaseSummaries.alertsCompatibility marks whether a
		 * sender's values are in the form this version reads.
		 */
		BROKEN, HIGH, MEDIUM, LOW, INFO, UNKNOWN
	}

	private String instanceName;

	private String instanceLink;

	private String databaseType;

	private String databaseTypeVersion;

	private String databaseDisplayString;

	/**
	 * Boxed so an unreported wait time stays null instead of reading as zero; the two formatted
	 * strings are stored separately and are not derived from it here.
	 */
	private Integer waitTime;

	private String formattedWaitTime;

	private String formattedEndTime;

	private boolean usingAnomalyDetection;

	/**
	 * Also the fallback of getTuningAdvice, so changing it changes what that getter returns while
	 * tuningAdvice is null.
	 */
	private Status queryAdvice;

	/**
	 * Null when the sender does not report tuning advice; see getTuningAdvice.
	 */
	private Status tuningAdvice;

	private Status cpu;

	private Status memory;

	private Status disk;

	private Status sessions;

	private Status network;

	private AlertStatus alerts;

	/**
	 * Plain int with no mapping in this class; it stays 0 when never set.
	 */
	private int monitorStatus;

	private String virtualMachineName;

	/**
	 * This flag and the cloud and cluster flags below default to false, so a sender that omits one
	 * reports the database as not of that kind.
	 */
	private boolean oraclePDBDatabase;

	private String oracleDatabaseName;

	private String oracleCdbName;

	private String machineName;

	private boolean amazonRdsDatabase;

	private String amazonRdsHost;

	private String amazonRdsInstance;

	private boolean microsoftAzureDatabase;

	private boolean googleCloudDatabase;

	private boolean agCluster;

	/**
	 * The Ag fields are stored as given, with no check against agCluster.
	 */
	private AgHealthStatus agHealthStatus;

	private String agNameOnListener;

	private String agListenerName;

	private boolean usingPrimaryStatus;

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getInstanceLink() {
		return instanceLink;
	}

	public void setInstanceLink(String instanceLink) {
		this.instanceLink = instanceLink;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public String getDatabaseTypeVersion() {
		return databaseTypeVersion;
	}

	public void setDatabaseTypeVersion(String databaseTypeVersion) {
		this.databaseTypeVersion = databaseTypeVersion;
	}

	public String getDatabaseDisplayString() {
		return databaseDisplayString;
	}

	public void setDatabaseDisplayString(String databaseDisplayString) {
		this.databaseDisplayString = databaseDisplayString;
	}

	/**
	 * Null when the sender left it out, so callers that unbox it must check first.
	 */
	public Integer getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(Integer waitTime) {
		this.waitTime = waitTime;
	}

	public String getFormattedWaitTime() {
		return formattedWaitTime;
	}

	public void setFormattedWaitTime(String formattedWaitTime) {
		this.formattedWaitTime = formattedWaitTime;
	}

	public String getFormattedEndTime() {
		return formattedEndTime;
	}

	public void setFormattedEndTime(String formattedEndTime) {
		this.formattedEndTime = formattedEndTime;
	}

	public boolean isUsingAnomalyDetection() {
		return usingAnomalyDetection;
	}

	public void setUsingAnomalyDetection(boolean usingAnomalyDetection) {
		this.usingAnomalyDetection = usingAnomalyDetection;
	}

	public Status getQueryAdvice() {
		return queryAdvice;
	}

	public void setQueryAdvice(Status queryAdvice) {
		this.queryAdvice = queryAdvice;
	}

	/**
	 * The tuning advice, falling back to the query advice when the sender reported no tuning
	 * advice, and to UNKNOWN when it reported neither.
	 */
	public Status getTuningAdvice() {
		// A reported value wins even when it differs from queryAdvice: tuningAdvice CRITICAL with
		// queryAdvice NORMAL returns CRITICAL.
		if (tuningAdvice != null) {
			return tuningAdvice;
		}
		// Example: tuningAdvice null and queryAdvice WARNING returns WARNING; both null returns
		// UNKNOWN, so this getter never returns null.
		return queryAdvice != null ? queryAdvice : Status.UNKNOWN;
	}

	/**
	 * Setting null brings back the fallback of getTuningAdvice instead of making it return null.
	 */
	public void setTuningAdvice(Status tuningAdvice) {
		this.tuningAdvice = tuningAdvice;
	}

	/**
	 * The tuning advice as reported, null when the sender did not report it.
	 */
	@XmlTransient
	@JsonIgnore
	public Status getRawTuningAdvice() {
		// Skips the fallback; it has no setter and is excluded from both JAXB and Jackson, so it
		// adds no property to the serialized form.
		return tuningAdvice;
	}

	public Status getCpu() {
		return cpu;
	}

	public void setCpu(Status cpu) {
		this.cpu = cpu;
	}

	public Status getMemory() {
		return memory;
	}

	public void setMemory(Status memory) {
		this.memory = memory;
	}

	public Status getDisk() {
		return disk;
	}

	public void setDisk(Status disk) {
		this.disk = disk;
	}

	public Status getSessions() {
		return sessions;
	}

	public void setSessions(Status sessions) {
		this.sessions = sessions;
	}

	public Status getNetwork() {
		return network;
	}

	public void setNetwork(Status network) {
		this.network = network;
	}

	public AlertStatus getAlerts() {
		return alerts;
	}

	public void setAlerts(AlertStatus alerts) {
		this.alerts = alerts;
	}

	public int getMonitorStatus() {
		return monitorStatus;
	}

	public void setMonitorStatus(int monitorStatus) {
		this.monitorStatus = monitorStatus;
	}

	public String getVirtualMachineName() {
		return virtualMachineName;
	}

	public void setVirtualMachineName(String virtualMachineName) {
		this.virtualMachineName = virtualMachineName;
	}

	public boolean isOraclePDBDatabase() {
		return oraclePDBDatabase;
	}

	public void setOraclePDBDatabase(boolean oraclePDBDatabase) {
		this.oraclePDBDatabase = oraclePDBDatabase;
	}

	public String getOracleDatabaseName() {
		return oracleDatabaseName;
	}

	public void setOracleDatabaseName(String oracleDatabaseName) {
		this.oracleDatabaseName = oracleDatabaseName;
	}

	public String getOracleCdbName() {
		return oracleCdbName;
	}

	public void setOracleCdbName(String oracleCdbName) {
		this.oracleCdbName = oracleCdbName;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public boolean isAmazonRdsDatabase() {
		return amazonRdsDatabase;
	}

	public void setAmazonRdsDatabase(boolean amazonRdsDatabase) {
		this.amazonRdsDatabase = amazonRdsDatabase;
	}

	public String getAmazonRdsHost() {
		return amazonRdsHost;
	}

	public void setAmazonRdsHost(String amazonRdsHost) {
		this.amazonRdsHost = amazonRdsHost;
	}

	public String getAmazonRdsInstance() {
		return amazonRdsInstance;
	}

	public void setAmazonRdsInstance(String amazonRdsInstance) {
		this.amazonRdsInstance = amazonRdsInstance;
	}

	public boolean isMicrosoftAzureDatabase() {
		return microsoftAzureDatabase;
	}

	public void setMicrosoftAzureDatabase(boolean microsoftAzureDatabase) {
		this.microsoftAzureDatabase = microsoftAzureDatabase;
	}

	public boolean isGoogleCloudDatabase() {
		return googleCloudDatabase;
	}

	public void setGoogleCloudDatabase(boolean googleCloudDatabase) {
		this.googleCloudDatabase = googleCloudDatabase;
	}

	public boolean isAgCluster() {
		return agCluster;
	}

	public void setAgCluster(boolean agCluster) {
		this.agCluster = agCluster;
	}

	public AgHealthStatus getAgHealthStatus() {
		return agHealthStatus;
	}

	public void setAgHealthStatus(AgHealthStatus agHealthStatus) {
		this.agHealthStatus = agHealthStatus;
	}

	public String getAgNameOnListener() {
		return agNameOnListener;
	}

	public void setAgNameOnListener(String agNameOnListener) {
		this.agNameOnListener = agNameOnListener;
	}

	public String getAgListenerName() {
		return agListenerName;
	}

	public void setAgListenerName(String agListenerName) {
		this.agListenerName = agListenerName;
	}

	public boolean isUsingPrimaryStatus() {
		return usingPrimaryStatus;
	}

	public void setUsingPrimaryStatus(boolean usingPrimaryStatus) {
		this.usingPrimaryStatus = usingPrimaryStatus;
	}

	@Override
	public String toString() {
		// Prints only name, type, wait time, alert level and monitor status; null fields appear as
		// the text null.
		return getClass().getSimpleName() + " [instanceName=" + instanceName + ", databaseType=" + databaseType + ", waitTime=" + waitTime
				+ ", alerts=" + alerts + ", monitorStatus=" + monitorStatus + "]";
	}
}
