/*
 * Presents one deadlock process as its server process id plus a victim or survivor label, reading
 * both from the wrapped ProcessWrapper on every call.
 */
package com.zaltadex.iwc.deadlock;

public class Spid {

	private ProcessWrapper processWrapper;

	public Spid(ProcessWrapper processWrapper) {
		this.processWrapper = processWrapper;
	}

	/**
	 * Null when the wrapper holds no process.
	 */
	public Long getId() {
		Long id = null;
		com.zaltadex.idc.database.service.deadlock.xml.Process process = processWrapper.getProcess();

		if (process != null) {
			id = process.getSpid();
		}

		return id;
	}

	public boolean isVictim() {
		return processWrapper.isVictim();
	}

	public String getType() {
		return isVictim() ? "victim" : "survivor";
	}

	@Override
	public String toString() {
		// Gives e.g. "57 - victim", or "null - survivor" when there is no process.
		return getId() + " - " + getType();
	}

}
