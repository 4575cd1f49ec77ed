/*
 * Checked exception whose message always comes from the given ExceptionCode, which it also keeps
 * so a caller can read the code back; the second constructor also records the underlying cause.
 */
package com.zaltadex.iwc.utils.domain;

import com.zaltadex.ignite.common.exceptions.ExceptionCode;

public class HeapDumpException extends Exception {
	private static final long serialVersionUID = -8241791804390116377L;
	private final ExceptionCode exceptionCode;

	public HeapDumpException(ExceptionCode exceptionCode) {
		super(exceptionCode.getMessage());
		this.exceptionCode = exceptionCode;
	}
	
	public HeapDumpException(ExceptionCode exceptionCode, Throwable t) {
		super(exceptionCode.getMessage(), t);
		this.exceptionCode = exceptionCode;
	}

	public ExceptionCode getExceptionCode() {
		return this.exceptionCode;
	}

}
