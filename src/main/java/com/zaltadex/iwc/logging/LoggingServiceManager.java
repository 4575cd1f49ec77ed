/*
 * Management bean that takes level names as strings, converts them with LogLevel.fromName and
 * passes them to the injected LoggingService. setLoggingService must be called before any
 * operation.
 */
package com.zaltadex.iwc.logging;

import com.telletix.dpa.logging.LogLevel;

/**
 * Management service for Slf4j logging.
 */
public class LoggingServiceManager implements LoggingServiceManagerMBean {

	private LoggingService loggingService;

	public void setLoggingService(LoggingService newLoggingService) {
		loggingService = newLoggingService;
	}

	@Override
	public String getLoggingComponents() {
		return loggingService.getLoggingComponents();
	}

	@Override
	public void setLoggerLevel(String loggerName, String newLevel) {
		// The previous level that the service returns is discarded.
		loggingService.setLoggerLevel(loggerName, LogLevel.fromName(newLevel));
	}

	@Override
	public void setLoggerLevelForComponent(String component, String newLevel) {
		loggingService.setLoggerLevelForComponent(component, LogLevel.fromName(newLevel));
	}
}
