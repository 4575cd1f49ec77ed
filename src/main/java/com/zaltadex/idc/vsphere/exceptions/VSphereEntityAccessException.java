/*
 * Abstract base for failures that concern one vSphere entity, carrying the server, entity type,
 * name and managed object id so a handler can tell which entity failed; subclasses build the
 * message from these values.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;

public abstract class VSphereEntityAccessException extends VSphereRuntimeException {

	private static final long serialVersionUID = 1781587289006010294L;
	/**
	 * These fields are assigned only in the constructor and exposed only through getters, and none
	 * is checked, so any may be null.
	 */
	private VSphereServer server;
	private VSphereEntityType entityType;
	private String entityName;
	private String managedObjectId;

	public VSphereEntityAccessException(String msg, VSphereServer server, VSphereEntityType entityType,
			String entityName, String managedObjectId, Throwable t) {
		super(msg, t);

		this.server = server;
		this.entityType = entityType;
		this.entityName = entityName;
		this.managedObjectId = managedObjectId;
	}

	public VSphereServer getServer() {
		return server;
	}

	public VSphereEntityType getEntityType() {
		return entityType;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getManagedObjectId() {
		return managedObjectId;
	}
}
