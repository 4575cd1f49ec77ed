/*
 * Signals a vSphere connection failure where the host was not found, the port was wrong or the
 * target is not an ESX host or vCenter server; the message names the host and keeps the cause.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;

public class InvalidHostException extends VSphereConnectionException {

	private static final long serialVersionUID = 4671349585032398958L;

	public InvalidHostException(Throwable cause, VSphereConnectionProperties connectionProperties){
		super("vSphere connection failed because the host ["+connectionProperties.getHost()+"] could not be found, the port is invalid, or it is not an ESX host or vCenter server", cause);
	}
}
