package com.zaltadex.ignite.vsphere.domain;

/**
 * An entity class to represent a virtual machine as produced by a vCenter or ESX server via vSphere
 * APIs.
 * <p>
 * A VM can exist inside of a cluster or a standalone host. In the case of a clustered VM, there
 * may also be a "current" host that the VM is running on.
 */
public class VSphereVirtualMachine extends VSphereEntity {
	private String uuid;
	private String dnsName;
	private String primaryIp;
	private VSphereEntityType containerType;
	private Long containerId;
	private String containerManagedObjectId;
	private Long currentHostId;
	private String currentHostManagedObjectId;
	private String connectionName;
	private String hostName;
	private String clusterName;

	/**
	 * Constructs a virtual machine entity for live retrieval.
	 * 
	 * @param managedObjectId The virtual machine's managed object ID
	 * @param name The virtual machine's name
	 * @param uuid The virtual machine's unique identifier
	 * @param dnsName The virtual machine's fully-qualified domain name
	 * @param primaryIp The virtual machine's primary IP address
	 * @param containerType The virtual machine's container type (cluster or host)
	 * @param containerManagedObjectId The virtual machine's container, specified using a managed
	 *            object ID
	 * @param currentHostManagedObjectId The ID of the host managed object that the virtual machine
	 *            is currently sitting on
	 * @param serverManagedObjectId The ID of the virtual machine's vCenter or ESX server (provided
	 *            as a managed object ID)
	 */
	public VSphereVirtualMachine(String managedObjectId, String name, String uuid, String dnsName, String primaryIp,
			VSphereEntityType containerType, String containerManagedObjectId, String currentHostManagedObjectId,
			String serverManagedObjectId, Integer performanceLineItemCount) {
		super(managedObjectId, name, serverManagedObjectId, performanceLineItemCount);

		this.uuid = uuid;
		this.dnsName = dnsName;
		this.primaryIp = primaryIp;
		// containerType decides isClustered, which the inventory uses to choose between cluster
		// and host lists.
		this.containerType = containerType;
		this.containerManagedObjectId = containerManagedObjectId;
		this.currentHostManagedObjectId = currentHostManagedObjectId;
	}

	/**
	 * Constructs a virtual machine entity for persistence.
	 * 
	 * @param id The virtual machine's primary ID
	 * @param managedObjectId The virtual machine's managed object ID
	 * @param name The virtual machine's name
	 * @param uuid The virtual machine's unique identifier
	 * @param dnsName The virtual machine's fully-qualified domain name
	 * @param primaryIp The virtual machine's primary IP address
	 * @param containerType The virtual machine's container type (cluster or host)
	 * @param containerId The ID of the host or cluster that the virtual machine belongs to
	 * @param currentHostId The ID of the host that the virtual machine is currently running on
	 * @param serverId The ID of the virtual machine's vCenter or ESX server
	 */
	public VSphereVirtualMachine(Long id, String managedObjectId, String name, String uuid, String dnsName,
			String primaryIp, VSphereEntityType containerType, Long containerId, Long currentHostId, Long serverId,
			Integer performanceLineItemCount) {
		super(id, managedObjectId, name, serverId, performanceLineItemCount);

		this.uuid = uuid;
		this.dnsName = dnsName;
		this.primaryIp = primaryIp;
		this.containerType = containerType;
		this.containerId = containerId;
		this.currentHostId = currentHostId;
	}

	@Override
	public VSphereEntityType getEntityType() {
		return VSphereEntityType.VIRTUAL_MACHINE;
	}

	/**
	 * Returns the type of container (cluster or host) that this virtual machine belongs to. This is
	 * used to indicate whether the virtual machine is part of a cluster or a standalone host.
	 * 
	 * @return The type of container (cluster or host)
	 */
	public VSphereEntityType getContainerType() {
		return containerType;
	}

	/**
	 * Returns a boolean to indicate whether the VM is part of a cluster. If this value is false,
	 * then the VM is part of a standalone host.
	 * 
	 * @return Whether the VM is clustered
	 */
	public boolean isClustered() {
		// Any container type other than CLUSTER, including null, counts as a standalone host.
		return (containerType == VSphereEntityType.CLUSTER);
	}

	/**
	 * Associates the virtual machine with a specified container.
	 * 
	 * @param containerId The container (host or cluster) that the virtual machine belongs to
	 */
	public void setContainerId(Long containerId) {
		this.containerId = containerId;
	}

	/**
	 * Returns the ID of the host or cluster that the virtual machine belongs to.
	 * 
	 * @return The container ID
	 */
	public Long getContainerId() {
		return containerId;
	}

	/**
	 * The ID of the container (host or cluster) associated with the virtual machine wrapped by this
	 * object.
	 * 
	 * @return The container managed object ID
	 */
	public String getContainerManagedObjectId() {
		return containerManagedObjectId;
	}

	/**
	 * Associates the virtual machine with a specified host. This is used to indicate where the
	 * virtual machine is currently running on.
	 * 
	 * @param currentHostId The host that the virtual machine is currently running on.
	 */
	public void setCurrentHostId(Long currentHostId) {
		this.currentHostId = currentHostId;
	}

	/**
	 * Returns the ID of the host that the virtual machine is currently running on.
	 * 
	 * @return The current host ID
	 */
	public Long getCurrentHostId() {
		return currentHostId;
	}

	/**
	 * The ID of the host managed object with which this virtual machine is currently associated.
	 * 
	 * @return The current host managed object ID
	 */
	public String getCurrentHostManagedObjectId() {
		return currentHostManagedObjectId;
	}

	/**
	 * Returns the virtual machine's unique identifier value.
	 * 
	 * @return The virtual machine's unique identifier
	 */
	public String getUniqueIdentifier() {
		return uuid;
	}

	/**
	 * Returns the virtual machine's fully-qualified domain name.
	 * 
	 * @return The virtual machine's fully-qualified domain name
	 */
	public String getDnsName() {
		return dnsName;
	}

	/**
	 * Returns the virtual machine's primary IP address.
	 * 
	 * @return The virtual machine's primary IP address
	 */
	public String getPrimaryIpAddress() {
		return primaryIp;
	}

	@Override
	protected String getIdentityKey() {
		// Built from the server ID and UUID joined by "|", for example server 3 and UUID "abc"
		// give "3|abc"; a null part appears as "null".
		return getServerId() + "|" + uuid;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("VSphereVirtualMachine [id=").append(getId());
		buffer.append(", name=").append(getName());
		buffer.append(", mobjId").append(getManagedObjectId());
		buffer.append(", UUID=").append(getUniqueIdentifier());
		buffer.append(", dnsName=").append(dnsName);
		buffer.append(", primaryIP=").append(primaryIp);
		buffer.append(", currentHostId=").append(currentHostId);
		buffer.append(", containerId=").append(containerId);
		buffer.append(", containerType=").append(containerType);
		buffer.append(", serverId=").append(getServerId());
		buffer.append("]");
		return buffer.toString();
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

}
