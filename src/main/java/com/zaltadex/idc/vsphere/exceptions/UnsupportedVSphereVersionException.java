/*
 * Signals a vSphere version this code does not support; the two-argument form appends the cause's
 * string form, such as " [cause=java.io.IOException: reset]", only when a cause is given.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;

public class UnsupportedVSphereVersionException extends VSphereRuntimeException {

	private static final long serialVersionUID = -196305716562436465L;
	
	public UnsupportedVSphereVersionException(String message){
		super(message);
	}
	
	public UnsupportedVSphereVersionException(String message, Throwable cause){
		super(message + (cause != null ? " [cause=" + cause + "]" : ""), cause);
	}
}
