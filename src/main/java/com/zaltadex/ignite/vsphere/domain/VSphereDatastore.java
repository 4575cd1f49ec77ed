/*
 * A datastore entity that also carries the file system type and URL reported for it, next to the
 * identity fields held by VSphereEntity.
 */
package com.zaltadex.ignite.vsphere.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

public class VSphereDatastore extends VSphereEntity {
	
	private String fileSystemType;
	private String url;

	/**
	 * Keeps url exactly as given, while the managed-object-id constructor below stores an empty
	 * url as null.
	 */
	public VSphereDatastore(Long id, String name, String fileSystemType, String url, String managedObjectId, Long datacenterId, Integer serverId) {
		super(id, name, managedObjectId, datacenterId, serverId);
		this.fileSystemType = fileSystemType;
		this.url = url;
	}
	
	/**
	 * Used when the datacenter is known by its managed object id rather than its numeric id.
	 */
	public VSphereDatastore(String name, String fileSystemType, String url, String managedObjectId, String datacenterManagedObjectId, Integer serverId) {
		super(name, managedObjectId, datacenterManagedObjectId, serverId);
		this.fileSystemType = fileSystemType;
		// When StringUtils.isEmpty reports the url empty, null is stored, so getURL and toString
		// show null instead of an empty value.
		this.url = StringUtils.isEmpty(url) ? null : url;
		
	}

	@Override
	public VSphereEntityType getEntityType() {
		return VSphereEntityType.DATASTORE;
	}

	public String getFileSystemType() {
		return fileSystemType;
	}

	public String getURL() {
		return url;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("VSphereDatastore [id=").append(getId());
		buffer.append(", name=").append(getName());
		buffer.append(", fileSystemType=").append(getFileSystemType());
		buffer.append(", url=").append(getURL());
		buffer.append(", mobjId=").append(getManagedObjectId());
		buffer.append(", serverId=").append(getServerId());
		buffer.append("]");
		return buffer.toString();
	}
}
