/*
 * Maps component names to semicolon-separated lists of logger names and changes Slf4j logger
 * levels at runtime, handing single-logger reads and writes to LoggingUtils. setComponentMap
 * supplies the table, setLoggerLevelForComponent splits one component's entry and sets each listed
 * logger in turn, and getLoggingComponents builds a comma-separated list of the map's keys once
 * and caches it.
 */
package com.zaltadex.iwc.logging;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.logging.LogLevel;
import com.telletix.dpa.logging.LoggingUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingServiceImpl implements LoggingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingUtils.class);

	private Map<String, String> componentMap = new HashMap<>();
	private String componentNames = null;

	public LoggingServiceImpl() {
	}

	/**
	 * A null map is ignored and the current one is kept. Call this before getLoggingComponents,
	 * because that list is cached once built and is not rebuilt here.
	 */
	public void setComponentMap(Map<String, String> newComponentMap) {
		if (newComponentMap != null) {
			componentMap = newComponentMap;
		}
	}

	/**
	 * Example: the value "a.b;c.d" yields {"a.b", "c.d"}. An unknown component or an empty value
	 * yields an empty array, so callers can loop without a null check.
	 */
	private String[] getComponentLoggers(String component) {
		// get the logger values
		String loggers = componentMap.get(component);

		if (!StringUtils.isEmpty(loggers)) {
			return loggers.split(";");
		} else {
			return new String[0];
		}
	}

	public LogLevel getLoggerLevel(String loggerName) {
		return LoggingUtils.getLoggerLevel(loggerName);
	}

	public LogLevel setLoggerLevel(String loggerName, LogLevel newLogLevel) {
		return LoggingUtils.setLoggerLevel(loggerName, newLogLevel);
	}

	/**
	 * Returns null when the component has no loggers; otherwise returns the previous level of the
	 * last logger in split order.
	 */
	public LogLevel setLoggerLevelForComponent(String component, LogLevel newLogLevel) {
		LOGGER.info("Setting logger level from component [{}] to [{}]", component, newLogLevel);

		LogLevel previousLevel = null;

		String[] componentLoggers = getComponentLoggers(component);

		if (componentLoggers.length > 0) {
			for (int i = 0; i < componentLoggers.length; i++) {
				// there may be more than 1, but we'll use the most recent as our return value
				previousLevel = setLoggerLevel(componentLoggers[i], newLogLevel);
			}
		} else {
			LOGGER.info("No loggers have been set for component [{}]", component);
		}

		return previousLevel;
	}

	public String getLoggingComponents() {
		// if not already set build it
		if (componentNames == null) {
			StringBuffer sb = new StringBuffer();

			Iterator<String> iterator = componentMap.keySet().iterator();
			while (iterator.hasNext()) {
				// order is not guaranteed, so up to the caller to order if needed
				sb.append(",").append(iterator.next());
			}

			componentNames = sb.toString();

			// The loop puts a comma before every name, so this drops the leading one, e.g. ",x,y"
			// becomes "x,y". An empty map leaves "" as is.
			if (componentNames.length() > 1) {
				componentNames = componentNames.substring(1);
			}
		}

		return componentNames;
	}

}
