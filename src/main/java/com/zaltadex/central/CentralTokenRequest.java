/*
 * Mutable holder for the source host, target host and user agent of a token request, filled by the
 * constructor and changeable through setters with no checks.
 */
package com.zaltadex.central;

public class CentralTokenRequest {
	private String fromHost;
	private String toHost;
	private String userAgent;
	
	public CentralTokenRequest(String fromHost, String toHost, String userAgent){
		this.fromHost = fromHost;
		this.toHost = toHost;
		this.userAgent = userAgent;
	}

	public void setFromHost(String fromHost) {
		this.fromHost = fromHost;
	}

	public String getFromHost() {
		return fromHost;
	}

	public void setToHost(String toHost) {
		this.toHost = toHost;
	}

	public String getToHost() {
		return toHost;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
