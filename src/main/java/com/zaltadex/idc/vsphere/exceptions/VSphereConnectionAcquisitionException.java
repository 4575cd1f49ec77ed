/*
 * Signals failure to take a vSphere connection from a pool; the message embeds the cause's string
 * form, so a null cause reads as "[cause=null]".
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;

public class VSphereConnectionAcquisitionException extends VSphereRuntimeException {

	private static final long serialVersionUID = 5304243139138977028L;
	
	public VSphereConnectionAcquisitionException(Throwable cause) {
		super("Unable to acquire vSphere connection from pool [cause=" + cause + "]", cause);
	}
}
