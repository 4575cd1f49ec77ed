/*
 * Summary of one availability group as seen through a listener, combining replica and database
 * detail lists with the time they were refreshed. The constructor scans the replica list once to
 * see whether any replica has role 1. When one does, it stores the health description of the
 * replica whose health is smallest in AgHealthStatus's natural ordering; otherwise the description
 * stays "Unknown". Other derived values, such as the primary's failover mode, the instance name
 * and the count of distinct databases, are recomputed from the lists on each call. Both lists are
 * kept as passed in and must not be null.
 */
package com.zaltadex.idc.database.ag.domain;

import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.iwc.ag.AgHealthStatus;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class AgDetailStatus {

	private final String listenerName;
	private final String clusterName;
	private final String agNameOnListener;
	private final String agName;
	private final AgHealthStatus agHealthStatus; 
	private final List<AgReplicaDetail> agReplicaDetailList;
	private final List<AgDatabaseDetail> agDatabaseDetailList;
	private final Long refreshTime;

	private boolean isPrimary = false; 
	private String overallHealthDescription; 
	
	private DatabaseStatus dbStatus;

	public AgDetailStatus(String listenerName, String clusterName, String agNameOnListener,
			String agName, AgHealthStatus agHealthStatus,
			List<AgReplicaDetail> agReplicaDetailList,
			List<AgDatabaseDetail> agDatabaseDetailList, Long refreshTime, DatabaseStatus dbStatus) {
		super();
		this.listenerName = listenerName;
		this.clusterName = clusterName;
		this.agNameOnListener = agNameOnListener;
		this.agName = agName;
		this.agHealthStatus = agHealthStatus; 
		this.agReplicaDetailList = agReplicaDetailList;
		this.agDatabaseDetailList = agDatabaseDetailList;
		this.refreshTime = refreshTime;
		this.dbStatus = dbStatus;
		
		this.overallHealthDescription = "Unknown";
		// replica role 1 is the primary replica
		Optional<AgReplicaDetail> primaryOpt = agReplicaDetailList.stream()
			.filter(replica -> { return replica.getReplicaRole() != null && replica.getReplicaRole().longValue() == 1L; } )
			.findFirst();
		
		// isPrimary is set and overall health computed only when a role-1 replica exists; replicas
		// with no health are skipped, and if every replica lacks one the description stays
		// "Unknown".
		if (primaryOpt.isPresent()) {
			isPrimary = true; 

			// Ties in the ordering resolve to one of the tied replicas; all of them share the same
			// status, so any of them gives the same description.
			Optional<AgReplicaDetail> minOpt = agReplicaDetailList.stream()
				.filter(replica -> { return replica.getSynchronizationHealth() != null; })
				.min(Comparator.comparing(replica -> replica.getSynchronizationHealth()));
			if (minOpt.isPresent()) {
				overallHealthDescription = minOpt.get().getSynchronizationHealthDescription(); 
			}
		}
	}

	public boolean isPrimary() {
		return isPrimary; 
	}
	
	public int getDatabaseCount() {
		// Counts names, not rows: rows named "a", "a" and "b" give 2, and null names count
		// together as one distinct value.
		return (int) agDatabaseDetailList.stream().map(AgDatabaseDetail::getDatabaseName).distinct().count();
	}
	
	public String getOverallReplicaHealth() {
		return overallHealthDescription; 
	}
	
	public String getPrimaryReplicaFailoverMode() {
		// Falls back to "Unknown" when no replica has role 1.
		String result = "Unknown";
		Optional<AgReplicaDetail> primaryOpt = agReplicaDetailList.stream()
			.filter(replica -> { return replica.getReplicaRole() != null && replica.getReplicaRole().intValue() == 1; } )
			.findFirst();
		if (primaryOpt.isPresent()) {
			result = primaryOpt.get().getReplicaFailoverModeDescription();
		}
		return result; 
	}
	
	public String getListenerName() {
		return listenerName;
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getAgName() {
		return agName;
	}

	public String getAgNameOnListener() {
		return agNameOnListener;
	}

	public AgHealthStatus getAgHealthStatus() {
		return agHealthStatus;
	}
	
	/**
	 * Prefers the first role-1 replica's name. Failing that, it takes the last role-2 replica with
	 * a non-empty group id, and returns null when neither exists; for example, role-2 replicas "x"
	 * and "y", both with group ids and no primary, give "y".
	 */
	public String getReplicaInstanceName() {
		String primaryResult = null; 
		String anyResult = null;
		for (final AgReplicaDetail replica : agReplicaDetailList) {
			if (replica.getReplicaRole() == null) {
				continue; 
			}
			else if (replica.getReplicaRole() == 1) {
				primaryResult = replica.getReplicaName(); 
				break; 
			}
			else if (replica.getReplicaRole() == 2) {
				if (StringUtils.isNotEmpty(replica.getGroupId())) {
					anyResult = replica.getReplicaName();
				}
			}
		}
		return primaryResult == null? anyResult : primaryResult; 
	}
	
	public List<AgDatabaseDetail> getAgDatabaseDetail() {
		return agDatabaseDetailList;
	}

	public List<AgReplicaDetail> getAgReplicaDetail() {
		return agReplicaDetailList;
	}	

	public Long getRefreshTime() {
		return refreshTime;
	}

	public Long getSecondsSinceRefreshed() {
		// refreshTime is unboxed here and must be non-null; the millisecond difference is cut to
		// whole seconds by integer division, so 2500 ms gives 2.
		return (System.currentTimeMillis() - refreshTime) / 1000;
	}
	
	public DatabaseStatus getDatabaseStatus() {
		return dbStatus;
	}
	
	public void setDatabaseStatus(DatabaseStatus dbStatus) {
		this.dbStatus = dbStatus;
	}
	
	@Override
	public String toString() {
		// Leaves out the health status and the derived fields such as isPrimary and the overall
		// health.
		final StringBuilder builder = new StringBuilder();
		builder.append("AgDetailStatus [");
		builder.append("listenerName=");
		builder.append(listenerName);
		builder.append(", clusterName=");
		builder.append(clusterName);
		builder.append(", agNameOnListener=");
		builder.append(agNameOnListener);
		builder.append(", agName=");
		builder.append(agName);
		builder.append(", agReplicaDetailList=");
		builder.append(agReplicaDetailList);
		builder.append(", agDatabaseDetailList=");
		builder.append(agDatabaseDetailList);
		builder.append(", refreshTime=");
		builder.append(refreshTime);
		builder.append(", dbStatus=");
		builder.append(dbStatus);
		builder.append("]");
		return builder.toString();
	}
}
