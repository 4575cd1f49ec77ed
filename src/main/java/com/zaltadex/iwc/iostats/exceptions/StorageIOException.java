/*
 * Abstract base for storage I/O failures, whose constructors forward a message, a cause or both to
 * IgniteRuntimeException.
 */
package com.zaltadex.iwc.iostats.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * Being abstract, it is thrown only through subclasses such as DatabaseFileNotFoundException.
 */
public abstract class StorageIOException extends IgniteRuntimeException {
	private static final long serialVersionUID = 7053388034448392132L;
	
	public StorageIOException(String message) {
		super(message);
	}
	
	public StorageIOException(Throwable cause) {
		super(cause);
	}
	
	public StorageIOException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
