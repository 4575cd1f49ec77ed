/*
 * Holds an entity id and five timestamps in plain settable fields with no checks or defaults, so
 * any of them may be null. Nothing here relates the timestamps to one another; callers fill and
 * read them as they need.
 */
package com.zaltadex.idc.vsphere.metrics.data;

import java.sql.Timestamp;

/**
 * A bean used to capture the conversion times for a specific entity
 */
public class ConvEntityTime {
	private Long entityId;
	private Timestamp oldestDetailDate;
	private Timestamp latestDetailDate;
	private Timestamp latestTenMinuteDate;
	private Timestamp latestHourDate;
	private Timestamp latestDayDate;

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Timestamp getOldestDetailDate() {
		return oldestDetailDate;
	}

	public void setOldestDetailDate(Timestamp oldestDetailDate) {
		this.oldestDetailDate = oldestDetailDate;
	}

	public Timestamp getLatestDetailDate() {
		return latestDetailDate;
	}

	public void setLatestDetailDate(Timestamp latestDetailDate) {
		this.latestDetailDate = latestDetailDate;
	}

	public Timestamp getLatestTenMinuteDate() {
		return latestTenMinuteDate;
	}

	public void setLatestTenMinuteDate(Timestamp latestTenMinuteDate) {
		this.latestTenMinuteDate = latestTenMinuteDate;
	}

	public Timestamp getLatestHourDate() {
		return latestHourDate;
	}

	public void setLatestHourDate(Timestamp latestHourDate) {
		this.latestHourDate = latestHourDate;
	}

	public Timestamp getLatestDayDate() {
		return latestDayDate;
	}

	public void setLatestDayDate(Timestamp latestDayDate) {
		this.latestDayDate = latestDayDate;
	}

	@Override
	public String toString() {
		// Emits all six fields as comma-separated name=value pairs. A null field prints as the
		// text null, and a Timestamp prints in its own toString format.
		StringBuilder builder = new StringBuilder();
		builder.append("entityId=").append(entityId);
		builder.append(", oldestDetailDate=").append(oldestDetailDate);
		builder.append(", latestDetailDate=").append(latestDetailDate);
		builder.append(", latestTenMinuteDate=").append(latestTenMinuteDate);
		builder.append(", latestHourDate=").append(latestHourDate);
		builder.append(", latestDayDate=").append(latestDayDate);
		return builder.toString();
	}
}
