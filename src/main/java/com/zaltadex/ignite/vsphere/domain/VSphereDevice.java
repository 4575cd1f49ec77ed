package com.zaltadex.ignite.vsphere.domain;

/**
 * A device (CPU, adapter, disk) of a vSphere host or virtual machine, as stored in CONV_DEVICE.
 * The entity id is set only for entity-specific device types.
 */
public class VSphereDevice {

	/**
	 * The type is fixed at construction; every other field stays null until its setter runs.
	 */
	private final VSphereDeviceType type;
	/**
	 * Null until setId is called; toString prints it as "null" then.
	 */
	private Long id;
	private Long entityId;
	private Integer serverId;
	private String instanceId;
	private String displayName;

	public VSphereDevice(VSphereDeviceType type) {
		this.type = type;
	}

	public VSphereDeviceType getType() {
		return type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Integer getServerId() {
		return serverId;
	}

	public void setServerId(Integer serverId) {
		this.serverId = serverId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		// entityId and serverId are left out of the text form, so two devices can print alike.
		return "VSphereDevice [id=" + id + ", type=" + type + ", instanceId=" + instanceId + ", displayName=" + displayName + "]";
	}
}
