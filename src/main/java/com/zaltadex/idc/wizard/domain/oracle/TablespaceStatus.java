/*
 * Lists the outcomes of checking a tablespace, each pairing a numeric code with the description
 * that toString returns. VALID is code 0, and the failure cases use codes 1 to 7.
 */
package com.zaltadex.idc.wizard.domain.oracle;

public enum TablespaceStatus {

	VALID(0, "Valid"), //
	NO_DATAFILES_ONLINE(1, "No online data files"), //
	NO_DATAFILES(2, "No data files"), //
	DOES_NOT_EXIST(3, "Does not exist"), //
	INSUFFICIENT_SPACE_FOR_OBJECTS(4, "Insufficient space for required objects"), //
	BELOW_RECOMMENDED_SPACE_FOR_DATA(5, "Insufficient space for data"), //
	UNKNOWN_FREE_SPACE(6, "Unable to determine space for data"), //
	DATAFILE_ACCESS_ERROR(7, "Could not access data files");

	private final int id;
	private final String desc;

	private TablespaceStatus(int id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	public int toInt() {
		return id;
	}

	@Override
	public String toString() {
		return desc;
	}
}
