/*
 * Wraps one parsed deadlock event and turns its process, victim and resource lists into
 * ProcessWrapper and ResourceWrapper objects that display code reads. Callers set the parsed
 * Deadlock and the timing fields, then call process(), which builds the wrappers and an index by
 * process id. Each ProcessWrapper keeps a reference back to this object and reads the deadlock
 * time and the database-name map from it on demand, so those values can be set before or after
 * process() runs. Counts and distinct-value lists are computed from the wrapper lists each time
 * they are requested.
 */
package com.zaltadex.iwc.deadlock;

import com.zaltadex.idc.database.service.deadlock.xml.Deadlock;
import com.zaltadex.idc.database.service.deadlock.xml.ProcessList;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceList;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceLock;
import com.zaltadex.idc.database.service.deadlock.xml.VictimList;
import com.zaltadex.idc.database.service.deadlock.xml.VictimProcess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeadlockWrapper {
	
	/**
	 * 0 means the time is unknown; ProcessWrapper then reports the impact as 0 or as unknown.
	 */
	private long timeOfDeadlockUtc = 0;
	private Timestamp timeOfDeadlockDpa;
	private Integer serverOffset;
	private Long victimImpact;
	private String xml;
	private Deadlock deadlock;
	private Long id;
	private List<ProcessWrapper> processWrappers = new ArrayList<ProcessWrapper>();
	private List<ResourceWrapper> resourceWrappers = new ArrayList<ResourceWrapper>();
	/**
	 * Index from process id to its wrapper, filled by process() and read by getProcessWrapperById.
	 */
	private Map<String, ProcessWrapper> processMap = new HashMap<String, ProcessWrapper>();
	/**
	 * Database id to name, filled through addDatabase and used as a fallback by
	 * ProcessWrapper.getDatabaseName.
	 */
	private Map<Integer, String> dbMap = new HashMap<Integer, String>();
	
	public DeadlockWrapper() {
	}
	
	/**
	 * Time of deadlock in UTC, in epoch milliseconds
	 */
	public long getTimeOfDeadlockUtc() {
		return timeOfDeadlockUtc;
	}
	
	public void setTimeOfDeadlockUtc(long timeOfDeadlockUtc) {
		this.timeOfDeadlockUtc = timeOfDeadlockUtc;
	}

	/**
	 * Time of deadlock as a timestamp
	 */
	public Timestamp getTimeOfDeadlockDpa() {
		return timeOfDeadlockDpa;
	}

	public void setTimeOfDeadlockDpa(Timestamp timeOfDeadlockDpa) {
		this.timeOfDeadlockDpa = timeOfDeadlockDpa;
	}

	/**
	 * Offset of the database server from UTC
	 */
	public Integer getDatabaseServerOffset() {
		return serverOffset;
	}

	public void setDatabaseServerOffset(Integer serverOffset) {
		this.serverOffset = serverOffset;
	}

	/**
	 * The impact of the deadlock on the victim process
	 */
	public Long getVictimImpact() {
		return victimImpact;
	}

	public void setVictimImpact(Long victimImpact) {
		this.victimImpact = victimImpact;
	}

	/**
	 * Deadlock as an XML string
	 */
	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	/**
	 * Deadlock event wrapped in an XML object
	 */
	public Deadlock getDeadlock() {
		return deadlock;
	}

	public void setDeadlock(Deadlock deadlock) {
		this.deadlock = deadlock;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public List<ProcessWrapper> getProcessWrappers() {
		return processWrappers;
	}

	public List<ResourceWrapper> getResourceWrappers() {
		return resourceWrappers;
	}

	/**
	 * Keeps first-seen order and removes duplicates with a linear contains, so the work grows with
	 * the square of the lock count; null object names are not filtered out.
	 */
	public List<String> getUniqueObjects() {
		List<String> objects = new ArrayList<String>();
		for ( ResourceWrapper r : resourceWrappers ) {
			if ( ! objects.contains(r.getObjectName()) ) {
				objects.add(r.getObjectName());
			}
		}
		return objects;
	}

	/**
	 * Skips null client app names, unlike getUniqueObjects.
	 */
	public List<String> getUniquePrograms() {
		List<String> programs = new ArrayList<String>();
		for ( ProcessWrapper p : processWrappers ) {
			if ( p.getClientApp() != null && ! programs.contains(p.getClientApp()) ) {
				programs.add(p.getClientApp());
			}
		}
		return programs;
	}
	
	public List<String> getUniqueUsers() {
		List<String> users = new ArrayList<String>();
		for ( ProcessWrapper p : processWrappers ) {
			if ( p.getLoginName() != null && ! users.contains(p.getLoginName()) ) {
				users.add(p.getLoginName());
			}
		}
		return users;
	}
	
	/**
	 * Requires setDeadlock to have been called first. Each call appends to the existing lists, so
	 * calling it twice duplicates every wrapper.
	 */
	public void process() {
		
		VictimList victimList = getVictimList();
		ProcessList processList = getProcessList();
		ResourceList resourceList = getResourceList();
		
		// A process counts as a victim when any VictimProcess has an equal id; the scan stops at
		// the first match.
		for ( com.zaltadex.idc.database.service.deadlock.xml.Process p : processList.getProcesses() ) {
			
			ProcessWrapper pw = new ProcessWrapper(this, p, resourceList);
			
			for ( VictimProcess vp : victimList.getVictimProcesses() ) {
				if ( vp.getId().equals(p.getId()) ) {
					pw.setVictim(true);
					break;
				}
			}
			
			processWrappers.add(pw);
			// If two processes share an id, both stay in the list but the index keeps only the
			// later one.
			processMap.put(pw.getProcess().getId(), pw);
		}
		
		for ( ResourceLock rl : resourceList.getLocks() ) {
			ResourceWrapper rw = new ResourceWrapper(this, rl);
			resourceWrappers.add(rw);
		}
	}
	
	/**
	 * Reorders, in place, the same list that getProcessWrappers returns.
	 */
	public void sort(Comparator<ProcessWrapper> comparator) {
		Collections.sort(processWrappers, comparator);
	}
	
	/**
	 * The victim count and survivor count always add up to the number of process wrappers.
	 */
	public int getVictimCount() {
		int count = 0;
		for ( ProcessWrapper pw : processWrappers ) {
			if ( pw.isVictim() ) {
				count++;
			}
		}
		return count;
	}

	public int getSurvivorCount() {
		int count = 0;
		for ( ProcessWrapper pw : processWrappers ) {
			if ( ! pw.isVictim() ) {
				count++;
			}
		}
		return count;
	}
	
	public ProcessWrapper getProcessWrapperById(String id) {
		return processMap.get(id);
	}
	
	public void addDatabase(Integer key, String name) {
		dbMap.put(key, name);
	}
	
	/**
	 * Returns "unknown" for any id that was never registered.
	 */
	public String getDatabaseName(Integer key) {
		String name = dbMap.get(key);
		if ( name == null ) {
			name = "unknown";
		}
		return name;
	}

	/**
	 * A missing list is replaced by an empty one so process() can iterate without null checks;
	 * with no victim list, no process is marked as a victim.
	 */
	private VictimList getVictimList() {
		VictimList victimList = deadlock.getVictimList();
		if ( victimList == null ) {
			victimList = new VictimList();
		}
		return victimList;
	}

	private ProcessList getProcessList() {
		ProcessList processList = deadlock.getProcessList();
		if ( processList == null ) {
			processList = new ProcessList();
		}
		return processList;
	}

	private ResourceList getResourceList() {
		ResourceList resourceList = deadlock.getResourceList();
		if ( resourceList == null ) {
			resourceList = new ResourceList();
		}
		return resourceList;
	}
}
