/*
 * Ordered, growable holder of processes. getProcesses returns the live list, so additions made
 * through it or through addProcess are seen by every holder of that list.
 */
package com.zaltadex.idc.database.service.deadlock.xml;

import java.util.ArrayList;
import java.util.List;

public class ProcessList {
	private final List<Process> processes = new ArrayList<>();
	
	public List<Process> getProcesses() {
		return processes;
	}
	
	public void addProcess(Process proc) {
		processes.add(proc);
	}

	@Override
	public String toString() {
		return String.format("%s [processes=%s]", getClass().getSimpleName(), processes);
	}


	
}
