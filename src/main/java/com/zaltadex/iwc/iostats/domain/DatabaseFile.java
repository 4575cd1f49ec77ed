/*
 * Immutable description of one database file: its id and name, the drive it lives on by id and
 * name, and the owning database's id, all fixed by the constructor and only read back afterwards.
 */
package com.zaltadex.iwc.iostats.domain;

/**
 * Represents a database file
 */
public class DatabaseFile {
	private Long id;
	private String name;
	private Long driveId;
	private String driveName;
	private Integer databaseId;
	
	public DatabaseFile(Long id, String name, Long driveId, String driveName, Integer databaseId){
		this.id = id;
		this.name = name;
		this.driveId = driveId;
		this.driveName = driveName;
		this.databaseId = databaseId;
	}
	
	public Long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public Long getDriveId() {
		return driveId;
	}

	public String getDriveName() {
		return driveName;
	}

	public Integer getDatabaseId() {
		return databaseId;
	}
}
