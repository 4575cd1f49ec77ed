/*
 * Holds one repository-wide monitoring snapshot as a serializable JAXB root element named
 * "RepositorySummary". It carries request status flags, overall database and running counts, wait
 * time, critical and warning counts per category, active and total counts per database platform, a
 * five-slot alert array and nested DatabaseSummaries. Almost all state is plain fields behind
 * getters and setters with no validation or cross-field rules. Two values are set up front: the
 * construction timestamp and a success flag that starts true. toString builds a one-line text dump
 * of most fields for logging.
 */
package com.zaltadex.iwc.webservice.model;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents repository data
 * 
 */
@XmlRootElement( name = "RepositorySummary" )
public class RepositorySummary implements Serializable {
	/**
	 * Fixed stream identifier for Java serialization; changing it makes previously serialized
	 * instances fail to deserialize, while adding fields with the same value stays compatible.
	 */
	private static final long serialVersionUID = -7605308417867798263L;

	/**
	 * Epoch milliseconds taken when the object is constructed, including construction through the
	 * no-arg constructor. On Java deserialization this initializer does not run, because Object is
	 * the first non-serializable superclass; the value comes from the stream instead.
	 */
	private long responseReceivedTime = System.currentTimeMillis();

	/**
	 * Null until setError is called; nothing here ties it to the success flag.
	 */
	private String error;

	/**
	 * Starts true, so a fresh summary reports success unless setSuccess(false) is called
	 * explicitly; setting an error message alone leaves it true.
	 */
	private boolean success = true;

	/**
	 * Primitive, so it reads false until set and can never be null.
	 */
	private boolean newReq;

	private String igniteVersion;

	/**
	 * Boxed so that null can mean "not supplied", distinct from zero; code that unboxes this or
	 * any other Integer field before it is set gets a NullPointerException.
	 */
	private Integer databases;

	private Integer running;

	private Integer waitTime;

	/**
	 * This field and the next, and each later CriticalCount/WarningCount pair, are independent
	 * boxed counts; no code here sums them or requires critical to be at most warning.
	 */
	private Integer waitTimeCriticalCount;

	private Integer waitTimeWarningCount;

	/**
	 * Primitive flag defaulting to false; toString reads it through isUsingAnomalyDetection rather
	 * than the field directly.
	 */
	private boolean usingAnomalyDetection;

	private Integer queryCriticalCount;

	private Integer queryWarningCount;

	private Integer tuningCriticalCount;

	private Integer tuningWarningCount;

	private Integer sessCriticalCount;

	private Integer sessWarningCount;

	private Integer cpuCriticalCount;

	private Integer cpuWarningCount;

	private Integer memCriticalCount;

	private Integer memWarningCount;

	private Integer diskCriticalCount;

	private Integer diskWarningCount;

	private Integer avGroupsCriticalCount;

	private Integer avGroupsWarningCount;

	private Integer netCriticalCount;

	private Integer netWarningCount;

	/**
	 * Starts as five zeros, but setAlerts replaces the reference, so later callers cannot rely on
	 * the length being five or on the array being non-null.
	 */
	private int[] alerts = new int[5];

	/**
	 * From here each platform has an Active and a Total count set separately; nothing enforces
	 * active not exceeding total, and both stay null until set.
	 */
	private Integer oracleActive;

	private Integer oracleTotal;

	private Integer sqlServerActive;

	private Integer sqlServerTotal;

	private Integer azureSqlDbActive;

	private Integer azureSqlDbTotal;

	private Integer azureSqlMIActive;

	private Integer azureSqlMITotal;

	private Integer sybaseActive;

	private Integer sybaseTotal;

	private Integer db2Active;

	private Integer db2Total;

	private Integer mySqlActive;

	private Integer mySqlTotal;

	private Integer postgreSqlActive;

	private Integer postgreSqlTotal;

	/**
	 * Null until setDatabaseSummaries is called; the nested object is stored by reference.
	 */
	private DatabaseSummaries databaseSummaries;

