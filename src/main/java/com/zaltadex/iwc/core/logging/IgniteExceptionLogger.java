/*
 * Logs a failure raised by a method on a target, given either the exception or a message.
 */
package com.zaltadex.iwc.core.logging;

import java.lang.reflect.Method;

public interface IgniteExceptionLogger {
	
	public void logException(Method method, Object[] args, Object target, Exception exception);
	public void logException(Method method, Object[] args, Object target, String message);

}
