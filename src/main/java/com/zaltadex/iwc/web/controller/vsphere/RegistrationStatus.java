package com.zaltadex.iwc.web.controller.vsphere;

/**
 * The progress message of a vSphere registration, update or removal running in the background,
 * read by the page that polls for it.
 */
public class RegistrationStatus {

	/**
	 * volatile so the polling request thread sees each message the background task sets.
	 */
	private volatile String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
