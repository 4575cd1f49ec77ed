/*
 * Unchecked exception with no message of its own. Its annotation maps it to exception code
 * MONITOR_DOWN, INFO severity and HTTP status 422 Unprocessable Entity.
 */
package com.zaltadex.idc.database.exceptions;

import com.zaltadex.ignite.common.exceptions.DpaExceptionInfo;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.rest.HttpStatus;

@DpaExceptionInfo(exceptionCode = ExceptionCode.MONITOR_DOWN, 
				  messageSeverity = MessageSeverity.INFO,
				  httpStatus = HttpStatus.UNPROCESSABLE_ENTITY)
public class DatabaseMonitorNotRunningException extends RuntimeException {

	private static final long serialVersionUID = -2506895243910479001L;
}
