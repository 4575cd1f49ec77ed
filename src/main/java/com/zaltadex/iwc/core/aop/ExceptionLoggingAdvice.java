/*
 * Spring throws advice that hands an exception thrown by an advised method to the injected logger
 * and then returns, so the original exception still propagates to the caller. IgniteException
 * instances are skipped while the ignore flag is true, which is its default.
 */
package com.zaltadex.iwc.core.aop;

import com.zaltadex.iwc.core.exceptions.IgniteException;
import com.zaltadex.iwc.core.logging.IgniteExceptionLogger;

import java.lang.reflect.Method;

import org.springframework.aop.ThrowsAdvice;

/**
 * The ExceptionLoggingAdvice will log an exception that is thrown in a Service-layer class, and throw it again.
 */
public class ExceptionLoggingAdvice implements ThrowsAdvice
{
	private IgniteExceptionLogger exceptionLogger = null;
	private boolean ignoreIgniteExceptions = true;
	
	public void setIgnoreIgniteExceptions(final boolean ignore)
	{
		ignoreIgniteExceptions = ignore;
	}

	public void setExceptionLogger(final IgniteExceptionLogger l) {
		exceptionLogger = l;
	}

	public void afterThrowing(final Method method, final Object[] args, final Object target, final Exception e) throws Throwable {
		if (ignoreIgniteExceptions && e instanceof IgniteException)
			return;
		// With no logger injected the advice does nothing, and the exception reaches the caller
		// untouched.
		if (exceptionLogger != null)
		    exceptionLogger.logException(method, args, target, e);
	}
}
