/*
 * Immutable carrier for a meter group's id, name and state, built either through the public
 * constructor or through the builder, whose fields are copied once at build time. Only the name
 * and state are annotated as template variables; the id is not.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerVariable;

/**
 * Used to pass some information about meter group of monitored database object to Freemarker context regarding email notifications.
 */
public class MeterGroupFMC {

	/**
	 * Group number; defaults to 0 when built without setId.
	 */
	private final int id;

	@FreemarkerVariable(displayName = "Wait Time Status Group", description = "Current wait time status group name")
	private final String groupName;

	@FreemarkerVariable(displayName = "Wait Time Status State", description = "Current wait time status state")
	private final String state;

	public MeterGroupFMC(int id, String groupName, String state) {
		this.id = id;
		this.groupName = groupName;
		this.state = state;
	}

	private MeterGroupFMC(Builder builder) {
		this.id = builder.id;
		this.groupName = builder.groupName;
		this.state = builder.state;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getState() {
		return state;
	}

	public int getId() {
		return id;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private int id;
		private String groupName;
		private String state;

		private Builder() {
		}

		public Builder setId(int id) {
			this.id = id;
			return this;
		}

		public Builder setGroupName(String groupName) {
			this.groupName = groupName;
			return this;
		}

		public Builder setState(String state) {
			this.state = state;
			return this;
		}

		/**
		 * Each call creates a new instance, so the builder can be reused or changed afterwards
		 * without affecting models already built.
		 */
		public MeterGroupFMC build() {
			return new MeterGroupFMC(this);
		}
	}

	@Override
	public String toString() {
		return "MeterGroupFMC{" +
				"id=" + id +
				", groupName='" + groupName + '\'' +
				", state='" + state + '\'' +
				'}';
	}
}
