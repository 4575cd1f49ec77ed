/*
 * Signals a vSphere connection refused for lack of permissions; the message names the user from
 * the non-null connection properties and keeps the cause.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;

public class VSpherePermissionException extends VSphereConnectionException {

	private static final long serialVersionUID = 372828578887174361L;

	public VSpherePermissionException(Throwable cause, VSphereConnectionProperties connectionProperties){
		super("vSphere connection failed due to invalid permissions [user="+connectionProperties.getUser()+"]", cause);
	}
}
