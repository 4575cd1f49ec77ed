/*
 * Carries no state of its own. Its meaning comes entirely from the annotation below: exception
 * code MONITOR_DOWN, ERROR severity and HTTP status UNPROCESSABLE_ENTITY (422), all attached to
 * this DpaException subtype.
 */
package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.DpaExceptionInfo;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.rest.HttpStatus;

@DpaExceptionInfo(exceptionCode = ExceptionCode.MONITOR_DOWN,
      messageSeverity = MessageSeverity.ERROR,
      httpStatus = HttpStatus.UNPROCESSABLE_ENTITY)
public class DatabaseMonitorNotRunningDpaException extends DpaException {

   private static final long serialVersionUID = -250689524391479001L;

}
