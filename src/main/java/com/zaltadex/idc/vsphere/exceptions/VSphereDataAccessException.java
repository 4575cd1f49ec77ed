/*
 * Wraps an error raised while accessing a vSphere host or server; the one-argument form supplies a
 * generic message and keeps the cause.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;

public class VSphereDataAccessException extends VSphereRuntimeException {

	private static final long serialVersionUID = 2180691332088355159L;

	public VSphereDataAccessException(String msg, Throwable t){
		super(msg, t);
	}

	public VSphereDataAccessException (Throwable t){
		this("Error occurred accessing vSphere host/server", t);
	}
}
