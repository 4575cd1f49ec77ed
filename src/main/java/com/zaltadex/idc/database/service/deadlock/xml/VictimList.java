/*
 * Keeps victim processes in insertion order and answers, by a linear scan, whether any of them has
 * a given id.
 */
package com.zaltadex.idc.database.service.deadlock.xml;

import java.util.ArrayList;
import java.util.List;

public class VictimList {
	private final List<VictimProcess> victimProcesses = new ArrayList<>();

	public List<VictimProcess> getVictimProcesses() {
		return victimProcesses;
	}
	
	public void addVictimProcess(VictimProcess process) {
		victimProcesses.add(process);
	}
	
	/**
	 * Calls equals on each stored id, so every victim needs a non-null id; a null argument matches
	 * nothing and returns false.
	 */
	public boolean containsProcessWithId(String id) {
		for (VictimProcess process : victimProcesses)
			if (process.getId().equals(id))
				return true;
		return false;
	}
	

	@Override
	public String toString() {
		return String.format("%s [victimProcesses=%s]", getClass().getSimpleName(), victimProcesses);
	}


	
	
	
}
