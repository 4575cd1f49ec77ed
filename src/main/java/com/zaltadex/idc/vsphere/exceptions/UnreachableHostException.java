/*
 * Signals a vSphere connection failure because the host could not be reached; the message names
 * the host from the non-null connection properties and keeps the cause.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;

public class UnreachableHostException extends VSphereConnectionException {

	private static final long serialVersionUID = 5461726549991199031L;

	public UnreachableHostException(Throwable cause, VSphereConnectionProperties connectionProperties){
		super("vSphere connection failed because the host ["+connectionProperties.getHost()+"] could not be reached", cause);
	}
}
