/*
 * Every repository operation call of the central service answers with this; JAXB fills it through
 * the empty constructor and setters, server code through the two-argument constructor.
 */
package com.zaltadex.iwc.webservice.repo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of a repository operation: a result code (HTTP-like, e.g. 200, 400, 500) and a message.
 */
@XmlRootElement( name = "RepositoryOperationResponse" )
public class RepositoryOperationResponse implements Serializable {

	private static final long serialVersionUID = -4514287722915540417L;

	/**
	 * Stays 0 when never set or when absent from the received XML or JSON.
	 */
	private int code;

	private String message;

	public RepositoryOperationResponse() {
	}

	public RepositoryOperationResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [code=" + code + ", message=" + message + "]";
	}
}
