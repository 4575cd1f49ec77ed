package com.zaltadex.idc.database.service.deadlock.xml;

/**
 * Refers by id to a process of the process list that was chosen as deadlock victim.
 */
public class VictimProcess {
	/**
	 * Null until set; nothing checks that the id names a listed process.
	 */
	private String id;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return String.format("%s [id=%s]", getClass().getSimpleName(), id);
	}
}
