/*
 * Spring application event that reports a database monitor state, optionally with the
 * DatabaseCommand tied to it. Listeners receive it through Spring's event publishing. They test
 * the state with the is-predicates, each of which compares by identity against one
 * DatabaseMonitorState constant.
 */
package com.zaltadex.idc.database.events;

import com.zaltadex.idc.database.DatabaseMonitorState;
import com.zaltadex.idc.database.domain.DatabaseCommand;

import org.springframework.context.ApplicationEvent;

public class DatabaseMonitorStateEvent extends ApplicationEvent {
	private static final long serialVersionUID = 8347206091720498052L;
	public static final String EVENT_NAME = "database_monitor_event";
	private DatabaseMonitorState monitorState;
	private DatabaseCommand command;

	/**
	 * The command stays null with this constructor, so getDatabaseCommand returns null.
	 */
	public DatabaseMonitorStateEvent(Object source, DatabaseMonitorState monitorState) {
		super(source);
		this.monitorState = monitorState;
	}

	public DatabaseMonitorStateEvent(Object source, DatabaseMonitorState monitorState,
			DatabaseCommand command) {
		super(source);
		this.monitorState = monitorState;
		this.command = command;
	}

	public String getEventName() {
		return EVENT_NAME;
	}

	public DatabaseMonitorState getMonitorState() {
		return monitorState;
	}

	public DatabaseCommand getDatabaseCommand() {
		return command;
	}
	
	/**
	 * Every predicate returns false when monitorState is null, since null equals none of the
	 * constants.
	 */
	public boolean isStarting() {
		return monitorState == DatabaseMonitorState.STARTING;
	}
	
	public boolean isStarted() {
		return monitorState == DatabaseMonitorState.STARTED;
	}
	
	public boolean isStopping() {
		return monitorState == DatabaseMonitorState.STOPPING;
	}
	
	public boolean isStopped() {
		return monitorState == DatabaseMonitorState.STOPPED;
	}
	
	public boolean isDestroyed() {
		return monitorState == DatabaseMonitorState.DESTROYED;
	}
	
	public boolean isErrored() {
		return monitorState == DatabaseMonitorState.ERRORED;
	}

	@Override
	public String toString() {
		return "DatabaseMonitorStateEvent [monitorState=" + monitorState + ", DatabaseCommand=" + command + "]";
	}
}
