package com.zaltadex.idc.database.service.deadlock.xml;

/**
 * A process waiting for a lock on a resource, with the mode it requests.
 */
public class Waiter {
	/**
	 * All three fields stay null until set and accept any text unchecked; toString prints unset
	 * ones as null.
	 */
	private String id;
	private String mode;
	private String requestType;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getRequestType() {
		return requestType;
	}
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	@Override
	public String toString() {
		return String.format("%s [id=%s, mode=%s, requestType=%s]", getClass().getSimpleName(), id, mode, requestType);
	}
}
