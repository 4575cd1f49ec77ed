package com.zaltadex.idc.vsphere.events;

import java.sql.Timestamp;

/**
 * An event of a vSphere entity as stored in CONV_EVENT: the entity it happened to and, for events
 * recorded on a host or datacenter on behalf of a VM, the VM's event and entity as parent.
 */
public class ConvEvent {
	/**
	 * The fields are boxed so that a column left unset stays null instead of becoming 0.
	 */
	private Integer id;
	private Integer serverId;
	private Long entityId;
	private Integer parentId;
	private Long parentEntityId;
	/**
	 * The getter and setter hand out the same mutable Timestamp object.
	 */
	private Timestamp eventDate;
	private String eventDescription;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getServerId() {
		return serverId;
	}

	public void setServerId(Integer serverId) {
		this.serverId = serverId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public Long getParentEntityId() {
		return parentEntityId;
	}

	public void setParentEntityId(Long parentEntityId) {
		this.parentEntityId = parentEntityId;
	}

	public Timestamp getEventDate() {
		return eventDate;
	}

	public void setEventDate(Timestamp eventDate) {
		this.eventDate = eventDate;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	@Override
	public String toString() {
		// The description goes into the output in full, however long it is.
		return "ConvEvent [id=" + id + ", serverId=" + serverId + ", entityId=" + entityId + ", parentId=" + parentId
				+ ", parentEntityId=" + parentEntityId + ", eventDate=" + eventDate + ", eventDescription="
				+ eventDescription + "]";
	}
}
