package com.zaltadex.iwc.logging;

/**
 * Management interface exposing the logging service. Levels are passed by name as strings so that
 * a management client can send them as plain text.
 */
public interface LoggingServiceManagerMBean {

	/**
	 * Set the level of the named Logger to a new value.
	 *
	 * @param loggerName The name of the Logger.
	 * @param level The name of the new log level of the Logger.
	 */
	void setLoggerLevel(String loggerName, String level);

	/**
	 * Set the level of the Loggers assigned to the specified application component.
	 * <p>
	 * If more than one logger has been assigned to the component, the level is set to the
	 * same value for all assigned loggers. If the component name is invalid or no loggers
	 * have been assigned to the component, the method returns without making a change.
	 *
	 * @param component The name of the component.
	 * @param level The name of the new log level of the component's Loggers.
	 */
	void setLoggerLevelForComponent(String component, String level);

	/**
	 * Get the names of the components available.
	 * <p>
	 * This value can be used with the {@link #setLoggerLevelForComponent(String, String)}
	 * method to specify a component.
	 * </p>
	 *
	 * @return A String containing a comma-separated list of available component names.
	 */
	String getLoggingComponents();

}
