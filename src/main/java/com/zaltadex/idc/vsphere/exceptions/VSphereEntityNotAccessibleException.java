/*
 * Signals that a known vSphere entity exists but is not accessible on a given server, with the
 * message built from the entity and server details.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;

public class VSphereEntityNotAccessibleException extends VSphereEntityAccessException {

	private static final long serialVersionUID = 3716863105501845377L;

	public VSphereEntityNotAccessibleException(VSphereServer server, VSphereEntityType entityType, String entityName, String managedObjectId, Throwable t) {
			// Falls back to "entity" when entityType is null and to the id when entityName is
			// null; server must be non-null, e.g. a null name, id vm-12 on an ESX host esx01 reads
			// "The vSphere entity [id=vm-12] is not accessible in ESX/ESXi host esx01".
			super("The vSphere "+(entityType != null ? entityType.getDescription() : "entity")+" ["
					+ (entityName != null ? entityName : "id="+managedObjectId) + "] is not accessible in"
					+ (server.getServerType() == VSphereServerType.VCENTER ? " vCenter " : " ESX/ESXi host ") + server.getName(),
					server, entityType, entityName, managedObjectId, t);
	}
}
