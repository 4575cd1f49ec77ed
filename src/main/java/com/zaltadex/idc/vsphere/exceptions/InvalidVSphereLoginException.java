/*
 * Signals a vSphere connection rejected for bad credentials; the message names only the user from
 * the connection properties, which must be non-null, and keeps the original failure as cause.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;

public class InvalidVSphereLoginException extends VSphereConnectionException {

	private static final long serialVersionUID = 372828578887174361L;

	public InvalidVSphereLoginException(Throwable cause, VSphereConnectionProperties connectionProperties){
		super("vSphere connection failed due to invalid login credentials [user="+connectionProperties.getUser()+"]", cause);
	}
}
