/*
 * A host entity that can contain virtual machines and may belong to a cluster. Its identity is the
 * server id joined with the hardware UUID rather than the managed object id, so equals and
 * hashCode follow the hardware.
 */
package com.zaltadex.ignite.vsphere.domain;

public class VSphereHost extends VSphereEntity implements VSphereVirtualMachineContainer {

	private String hardwareUUID;
	private Long clusterId;
	private String clusterManagedObjectId;
	private boolean clustered = false;
	
	/**
	 * The clustered flag is taken as given and clusterId stays null; the cluster is known only by
	 * its managed object id.
	 */
	public VSphereHost(String name, String managedObjectId, String hardwareUUID, boolean clustered, String clusterMobId, String datacenterMobId, Integer serverId) {
		super(name, managedObjectId, datacenterMobId, serverId);
		this.hardwareUUID = hardwareUUID;
		this.clustered = clustered;
		this.clusterManagedObjectId = clusterMobId;
	}

	public VSphereHost(Long id, String name, String managedObjectId, String hardwareUUID, Long clusterId, Long datacenterId, Integer serverId) {
		super(id, name, managedObjectId, datacenterId, serverId);
		this.hardwareUUID = hardwareUUID;
		this.clusterId = clusterId;
		// Here clustered is derived: a non-null clusterId means the host is in a cluster.
		this.clustered = (clusterId != null);
	}

	@Override
	public VSphereEntityType getEntityType() {
		return VSphereEntityType.HOST;
	}
	
	public String getUniqueHardwareIdentifier() {
		return hardwareUUID;
	}
	
	public boolean isClustered() {
		return clustered;
	}
	
	/**
	 * Does not update clustered, which keeps the value set at construction.
	 */
	public void setClusterId(Long clusterId) {
		this.clusterId = clusterId;
	}
	
	public Long getClusterId() {
		return clusterId;
	}
	
	public String getClusterManagedObjectId() {
		return this.clusterManagedObjectId;
	}
	
	@Override
	protected String getIdentityKey() {
		// E.g. server 4 and UUID abc give 4|abc, so two hosts with different managed object ids
		// but the same hardware are equal.
		return this.getServerId() + "|" + this.hardwareUUID;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("VSphereHost [id=").append(getId());
		buffer.append(", name=").append(getName());
		buffer.append(", mobjId=").append(getManagedObjectId());
		buffer.append(", hardwareUUID=").append(getUniqueHardwareIdentifier());
		if (isClustered()) {
			buffer.append(", clustered=true");
			buffer.append(", clusterId=").append(this.clusterId);
		} else {
			buffer.append(", clustered=false");
		}
		buffer.append(", serverId=").append(getServerId());
		buffer.append("]");
		return buffer.toString();
	}
}
