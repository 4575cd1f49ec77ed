/*
 * A plain holder for a service error: the two-argument constructor fills both fields for server
 * code, JAXB uses the empty constructor and the setters, and toString prints the code before the
 * message.
 */
package com.zaltadex.iwc.webservice.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error body of the central web service: a message and a numeric central error code (100 and up).
 */
@XmlRootElement( name = "CentralError" )
public class CentralError implements Serializable {

	private static final long serialVersionUID = 6010528236359254981L;

	private String errorMessage;

	private int errorCode;

	/**
	 * JAXB needs this to create the object before setting properties from XML.
	 */
	public CentralError() {
	}

	public CentralError(String errorMessage, int errorCode) {
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [errorCode=" + errorCode + ", errorMessage=" + errorMessage + "]";
	}
}
