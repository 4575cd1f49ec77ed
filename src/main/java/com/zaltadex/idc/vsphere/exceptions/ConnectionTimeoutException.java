/*
 * Signals a vSphere connection attempt that timed out; the message names the host from the
 * connection properties, which must be non-null, and the original failure is kept as the cause.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;

public class ConnectionTimeoutException extends VSphereConnectionException {

	private static final long serialVersionUID = -8081830609131135063L;

	public ConnectionTimeoutException(Throwable cause, VSphereConnectionProperties connectionProperties){
		super("vSphere connection failed because the connection to ["+connectionProperties.getHost()+"] timed out", cause);
	}
}