	/**
	 * Leaves every field at its declared default: zeros in alerts, success true, timestamp now and
	 * nulls elsewhere. JAXB needs a no-arg constructor like this one to unmarshal an instance.
	 */
	public RepositorySummary() {
	}

	/**
	 * @return Ignite version
	 */
	public String getIgniteVersion() {
		return igniteVersion;
	}

	/**
	 * Set Ignite version
	 * 
	 * @param igniteVersion
	 */
	public void setIgniteVersion(String igniteVersion) {
		this.igniteVersion = igniteVersion;
	}

	/**
	 * @return database count
	 */
	public Integer getDatabases() {
		// Returns null when the count was never set, so callers should check before unboxing.
		return databases;
	}

	/**
	 * Set database count
	 * 
	 * @param databases
	 */
	public void setDatabases(Integer databases) {
		this.databases = databases;
	}

	/**
	 * @return running count
	 */
	public Integer getRunning() {
		return running;
	}

	/**
	 * Set running
	 * 
	 * @param running
	 */
	public void setRunning(Integer running) {
		this.running = running;
	}

	/**
	 * @return total wait time
	 */
	public Integer getWaitTime() {
		return waitTime;
	}

	/**
	 * Set wait time
	 * 
	 * @param waitTime
	 */
	public void setWaitTime(Integer waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * @return wait time critical count
	 */
	public Integer getWaitTimeCriticalCount() {
		return waitTimeCriticalCount;
	}

	/**
	 * @param waitTimeCriticalCount
	 */
	public void setWaitTimeCriticalCount(Integer waitTimeCriticalCount) {
		this.waitTimeCriticalCount = waitTimeCriticalCount;
	}

	/**
	 * @return wait time warning count
	 */
	public Integer getWaitTimeWarningCount() {
		return waitTimeWarningCount;
	}

	/**
	 * @param waitTimeWarningCount
	 */
	public void setWaitTimeWarningCount(Integer waitTimeWarningCount) {
		this.waitTimeWarningCount = waitTimeWarningCount;
	}

	/**
	 * Set anomaly detection state.
	 * 
	 * @param usingAnomalyDetection if using anomaly detection
	 */
	public void setUsingAnomalyDetection(boolean usingAnomalyDetection) {
		this.usingAnomalyDetection = usingAnomalyDetection;
	}

	/**
	 * @return anomaly detection state
	 */
	public boolean isUsingAnomalyDetection() {
		// Returns false for a new instance, since the field is a primitive with no initializer.
		return usingAnomalyDetection;
	}

	/**
	 * @return query critical count
	 */
	public Integer getQueryCriticalCount() {
		// Like every Integer getter here, returns the stored box unchanged, with null meaning the
		// count was not supplied.
		return queryCriticalCount;
	}

	/**
	 * @param queryCriticalCount
	 */
	public void setQueryCriticalCount(Integer queryCriticalCount) {
		this.queryCriticalCount = queryCriticalCount;
	}

	/**
	 * @return tuning warning count
	 */
	public Integer getTuningWarningCount() {
		return tuningWarningCount;
	}

	/**
	 * @param tuningWarningCount
	 */
	public void setTuningWarningCount(Integer tuningWarningCount) {
		this.tuningWarningCount = tuningWarningCount;
	}

	/**
	 * @return tuning critical count
	 */
	public Integer getTuningCriticalCount() {
		return tuningCriticalCount;
	}

	/**
	 * @param tuningCriticalCount
	 */
	public void setTuningCriticalCount(Integer tuningCriticalCount) {
		this.tuningCriticalCount = tuningCriticalCount;
	}

	/**
	 * @return query warning count
	 */
	public Integer getQueryWarningCount() {
		return queryWarningCount;
	}

	/**
	 * @param queryWarningCount
	 */
	public void setQueryWarningCount(Integer queryWarningCount) {
		this.queryWarningCount = queryWarningCount;
	}

	/**
	 * @return cpu critical count
	 */
	public Integer getCpuCriticalCount() {
		return cpuCriticalCount;
	}

	/**
	 * @param cpuCriticalCount
	 */
	public void setCpuCriticalCount(Integer cpuCriticalCount) {
		this.cpuCriticalCount = cpuCriticalCount;
	}

	/**
	 * @return cpu warning count
	 */
	public Integer getCpuWarningCount() {
		return cpuWarningCount;
	}

	/**
	 * @param cpuWarningCount
	 */
	public void setCpuWarningCount(Integer cpuWarningCount) {
		this.cpuWarningCount = cpuWarningCount;
	}

	/**
	 * @return memory critical count
	 */
	public Integer getMemCriticalCount() {
		return memCriticalCount;
	}

	/**
	 * @param memCriticalCount
	 */
	public void setMemCriticalCount(Integer memCriticalCount) {
		this.memCriticalCount = memCriticalCount;
	}

	/**
	 * @return memory warning count
	 */
	public Integer getMemWarningCount() {
		return memWarningCount;
	}

	/**
	 * @param memWarningCount
	 */
	public void setMemWarningCount(Integer memWarningCount) {
		this.memWarningCount = memWarningCount;
	}

	/**
	 * @return disk critical count
	 */
	public Integer getDiskCriticalCount() {
		return diskCriticalCount;
	}

	/**
	 * @param diskCriticalCount
	 */
	public void setDiskCriticalCount(Integer diskCriticalCount) {
		this.diskCriticalCount = diskCriticalCount;
	}

	/**
	 * @return disk warning count
	 */
	public Integer getDiskWarningCount() {
		return diskWarningCount;
	}

	/**
	 * @param diskWarningCount
	 */
	public void setDiskWarningCount(Integer diskWarningCount) {
		this.diskWarningCount = diskWarningCount;
	}

	/**
	 * @return session critical count
	 */
	public Integer getSessCriticalCount() {
		return sessCriticalCount;
	}

	/**
	 * @param sessCriticalCount
	 */
	public void setSessCriticalCount(Integer sessCriticalCount) {
		this.sessCriticalCount = sessCriticalCount;
	}

	/**
	 * @return session warning count
	 */
	public Integer getSessWarningCount() {
		return sessWarningCount;
	}

	/**
	 * @param sessWarningCount
	 */
	public void setSessWarningCount(Integer sessWarningCount) {
		this.sessWarningCount = sessWarningCount;
	}

	/**
	 * @return avail groups critical count
	 */
	public Integer getAvGroupsCriticalCount() {
		return avGroupsCriticalCount;
	}

	/**
	 * @param avGroupsCriticalCount
	 */
	public void setAvGroupsCriticalCount(Integer avGroupsCriticalCount) {
		this.avGroupsCriticalCount = avGroupsCriticalCount;
	}


	/**
	 * @return avail groups warning count
	 */
	public Integer getAvGroupsWarningCount() {
		return avGroupsWarningCount;
	}

	/**
	 * @param avGroupsWarningCount
	 */
	public void setAvGroupsWarningCount(Integer avGroupsWarningCount) {
		this.avGroupsWarningCount = avGroupsWarningCount;
	}

	/**
	 * @return network critical count
	 */
	public Integer getNetCriticalCount() {
		return netCriticalCount;
	}

	/**
	 * @param netCriticalCount
	 */
	public void setNetCriticalCount(Integer netCriticalCount) {
		this.netCriticalCount = netCriticalCount;
	}

	/**
	 * @return network warning count
	 */
	public Integer getNetWarningCount() {
		return netWarningCount;
	}

	/**
	 * @param netWarningCount
	 */
	public void setNetWarningCount(Integer netWarningCount) {
		this.netWarningCount = netWarningCount;
	}

	/**
	 * @return oracle count
	 */
	public Integer getOracleActive() {
		// Active and total are read independently, so a caller computing a ratio must handle a
		// null or zero total itself.
		return oracleActive;
	}

	/**
	 * @param oracleActive
	 */
	public void setOracleActive(Integer oracleActive) {
		this.oracleActive = oracleActive;
	}

	/**
	 * @return oracle total
	 */
	public Integer getOracleTotal() {
		return oracleTotal;
	}

	/**
	 * @param oracleTotal
	 */
	public void setOracleTotal(Integer oracleTotal) {
		this.oracleTotal = oracleTotal;
	}

	/**
	 * @return sql server count
	 */
	public Integer getSqlServerActive() {
		return sqlServerActive;
	}

	/**
	 * @param sqlServerActive
	 */
	public void setSqlServerActive(Integer sqlServerActive) {
		this.sqlServerActive = sqlServerActive;
	}

	/**
	 * @return sql server total
	 */
	public Integer getSqlServerTotal() {
		return sqlServerTotal;
	}

	/**
	 * @param sqlServerTotal
	 */
	public void setSqlServerTotal(Integer sqlServerTotal) {
		this.sqlServerTotal = sqlServerTotal;
	}

	
	/**
	 * @return azure sql DB active
	 */
	public Integer getAzureSqlDbActive() {
		return azureSqlDbActive;
	}

	/**
	 * @param azureSqlDbActive
	 */
	public void setAzureSqlDbActive(Integer azureSqlDbActive) {
		this.azureSqlDbActive = azureSqlDbActive;
	}

	/**
	 * @return azure sql DB total
	 */
	public Integer getAzureSqlDbTotal() {
		return azureSqlDbTotal;
	}

	/**
	 * @param azureSqlDbTotal
	 */
	public void setAzureSqlDbTotal(Integer azureSqlDbTotal) {
		this.azureSqlDbTotal = azureSqlDbTotal;
	}

	
	/**
	 * @return azure sql managed instance count
	 */
	public Integer getAzureSqlMIActive() {
		return azureSqlMIActive;
	}

	/**
	 * @param azureSqlMIActive
	 */
	public void setAzureSqlMIActive(Integer azureSqlMIActive) {
		this.azureSqlMIActive = azureSqlMIActive;
	}

	/**
	 * @return azure sql managed instance total
	 */
	public Integer getAzureSqlMITotal() {
		return azureSqlMITotal;
	}

	/**
	 * @param azureSqlMITotal
	 */
	public void setAzureSqlMITotal(Integer azureSqlMITotal) {
		this.azureSqlMITotal = azureSqlMITotal;
	}

	
	/**
	 * @return sybase count
	 */
	public Integer getSybaseActive() {
		return sybaseActive;
	}

	/**
	 * @param sybaseActive
	 */
	public void setSybaseActive(Integer sybaseActive) {
		this.sybaseActive = sybaseActive;
	}

	/**
	 * @return sybase total
	 */
	public Integer getSybaseTotal() {
		return sybaseTotal;
	}

	/**
	 * @param sybaseTotal
	 */
	public void setSybaseTotal(Integer sybaseTotal) {
		this.sybaseTotal = sybaseTotal;
	}

	/**
	 * @return db2 count
	 */
	public Integer getDb2Active() {
		return db2Active;
	}

	/**
	 * @param db2Active
	 */
	public void setDb2Active(Integer db2Active) {
		this.db2Active = db2Active;
	}

	/**
	 * @return db2 total
	 */
	public Integer getDb2Total() {
		return db2Total;
	}

	/**
	 * @param db2Total
	 */
	public void setDb2Total(Integer db2Total) {
		this.db2Total = db2Total;
	}

	
	/**
	 * @return mysql count
	 */
	public Integer getMySqlActive() {
		return mySqlActive;
	}

	/**
	 * @param mySqlActive
	 */
	public void setMySqlActive(Integer mySqlActive) {
		this.mySqlActive = mySqlActive;
	}

	/**
	 * @return mysql total
	 */
	public Integer getMySqlTotal() {
		return mySqlTotal;
	}

	/**
	 * @param mySqlTotal
	 */
	public void setMySqlTotal(Integer mySqlTotal) {
		this.mySqlTotal = mySqlTotal;
	}

	/**
	 * @return postgre sql count
	 */
	public Integer getPostgreSqlActive() {
		return postgreSqlActive;
	}

	/**
	 * @param postgreSqlActive
	 */
	public void setPostgreSqlActive(Integer postgreSqlActive) {
		this.postgreSqlActive = postgreSqlActive;
	}

	/**
	 * @return postgre sql total
	 */
	public Integer getPostgreSqlTotal() {
		return postgreSqlTotal;
	}

	/**
	 * @param postgreSqlTotal
	 */
	public void setPostgreSqlTotal(Integer postgreSqlTotal) {
		this.postgreSqlTotal = postgreSqlTotal;
	}

	/**
	 * @return alert array
	 */
	public int[] getAlerts() {
		// Hands back the internal array itself, so writing to an element of the result changes
		// this summary's alerts.
		return alerts;
	}

	/**
	 * @param alerts
	 */
	public void setAlerts(int[] alerts) {
		// Stores the caller's array by reference with no length or null check; a null value later
		// prints as "null", because Arrays.toString returns that text for a null array.
		this.alerts = alerts;
	}

	/**
	 * @return database summaries
	 */
	public DatabaseSummaries getDatabaseSummaries() {
		// Returns the stored reference, null for a new instance.
		return databaseSummaries;
	}

	/**
	 * @param databaseSummaries
	 */
	public void setDatabaseSummaries(DatabaseSummaries databaseSummaries) {
		this.databaseSummaries = databaseSummaries;
	}

	@Override
	public String toString() {
		// 640 is only the starting capacity; the builder grows on its own when the text is longer,
		// so the number affects allocation, not output.
		StringBuilder builder = new StringBuilder(640);
		// Text starts with the runtime simple class name, so a subclass prints its own name. Null
		// Integer and String fields print as "null". A new instance yields "RepositorySummary
		// [newReq=false, error=null, success=true, responseReceivedTime=<millis>,
		// igniteVersion=null, ... alerts=[0, 0, 0, 0, 0]]". The Azure managed instance fields
		// print under the labels azureMIActive and azureMITotal. The wait time critical and
		// warning counts, the PostgreSQL counts and databaseSummaries do not appear in this text.
		builder.append(getClass().getSimpleName())
		.append(" [")
		.append("newReq=")
		.append(newReq)
		.append(", ")
		.append("error=")
		.append(error)
		.append(", ")
		.append("success=")
		.append(success)
		.append(", ")
		.append("responseReceivedTime=")
		.append(responseReceivedTime)
		.append(", ")
		.append("igniteVersion=")
		.append(igniteVersion)
		.append(", ")
		.append("databases=")
		.append(databases)
		.append(", ")
		.append("running=")
		.append(running)
		.append(", ")
		.append("waitTime=")
		.append(waitTime)
		.append(", ")
		.append("isUsingAnomalyDetection=")
		.append(isUsingAnomalyDetection())
		.append(", ")
		.append("queryCriticalCount=")
		.append(queryCriticalCount)
		.append(", ")
		.append("queryWarningCount=")
		.append(queryWarningCount)
		.append(", ")
		.append("tuningCriticalCount=")
		.append(tuningCriticalCount)
		.append(", ")
		.append("tuningWarningCount=")
		.append( tuningWarningCount)
		.append( ", ")
		.append( "cpuCriticalCount=")
		.append( cpuCriticalCount)
		.append( ", ")
		.append("cpuWarningCount=")
		.append( cpuWarningCount)
		.append( ", ")
		.append("memCriticalCount=")
		.append( memCriticalCount)
		.append(", " )
		.append( "memWarningCount=")
		.append( memWarningCount)
		.append( ", ")
		.append( "diskCriticalCount=")
		.append( diskCriticalCount)
		.append( ", ")
		.append( "diskWarningCount=")
		.append( diskWarningCount)
		.append( ", ")
		.append( "sessCriticalCount=")
		.append( sessCriticalCount)
		.append( ", ")
		.append( "sessWarningCount=")
		.append( sessWarningCount)
		.append( ", ")
		.append( "avGroupsCriticalCount=")
		.append( avGroupsCriticalCount) 
		.append( ", ")
		.append( "avGroupsWarningCount=")
		.append( avGroupsWarningCount) 
		.append(", ") 
		.append("netCriticalCount=")
		.append( netCriticalCount)
		.append( ", " )
		.append( "netWarningCount=")
		.append( netWarningCount)
		.append( ", ")
		.append( "oracleActive=")
		.append( oracleActive)
		.append( ", ")
		.append( "oracleTotal=")
		.append( oracleTotal)
		.append( ", ")
		.append( "sqlServerActive=")
		.append( sqlServerActive)
		.append( ", ")
		.append( "sqlServerTotal=")
		.append( sqlServerTotal)
		.append( ", ")
		.append( "azureSqlDbActive=")
		.append( azureSqlDbActive)
		.append( ", ")
		.append( "azureSqlDbTotal=")
		.append( azureSqlDbTotal)
		.append( ", ")
		.append( "azureMIActive=")
		.append( azureSqlMIActive)
		.append( ", ")
		.append( "azureMITotal=")
		.append( azureSqlMITotal)
		.append( ", ")
		.append( "sybaseActive=")
		.append( sybaseActive)
		.append( ", ")
		.append( "sybaseTotal=")
		.append( sybaseTotal)
		.append( ", ")
		.append( "db2Active=")
		.append( db2Active)
		.append( ", ")
		.append( "db2Total=")
		.append( db2Total)
		.append( ", ")
		.append( "mySqlActive=")
		.append( mySqlActive)
		.append( ", ")
		.append( "mySqlTotal=")
		.append( mySqlTotal)
		.append( ", ")
		.append( "alerts=")
		.append( Arrays.toString(alerts))
		.append( ']');
		
		// Builds a new string on each call; the builder is local, so repeated calls share no
		// state.
		return builder.toString();
	}

	/**
	 * @return boolean success
	 */
	public boolean isSuccess() {
		// True for a new instance because of the field initializer, even if an error message has
		// been set.
		return success;
	}

	/**
	 * @param success
	 */
	public void setSuccess(boolean success) {
		// Changes only the flag; the error message is left as it was, so a caller marking failure
		// sets both separately.
		this.success = success;
	}

	/**
	 * @return if new request
	 */
	public boolean isNewReq() {
		// False unless setNewReq(true) has been called.
		return newReq;
	}

	/**
	 * @param newReq
	 */
	public void setNewReq(boolean newReq) {
		// Plain assignment with no effect on any other field, including the timestamp.
		this.newReq = newReq;
	}

	/**
	 * @return error message 
	 */
	public String getError() {
		// Null unless setError has been called; an empty string is stored and returned as given.
		return error;
	}

	/**
	 * @param error
	 */
	public void setError(String error) {
		// Stores the message as given and leaves success untouched, so an instance can hold an
		// error and still report success.
		this.error = error;
	}

	/**
	 * Epoch milliseconds from System.currentTimeMillis at construction, unless a later
	 * setResponseReceivedTime call replaced them.
	 */
	public long getResponseReceivedTime() {
		return responseReceivedTime;
	}

	/**
	 * Overwrites the construction timestamp with any long, for example one restored from a stored
	 * record; no ordering or range check is applied.
	 */
	public void setResponseReceivedTime(long responseReceivedTime) {
		this.responseReceivedTime = responseReceivedTime;
	}

}
