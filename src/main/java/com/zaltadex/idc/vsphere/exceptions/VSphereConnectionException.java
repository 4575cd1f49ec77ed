/*
 * Base type for vSphere connection failures: subclasses pass a finished message and cause, while
 * the properties-based form builds a message naming the host and user and appending the cause's
 * string form.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;

public class VSphereConnectionException extends VSphereRuntimeException {

	private static final long serialVersionUID = 8332224007386923762L;

	public VSphereConnectionException (String msg, Throwable t){
		super(msg, t);
	}

	/**
	 * Both host and user are read from connectionProperties, so it must be non-null, and t is
	 * appended through its toString.
	 */
	public VSphereConnectionException (Throwable t, VSphereConnectionProperties connectionProperties){
		super("An error occurred connecting to the vSphere server on [" + connectionProperties.getHost() + "] for user ["
				+ connectionProperties.getUser() + "]: " + t, t);
	}
	
	public VSphereConnectionException (String msg, String detailMsg, Throwable t){
		super(t.getMessage(), t);
	}
}
