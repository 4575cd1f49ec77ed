/*
 * A cluster entity that can contain virtual machines; beyond VSphereEntity it only reports the
 * CLUSTER type, which maps to the ClusterComputeResource managed object type.
 */
package com.zaltadex.ignite.vsphere.domain;

public class VSphereCluster extends VSphereEntity implements VSphereVirtualMachineContainer {

	/**
	 * Identifies the datacenter by its managed object id; the other constructor takes a numeric id
	 * and a numeric datacenter id instead.
	 */
	public VSphereCluster(String name, String managedObjectId, String datacenterManagedObjectId, Integer serverId) {
		super(name, managedObjectId, datacenterManagedObjectId, serverId);
	}
	
	public VSphereCluster(Long id, String name, String managedObjectId, Long datacenterId, Integer serverId) {
		super(id, name, managedObjectId, datacenterId, serverId);
	}


	@Override
	public VSphereEntityType getEntityType() {
		return VSphereEntityType.CLUSTER;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("VSphereCluster [id=").append(getId());
		buffer.append(", name=").append(getName());
		buffer.append(", mobjId").append(getManagedObjectId());
		buffer.append(", serverId=").append(getServerId());
		buffer.append("]");
		return buffer.toString();
	}
}
