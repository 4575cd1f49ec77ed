/*
 * Logs an error naming the target's class and the invoked method, with either the exception's
 * stack trace or a caller message appended; args are ignored.
 */
package com.zaltadex.iwc.core.logging;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIgniteExceptionLogger implements IgniteExceptionLogger {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIgniteExceptionLogger.class);

	@Override
	public void logException(Method method, Object[] args, Object target,
			Exception exception) {
		// A failure while building the text, such as a null target or method, is caught and logged
		// as a warning, so the caller does not receive it.
		try {
			StringBuffer message = new StringBuffer();
			message.append("An unexpected error occurred from ");
			message.append(target.getClass().getName());
			message.append(".");
			message.append(method.getName());
			LOGGER.error(message.toString(), exception);
			
		} catch(Exception e) {
			LOGGER.warn("Error occurred logging exception", e);
		}
		
	}

	@Override
	public void logException(Method method, Object[] args, Object target,
			String message) {
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append("An unexpected error occurred from ");
			buffer.append(target.getClass().getName());
			buffer.append(".");
			buffer.append(method.getName());
			// For target class a.Foo, method run and message "bad" this gives "An unexpected error
			// occurred from a.Foo.run: bad".
			buffer.append(": ").append(message);
			LOGGER.error(buffer.toString());
			
		} catch (Exception e) {
			LOGGER.warn("Error occurred logging exception", e);
		}
		
	}
	
}
