/*
 * A datacenter entity that is its own datacenter: each constructor passes the entity's own
 * identifier as the datacenter reference.
 */
package com.zaltadex.ignite.vsphere.domain;

public class VSphereDatacenter extends VSphereEntity {
	
	public VSphereDatacenter(String name, String managedObjectId, Integer serverId) {
		super(name, managedObjectId, managedObjectId, serverId);
	}
	
	public VSphereDatacenter(Long id, String name, String managedObjectId, Integer serverId) {
		// The id doubles as datacenterId, so getDatacenterId returns the entity's own id, just as
		// the other constructor reuses the managed object id.
		super(id, name, managedObjectId, id, serverId);
	}

	@Override
	public VSphereEntityType getEntityType() {
		return VSphereEntityType.DATACENTER;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("VSphereDatacenter [id=").append(getId());
		buffer.append(", name=").append(getName());
		buffer.append(", mobjId=").append(getManagedObjectId());
		buffer.append(", serverId=").append(getServerId());
		buffer.append("]");
		return buffer.toString();
	}
}
