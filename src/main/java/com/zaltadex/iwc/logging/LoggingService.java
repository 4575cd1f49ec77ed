package com.zaltadex.iwc.logging;

import com.telletix.dpa.logging.LogLevel;

/**
 * Interface for services responsible for managing Slf4j-based logging. Allows
 * the Logger level for loggers to be viewed and set at runtime.
 */
public interface LoggingService {

	/**
	 * Get the level of the named Logger.
	 *
	 * @param loggerName The name of the Logger.
	 * @return The current level of the Logger.
	 */
	public LogLevel getLoggerLevel(String loggerName);

	/**
	 * Set the level of the named Logger to a new value.
	 * <p>
	 * The previous level of the Logger is returned.
	 *
	 * @param loggerName The name of the Logger.
	 * @param newLevel The new log level of the Logger.
	 * @return The previous level of the Logger.
	 */
	public LogLevel setLoggerLevel(String loggerName, LogLevel newLevel);

	/**
	 * Set the level of the Loggers assigned to the specified application
	 * component.
	 * <p>
	 * If more than one logger has been assigned to the component, the level is
	 * set to the same value for all assigned loggers. If the component name is
	 * invalid or no loggers have been assigned to the component, the method returns
	 * without making a change.
	 * <p>
	 * The previous level of the last Logger updated is returned.
	 *
	 * @param component The name of the component.
	 * @param newLevel The new log level of the component's Loggers.
	 * @return The previous level of the Logger.
	 */
	public LogLevel setLoggerLevelForComponent(String component, LogLevel newLevel);

	/**
	 * Get the names of the components available.
	 * <p>
	 * This value can be used with the {@link #setLoggerLevelForComponent(String, LogLevel)}
	 * method to specify a component. The value can also be presented in a UI to allow
	 * a user to choose a component to update.
	 *
	 * @return A comma-separated list of available component names.
	 */
	public String getLoggingComponents();

}
