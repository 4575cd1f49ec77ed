/*
 * A network entity with no fields of its own; it reports the NETWORK type, whose entity table is
 * null.
 */
package com.zaltadex.ignite.vsphere.domain;

public class VSphereNetwork extends VSphereEntity {
	
	/**
	 * Takes numeric ids; the other constructor takes the datacenter's managed object id instead.
	 */
	public VSphereNetwork(Long id, String name, String managedObjectId, Long datacenterId, Integer serverId) {
		super(id, name, managedObjectId, datacenterId, serverId);
	}
	
	public VSphereNetwork(String name, String managedObjectId, String datacenterManagedObjectId, Integer serverId) {
		super(name, managedObjectId, datacenterManagedObjectId, serverId);
	}

	@Override
	public VSphereEntityType getEntityType() {
		return VSphereEntityType.NETWORK;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("VSphereNetwork [id=").append(getId());
		buffer.append(", name=").append(getName());
		buffer.append(", mobjId=").append(getManagedObjectId());
		buffer.append(", serverId=").append(getServerId());
		buffer.append("]");
		return buffer.toString();
	}
}
