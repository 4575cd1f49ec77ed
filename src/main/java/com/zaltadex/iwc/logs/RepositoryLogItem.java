/*
 * Holds one log row for display: an id fixed at construction, a raw and a preformatted time, the
 * message, module, priority and database or application server name. The module and name getters
 * return "" instead of null. getFormattedMessage passes the message to
 * StringUtils.insertSpacesEveryXChars with a width of 65.
 */
package com.zaltadex.iwc.logs;

import com.zaltadex.ignite.common.utils.StringUtils;

public class RepositoryLogItem {

	private static final String EMPTY_STRING = "";

	private String id;
	private long time;
	private String formattedTime;
	private String message;
	private String module;
	private String priority;
	private String dbString;

	/**
	 * Leaves the id null.
	 */
	public RepositoryLogItem() {
		this(null);
	}

	public RepositoryLogItem(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public long getLogTime() {
		return time;
	}

	public void setLogTime(long time) {
		this.time = time;
	}

	public String getFormattedLogTime() {
		return formattedTime;
	}

	public void setFormattedLogTime(String formattedTime) {
		this.formattedTime = formattedTime;
	}

	/**
	 * Computed from the stored message on every call. getMessage still returns the unchanged text.
	 */
	public String getFormattedMessage() {
		return StringUtils.insertSpacesEveryXChars(message, 65);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getModule() {
		return (module != null) ? module : EMPTY_STRING;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getDatabaseOrApplicationServerName() {
		return (dbString != null) ? dbString : EMPTY_STRING;
	}

	public void setDatabaseOrApplicationServerName(String dbString) {
		this.dbString = dbString;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

}
