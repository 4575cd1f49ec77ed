/*
 * Signals that a vSphere entity could not be found on a given server, with the message built from
 * the entity and server details.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;

public class VSphereEntityNotFoundException extends VSphereEntityAccessException {

	private static final long serialVersionUID = -4006166354098664224L;

	public VSphereEntityNotFoundException(VSphereServer server, VSphereEntityType entityType, String entityName, String managedObjectId, Throwable t) {
			// Falls back to "entity" when entityType is null and to "id=" plus the managed object
			// id when entityName is null; server must be non-null, and any server type other than
			// VCENTER is worded as an ESX/ESXi host.
			super("The vSphere "+(entityType != null ? entityType.getDescription() : "entity")+" ["
					+ (entityName != null ? entityName : "id="+managedObjectId) + "] could not be found in"
					+ (server.getServerType() == VSphereServerType.VCENTER ? " vCenter " : " ESX/ESXi host ") + server.getName(),
					server, entityType, entityName, managedObjectId, t);
	}
}
