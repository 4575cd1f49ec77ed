/*
 * Unchecked exception holding the guid read from the repository database and the guid in
 * repo.properties; its getters return them and its message names both.
 */
package com.zaltadex.idc.repo;

public class GuidCheckException extends RuntimeException {

	private static final long serialVersionUID = -7302215300857116038L;
	private String dbGuid;
	private String fileGuid;

	public GuidCheckException(String dbGuid, String fileGuid) {
		super("Guid in the repository is " +dbGuid+ ", guid in repo.properties is "+fileGuid);
		this.dbGuid = dbGuid;
		this.fileGuid = fileGuid;
	}

	public String getRepoDbGuid() {
		return dbGuid;
	}

	public String getRepoFileGuid() {
		return fileGuid;
	}
}
