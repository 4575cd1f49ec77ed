package com.zaltadex.iwc.webservice.logging;

import java.util.logging.Logger;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.interceptor.LoggingOutInterceptor;

/**
 * Logs the outbound messages of the central web service clients under this class's logger, so
 * their logging can be switched on its own.
 */
public class LogOutInterceptor extends LoggingOutInterceptor {

	private static final Logger LOGGER = LogUtils.getLogger(LogOutInterceptor.class);

	/**
	 * CXF's logging interceptor writes through getLogger, so this override routes outbound
	 * messages to this class's own log category.
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}
}
