/*
 * Holds one lock owner or waiter: its process id, an optional Spid, and the distinct lock modes it
 * holds or requests, kept in the order they were first added.
 */
package com.zaltadex.iwc.deadlock;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OwnerWaiter {
	private String processId;
	private Spid spid;
	private List<LockMode> modes = new ArrayList<LockMode>();

	public OwnerWaiter(String processId) {
		this.processId = processId;
	}
	
	public String getProcessId() {
		return processId;
	}
	
	public Spid getSpid() {
		return spid;
	}
	
	/**
	 * Modes without text are ignored, and duplicates are found by exact, case-sensitive comparison
	 * with the stored values.
	 */
	public void addMode(String mode) {
		if ( ! StringUtils.hasText(mode) ) {
			return;
		}
		boolean modeFound = false;
		for ( LockMode m : modes ) {
			if ( m.getValue().equals(mode) ) {
				modeFound = true;
				break;
			}
		}
		if ( ! modeFound ) {
			modes.add(new LockMode(mode));
		}
	}
	
	/**
	 * Replaces any previous spid, because only one is kept.
	 */
	public void addSpid(Spid spid) {
		this.spid = spid;
	}
	
	public List<LockMode> getModes() {
		return modes;
	}
}
