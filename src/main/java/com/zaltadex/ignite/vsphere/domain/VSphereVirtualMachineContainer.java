package com.zaltadex.ignite.vsphere.domain;

/**
 * An interface to be implemented by any vSphere inventory entity that can
 * "contain" virtual machines, i.e. a cluster or a host.
 */
public interface VSphereVirtualMachineContainer {
	/**
	 * Returns the entity type associated with the container.
	 *
	 * @return The type of entity
	 */
	public VSphereEntityType getEntityType();

	/**
	 * Returns the ID of the container's managed object, as referenced by the vSphere
	 * APIs.
	 *
	 * @return The container's managed object ID
	 */
	public String getManagedObjectId();

	/**
	 * Returns the name of the container.
	 *
	 * @return The container's name
	 */
	public String getName();
}
