/*
 * Exception raised while turning vSphere events into event info, such as missing metadata; it
 * carries a message, a cause or both.
 */
package com.zaltadex.idc.vsphere.events;

import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;

public class VSphereEventException extends VSphereRuntimeException {

	private static final long serialVersionUID = 4869236516122052302L;

	public VSphereEventException(String message) {
		super(message);
	}

	public VSphereEventException(Throwable cause) {
		super(cause);
	}

	public VSphereEventException(String message, Throwable cause) {
		super(message, cause);
	}

}
