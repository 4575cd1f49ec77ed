/*
 * Holds one target row of an alert blackout schedule: the alert, database and alert group ids plus
 * their display names, all nullable, with plain getters and setters.
 */
package com.zaltadex.iwc.alerts.blackout;

public class AlertBlackoutScheduleData {
	/**
	 * An alert or database id of -1 acts as a wildcard in AlertBlackoutMap lookups and in the
	 * all-alerts and all-databases tests of AlertBlackoutSchedule.
	 */
	private Long alertId;
	private Integer databaseId;
	private Long alertGroupId;
	private String databaseName;
	private String alertName;
	private String alertGroupName;

	public Long getAlertId() {
		return alertId;
	}

	public void setAlertId(Long alertId) {
		this.alertId = alertId;
	}

	public Integer getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(Integer databaseId) {
		this.databaseId = databaseId;
	}

	public Long getAlertGroupId() {
		return alertGroupId;
	}

	public void setAlertGroupId(Long alertGroupId) {
		this.alertGroupId = alertGroupId;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setAlertName(String alertName) {
		this.alertName = alertName;
	}

	public String getAlertName() {
		return alertName;
	}

	public void setAlertGroupName(String alertGroupName) {
		this.alertGroupName = alertGroupName;
	}

	public String getAlertGroupName() {
		return this.alertGroupName;
	}
}
