/*
 * Holds one deadlock as three containers (victims, processes and resource locks) that a caller
 * fills through setters. It renders them either as a one-line summary or as a multi-line listing.
 * equals and hashCode combine the same three fields in the same order, so two instances with equal
 * containers also hash alike.
 */
package com.zaltadex.idc.database.service.deadlock.xml;

public class Deadlock {
	private VictimList victimList;
	private ProcessList processList;
	private ResourceList resourceList;
	
	
	public VictimList getVictimList() {
		return victimList;
	}
	public void setVictimList(VictimList victimList) {
		this.victimList = victimList;
	}
	public ProcessList getProcessList() {
		return processList;
	}
	public void setProcessList(ProcessList processList) {
		this.processList = processList;
	}
	public ResourceList getResourceList() {
		return resourceList;
	}
	public void setResourceList(ResourceList resourceList) {
		this.resourceList = resourceList;
	}

	
	@Override
	public String toString() {
		return String.format("%s [victimList=%s, processList=%s, resourceList=%s]",
			getClass().getSimpleName(), victimList, processList, resourceList);
	}

	
	/**
	 * Writes the class name, then one line per victim, one per process and one per lock, in that
	 * order, each through its own toString. All three containers must have been set, because each
	 * is dereferenced without a null check.
	 */
	public String toStringFormatted() {
		final StringBuilder buff = new StringBuilder(getClass().getSimpleName()).append(System.lineSeparator());
		for (VictimProcess victimProcess : victimList.getVictimProcesses())
			buff.append(victimProcess).append(System.lineSeparator());

		for (Process process : processList.getProcesses())
			buff.append(process).append(System.lineSeparator());
		
		for (ResourceLock resourceLock : resourceList.getLocks())
			buff.append(resourceLock).append(System.lineSeparator());
		
		return buff.toString();
	}

	


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final Deadlock other = (Deadlock) obj;
		if (victimList == null) {
			if (other.victimList != null)
				return false;
		} else if (!victimList.equals(other.victimList))
			return false;
		if (processList == null) {
			if (other.processList != null)
				return false;
		} else if (!processList.equals(other.processList))
			return false;
		if (resourceList == null) {
			if (other.resourceList != null)
				return false;
		} else if (!resourceList.equals(other.resourceList))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		// The hash starts at 0 and a null field adds 0, so a Deadlock with all three fields null
		// hashes to 0. This agrees with equals, which treats two nulls as equal.
		result = prime * result + ((victimList == null) ? 0 : victimList.hashCode());
		result = prime * result + ((processList == null) ? 0 : processList.hashCode());
		result = prime * result + ((resourceList == null) ? 0 : resourceList.hashCode());
		return result;
	}



	
	
	
}
