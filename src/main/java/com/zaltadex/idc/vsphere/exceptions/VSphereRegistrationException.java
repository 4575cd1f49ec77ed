/*
 * Signals a failed registration of a vSphere server or host, with an integer code that tells the
 * handler which case occurred and, where known, the server or host involved; every shorter
 * constructor delegates to the full one, passing null for whatever it does not take.
 */
package com.zaltadex.idc.vsphere.exceptions;

import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;

public class VSphereRegistrationException extends VSphereRuntimeException {

	private static final long serialVersionUID = 5970639485286643130L;
	
	/**
	 * Codes stored in errorType and read back through getErrorType; 1 to 7 name specific cases and
	 * 99 is the catch-all, and the constructors accept any int without checking it against these.
	 */
	public static final int ALREADY_REGISTERED = 1;
	public static final int ALREADY_REGISTERED_AND_DISABLED = 2;
	public static final int HOST_ALREADY_REGISTERED_VIA_VCENTER = 3;
	public static final int VCENTER_CONTAINS_REGISTERED_HOST = 4;
	public static final int UUID_DOESNT_MATCH = 5;
	public static final int STOP_MONITOR_FAILED = 6;
	public static final int POSSIBLE_PERMISSION_PROBLEM = 7;
	public static final int UNKNOWN_ERROR = 99;
	
	private int errorType;
	private VSphereServer server;
	private VSphereHost host;
	
	/**
	 * Leaves server, host and cause all null, so handlers must null-check the getters.
	 */
	public VSphereRegistrationException(String message, int errorType){
		this(message, null, null, errorType, null);
	}
	
	public VSphereRegistrationException(String message, VSphereServer server, int errorType){
		this(message, server, null, errorType, null);
	}
	
	public VSphereRegistrationException(String message, VSphereHost host, int errorType){
		this(message, null, host, errorType, null);
	}
	
	public VSphereRegistrationException(String message, int errorType, Throwable cause){
		this(message, null, null, errorType, cause);
	}
	
	/**
	 * Only this constructor can set both server and host at once along with a cause; the others
	 * fill just one of them.
	 */
	public VSphereRegistrationException(String message, VSphereServer server, VSphereHost host, int errorType, Throwable cause){
		super(message, cause);
		this.errorType = errorType;
		this.server = server;
		this.host = host;
	}

	public VSphereServer getServer() {
		return server;
	}

	public VSphereHost getHost() {
		return host;
	}

	public int getErrorType() {
		return errorType;
	}
}
