/*
 * Defines the exception for SQL naming errors, carrying an ExceptionCode; the annotation gives it
 * ERROR severity and an UNPROCESSABLE_ENTITY HTTP status.
 */
package com.zaltadex.iwc.sqlstatement.exceptions;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.DpaExceptionInfo;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.core.exceptions.IgniteException;
import com.telletix.dpa.rest.HttpStatus;

@DpaExceptionInfo(messageSeverity = MessageSeverity.ERROR, httpStatus = HttpStatus.UNPROCESSABLE_ENTITY)
public class SQLNamingException extends DpaException implements IgniteException
{
  public SQLNamingException(ExceptionCode code)
  {
    super(code);
  }

  /**
   * Lets the caller pass an HTTP status other than the annotation's; the middle superclass
   * argument is passed as null.
   */
  public SQLNamingException(ExceptionCode exceptionCode, HttpStatus httpStatus) {
    super(exceptionCode, null, httpStatus);
  }
}
