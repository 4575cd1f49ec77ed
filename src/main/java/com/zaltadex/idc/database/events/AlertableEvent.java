/*
 * Carries one alertable event: a database id, a timestamp, an AlertableEventType and a list of
 * name-value details. It offers getters only, and both getDetailAsJSONString and toString render
 * the details as JSON through JSONUtils.
 */
package com.zaltadex.idc.database.events;

import com.zaltadex.idc.database.domain.AlertableEventType;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.zaltadex.ignite.common.utils.NameValuePair;

import java.util.List;

public class AlertableEvent {
	private int dbId;
	private long time;
	private AlertableEventType type;
	private List<NameValuePair> detail;

	public AlertableEvent(int dbId, long time, AlertableEventType type, List<NameValuePair> detail) {
		this.dbId = dbId;
		this.time = time;
		this.type = type;
		this.detail = detail;
	}

	public int getDbId() {
		return dbId;
	}

	public long getTime() {
		return time;
	}

	public AlertableEventType getType() {
		return type;
	}

	public List<NameValuePair> getDetail() {
		return detail;
	}

	public String getDetailAsJSONString() {
		return JSONUtils.buildJSONStringFromNVP(detail);
	}

	@Override
	public String toString() {
		// toString needs a non-null type, because it reads type.getId().
		return "AlertableEvent [dbId=" + dbId + ", time=" + time + ", type=" + type.getId() + ", detail="
				+ getDetailAsJSONString() + "]";
	}
}
