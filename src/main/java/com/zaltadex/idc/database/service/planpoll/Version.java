package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;

/**
 * One version entry of a plan note definition: the lowest database version it applies to, the
 * condition the note value must meet ("yes", "true", "gtZero" or any other word for no condition)
 * and the message, in which "[value]" stands for the note value. Read from the plan notes JSON as
 * {"version": "12.1", "condition": "yes", "msg": "..."}.
 */
public class Version extends com.zaltadex.ignite.common.domain.Version {

	private static final long serialVersionUID = 6113562870733581651L;

	private String condition;
	private String msg;

	public Version() {
		super();
	}

	/**
	 * Each call reparses, so the parsed version parts always follow the latest text set.
	 */
	public void setVersion(String version) {
		this.rawVersionString = version;
		parseVersions();
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * True when the database version is this entry's version or later; "12.1" matches 12.1.0.2
	 * and 19.3, not 11.2.
	 */
	public boolean isMatch(DatabaseVersion currentVersion) {
		// A null database version, or an entry never given a version, matches nothing.
		return currentVersion != null && rawVersionString != null && currentVersion.equalsOrGreater(this);
	}
}
