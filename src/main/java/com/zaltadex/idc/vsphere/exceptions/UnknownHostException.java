/*
 * Signals a vSphere connection failure because the host name could not be resolved; the message
 * names the host from the non-null connection properties and keeps the cause.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;

public class UnknownHostException extends VSphereConnectionException {

	private static final long serialVersionUID = -467462492369815257L;

	public UnknownHostException(Throwable cause, VSphereConnectionProperties connectionProperties){
		super("vSphere connection failed because the host ["+connectionProperties.getHost()+"] could not be found", cause);
	}
}
