package com.zaltadex.iwc.utils.properties;

import java.util.Properties;

/**
 * Receives notifications of file modifications and errors from a {@link PropertyFileMonitor}.
 */
public interface PropertyFileListener {

	/**
	 * Notifies the listener that we loaded new property values at the first load or changes were made to the property file.
	 * @param originalProperties The original property values.
	 * @param newProperties The new property values.
	 */
	void propertiesChanged(Properties originalProperties, Properties newProperties);

	/**
	 * Notifies the listener of an error accessing the property file.
	 * @param filePath The full path to the file being monitored.
	 * @param t The error.
	 */
	void propertyFileAccessError(String filePath, Throwable t);
	
}
