/*
 * Checked through DpaException, and reports an invalid refresh token with error severity and HTTP
 * 401 through its annotation. Callers can raise it with no arguments, with a specific exception
 * code, or around a causing exception.
 */
package com.zaltadex.iwc.data.tokenauthentication.exceptions;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.DpaExceptionInfo;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.rest.HttpStatus;

@DpaExceptionInfo(exceptionCode = ExceptionCode.INVALID_REFRESH_TOKEN, messageSeverity = MessageSeverity.ERROR, httpStatus = HttpStatus.UNAUTHORIZED)
public class InvalidTokenException extends DpaException {
   private static final long serialVersionUID = 5942821978209092972L;

   public InvalidTokenException() {
      super();
   }
   
   public InvalidTokenException(ExceptionCode code) {
      super(code);
   }
   
	/**
	 * Only the cause is passed on; the other three DpaException arguments are null.
	 */
	public InvalidTokenException(Exception e) {
      super(null, null, null, e);
	}
}
