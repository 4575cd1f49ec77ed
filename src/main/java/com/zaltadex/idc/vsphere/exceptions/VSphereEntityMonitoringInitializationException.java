/*
 * Signals that monitoring could not be set up for a vSphere entity, carrying that entity next to
 * the message and cause so a handler can tell which entity failed.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;

public class VSphereEntityMonitoringInitializationException extends VSphereRuntimeException {

	private static final long serialVersionUID = -3337301145486014983L;
	private VSphereEntity entity;
	
	public VSphereEntityMonitoringInitializationException(VSphereEntity entity, String message, Throwable cause) {
		super(message, cause);
		this.entity = entity;
	}
	
	public VSphereEntity getEntity(){
		return entity;
	}
}
