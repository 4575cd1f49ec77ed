/*
 * Base result of asking one remote repository for data: the repository, a success flag, optional
 * error text and code, server auth type and domain, a new-request flag and an alerts compatibility
 * flag. Subclasses add the payload and can set the protected fields directly. The server and link
 * getters are derived from the repository on each call.
 */
package com.zaltadex.central;

import com.zaltadex.central.util.CentralUtils;

public class RemoteResults {
    protected RemoteRepository remoteRepo;
    protected boolean success;
    protected boolean newReq;
    protected String error;
    /**
     * Kept as Integer so it stays null until setErrorCode is called.
     */
    protected Integer errorCode;
    private String serverAuthType;
    private String serverDomain;
    protected boolean alertsCompatibility;

    public RemoteResults(RemoteRepository rRepo, boolean success) {
        this.remoteRepo = rRepo;
        this.success = success;
    }

	public RemoteRepository getRemoteRepository() {
		return remoteRepo;
	}
	
	public boolean getSuccess() {
		return success;
	}
	
	public Long getRepositoryId() {
		return remoteRepo.getId();
	}
	
	public String getIgniteServer() {
		// Joins server and port with a colon, for example server db1 and port 8080 give db1:8080.
		return remoteRepo.getServer() + ":" + remoteRepo.getPort();
	}
	
	public String getIgniteLink() {
		return CentralUtils.getRemoteIgniteUrl(remoteRepo);
	}
	
	public void setServerAuthType(String serverAuthType) {
		this.serverAuthType = serverAuthType;
	}

	public String getServerAuthType() {
		return serverAuthType;
	}
	
	public void setServerDomain(String serverDomain) {
		this.serverDomain = serverDomain;
	}

	public String getServerDomain() {
		return serverDomain;
	}
	public void setError(String error) {
		this.error = error;
	}
	
	public String getError() {
		return error;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public Integer getErrorCode() {
		return errorCode;
	}
	
	public boolean isNewReq() {
		return newReq;
	}
	
	public void setNewReq(boolean newReq) {
		this.newReq = newReq;
	}
	
	public boolean getAlertsCompatibility() {
		return this.alertsCompatibility;
	}
	
	public void setAlertsCompatibility(boolean alertsCompatibility) {
		this.alertsCompatibility = alertsCompatibility;
	}
}
