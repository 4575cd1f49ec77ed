/*
 * Serializable holder for identity facts read from an Oracle database: the database ID, name,
 * creation time and multitenant flag, plus the container's ID, GUID and name. The Oracle
 * information DAO fills it and the information service turns it into stored parameters. Every
 * field starts as null, or false for the flag, and keeps that value when the reader never sets it.
 */
package com.zaltadex.idc.database.service.information;

import java.io.Serializable;

/**
 * The oracle database information
 */

public class DatabaseInformation implements Serializable {

	private static final long serialVersionUID = -4092906182337532330L;

	private Long dbId = null;
	private Long cdbDbId = null;
	private String dbName = null;
	private String cdbName = null;
	/**
	 * Creation times are epoch milliseconds, as produced by Timestamp.getTime in the DAO, which
	 * stores 0 when the CREATED column is null.
	 */
	private Long dbCreateDate = null;
	private Long cdbCreateDate = null;
	private boolean multitenant = false;
	private String dbGuid = null;
	/**
	 * The current container's ID: the service counts 1 as CDB and 3 or more as PDB.
	 */
	private Long containerID = null;

	public Long getDbId() {
		return dbId;
	}

	public void setDbId(Long dbId) {
		this.dbId = dbId;
	}

	public Long getCdbDbId() {
		return cdbDbId;
	}

	public void setCdbDbId(Long cdbDbId) {
		this.cdbDbId = cdbDbId;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getCdbName() {
		return cdbName;
	}

	public void setCdbName(String cdbName) {
		this.cdbName = cdbName;
	}

	public Long getDbCreateDate() {
		return dbCreateDate;
	}

	public void setDbCreateDate(Long dbCreateDate) {
		this.dbCreateDate = dbCreateDate;
	}

	public Long getCdbCreateDate() {
		return cdbCreateDate;
	}

	public void setCdbCreateDate(Long cdbCreateDate) {
		this.cdbCreateDate = cdbCreateDate;
	}

	public boolean isMultitenant() {
		return multitenant;
	}

	public void setMultitenant(boolean multitenant) {
		this.multitenant = multitenant;
	}

	public String getDbGuid() {
		return dbGuid;
	}

	public void setDbGuid(String dbGuid) {
		this.dbGuid = dbGuid;
	}

	public Long getContainerID() {
		return containerID;
	}

	public void setContainerID(Long containerID) {
		this.containerID = containerID;
	}

}
