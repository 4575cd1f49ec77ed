package com.zaltadex.iwc.utils.properties;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors a properties file for changes and notifies listeners of those changes.
 */
public class PropertyFileMonitor implements Runnable {

    /**
     * Polls one properties file on a daemon thread and notifies listeners of changes, with the
     * given values masked in logs.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyFileMonitor.class);
	public static final long DEFAULT_MONITOR_INTERVAL = 60000L;

	private String filePath;
	private Properties currentProps;
	private long lastModified;
	/**
	 * This field is volatile so that a new interval set from another thread is seen by the monitor
	 * loop at its next sleep.
	 */
	private volatile long monitorInterval = DEFAULT_MONITOR_INTERVAL;
	private List<String> hiddenProperties;
	private Thread internalThread;
	
	private List<PropertyFileListener> listeners = new ArrayList<PropertyFileListener>();
	private Object listenerListMonitor = new Object();
	private Object fileCheckMonitor = new Object();
	
	/**
	 * Convenience constructor
	 * @param filePath The full path to the file to monitor.
	 */
	public PropertyFileMonitor(String filePath) {
		this(filePath, DEFAULT_MONITOR_INTERVAL);
	}
	
	/**
	 * Convenience constructor.
	 * @param filePath The full path to the file to monitor.
	 * @param monitorInterval The monitoring interval in milliseconds.
	 */
	public PropertyFileMonitor(String filePath, long monitorInterval) {
		this(filePath, monitorInterval, null);
	}
	
	/**
	 * Convenience constructor.
	 * @param filePath The full path to the file to monitor.
	 * @param monitorInterval The monitoring interval in milliseconds.
	 * @param threadName The name of the monitor thread (null to accept the default).
	 */
	public PropertyFileMonitor(String filePath, long monitorInterval, String threadName) {
		this(filePath, monitorInterval, threadName, null);
	}
	
	/**
	 * Convenience constructor
	 * @param filePath The full path to the file to monitor.
	 * @param monitorInterval The monitoring interval in milliseconds.
	 * @param threadName The name of the monitor thread (null to accept the default).
	 * @param currentProps The current property values.  These are used to notify listeners of the previous values.
	 */
	public PropertyFileMonitor(String filePath, long monitorInterval, String threadName, Properties currentProps) {
		this(filePath, monitorInterval, threadName, currentProps, null);
	}

	/**
	 * Initializes a new PropertyFileMonitor.
	 * @param filePath The full path to the file to monitor.
	 * @param monitorInterval The monitoring interval in milliseconds.
	 * @param threadName The name of the monitor thread (null to accept the default).
	 * @param currentProps The current property values.  These are used to notify listeners of the previous values.
	 * @param hiddenPropertiesArray The property names to hide when writing properties to the log (i.e., secure values).
	 */
	public PropertyFileMonitor(String filePath,
			long monitorInterval, 
			String threadName, 
			Properties currentProps, 
			String[] hiddenPropertiesArray) {
		
		this.filePath = filePath;
		
		setMonitorInterval(monitorInterval);
		
		if (currentProps != null) {
			// A clone is kept so that later changes by the caller do not alter the baseline used
			// for change detection.
			this.currentProps = (Properties) currentProps.clone();
		}
		
		if ( hiddenPropertiesArray != null && hiddenPropertiesArray.length > 0) {
			hiddenProperties = Arrays.asList(hiddenPropertiesArray);
		}
		
		if ( LOGGER.isInfoEnabled() ) {
			StringBuffer message = new StringBuffer("Initializing PropertyFileMonitor [");
			message.append("file=").append(filePath);
			message.append(", monitorInterval=").append(monitorInterval);
			message.append(", initialProperties=").append( getPropertiesString(this.currentProps) );
			message.append(", hiddenProperties={");
			if ( hiddenProperties != null && !hiddenProperties.isEmpty() ) {
				message.append( hiddenProperties.get(0) );
				for (int i=1; i<hiddenProperties.size(); ++i) {
					message.append(",").append( hiddenProperties.get(i) );
				}
			}
			message.append("}]");
			LOGGER.info( message.toString() );
		}
		
		// The thread starts inside the constructor, so run() can execute before a subclass
		// finishes constructing and before any listener is added.
		internalThread = new Thread(this);
		if ( !StringUtils.isEmpty(threadName) ) {
			internalThread.setName( threadName );
		}
		internalThread.setDaemon(true); // Don't allow monitors to block server shutdown
		internalThread.start();
	}

	/**
	 * Sets the monitoring interval.
	 * @param monitorInterval The number of milliseconds between monitor actions (minimum 10 seconds).
	 */
	public void setMonitorInterval(long monitorInterval) {
		// The minimum is inclusive: an argument of exactly 10000 takes the else branch and logs a
		// warning even though the result is the same.
		if ( monitorInterval > 10000L ) {
			this.monitorInterval = monitorInterval;
		} else {
			LOGGER.warn("Specified monitoring interval [{}] is below minimum. Setting to minimum [10 seconds]", monitorInterval);
			this.monitorInterval = 10000L;
		}
	}
	
	/**
	 * Add a listener to the list of listeners.
	 * @param listener The listener to add.
	 */
	public void addListener(PropertyFileListener listener) {
		if ( listener == null ) {
			return;
		}
		synchronized (listenerListMonitor) {
			// Duplicates are ignored, so a listener is notified at most once per event.
			if ( ! listeners.contains(listener) ) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removes another listener from this object's list of listeners.
	 * @param listener the listener object that is to be removed.
	 */
	public void removeListener(PropertyFileListener listener) {
		if ( listener == null ) {
			return;
		}
		synchronized (listenerListMonitor) {
			listeners.remove(listener);
		}
	}

	private PropertyFileListener[] getListeners() {
		synchronized (listenerListMonitor) {
			// A snapshot is taken so that listeners are called outside the lock and may add or
			// remove listeners during notification.
			return listeners.toArray( new PropertyFileListener[listeners.size()] );			
		}
	}

	/**
	 * Notifies listeners of a file access error.
	 * @param t The error.
	 */
	public void notifyError(Throwable t) {
		try {
			PropertyFileListener[] listeners = getListeners();
			for (int i=0; i<listeners.length; ++i) {
				try {
					listeners[i].propertyFileAccessError(filePath, t);
				} catch (Exception ex) {
					LOGGER.warn("Error in notifying PropertyFileListener of error", ex);
				}
			}
		} catch (Exception ex) {
			LOGGER.warn("Error in notifying PropertyFileListener of error", ex);
		}
	}

	/**
	 * Notifies listeners of a property file change.
	 * @param originalProperties The original property values.
	 * @param newProperties The new property values.
	 */
	public void notifyChange(Properties originalProperties, Properties newProperties) {
		try {
			PropertyFileListener[] listeners = getListeners();
			for (int i=0; i<listeners.length; ++i) {
				try {
					// Each listener gets its own clones, so a listener that mutates them cannot
					// affect currentProps or the other listeners. originalProperties is null on
					// the first load unless initial properties were given, and an empty set is
					// then passed in its place.
					listeners[i].propertiesChanged(
							originalProperties == null ? new Properties() : (Properties)originalProperties.clone(), 
							(Properties)newProperties.clone());
				} catch (Exception ex) {
					LOGGER.warn("Error in notifying PropertyFileListener of change", ex);
				}
			}
		} catch (Exception ex) {
			LOGGER.warn("Error in notifying PropertyFileListener of change", ex);
		}
	}
	
	/**
	 * Write notification of a property file changes to the log file at the debug level.
	 * @param newProperties The new property values.
	 * @param originalProperties The original property values.
	 */
	private void logChange(Properties newProperties, Properties originalProperties) {
		if ( !LOGGER.isDebugEnabled() ) {
			return; // Don't bother formatting a log message we won't write.
		}

		try {			
			StringBuffer logMessage = new StringBuffer("Properties change detected: [");
			logMessage.append("newProperties=").append( getPropertiesString(newProperties) );
			logMessage.append(", oldProperties=").append( getPropertiesString(originalProperties) );
			logMessage.append("]");

			LOGGER.debug( logMessage.toString() );
		} catch (Exception e) {
			LOGGER.warn("Error logging properties change [filePath={}]: {}", filePath, e);
		}
	}

	/**
	 * Creates a string representation of the specified properties, masking the hidden properties.
	 */
	private String getPropertiesString(Properties properties) {
		if ( properties != null ) {
			if ( hiddenProperties != null && !hiddenProperties.isEmpty() ) {
				StringBuffer value = new StringBuffer("{");
				// Raw cast: Properties keys are Objects, so a non-String key would raise
				// ClassCastException here.
				for (String propertyName : (Set<String>) (Set) properties.keySet() ) {
					String propertyValue;
					if ( hiddenProperties.contains(propertyName) ) {
						propertyValue = "*****";
					} else {
						propertyValue = properties.getProperty(propertyName);
					}
					value.append(propertyName).append("=").append(propertyValue).append(",");
				}
				value.append("}");
				return value.toString();
			} else {
				return properties.toString();
			}
		}
		return "null";
	}

	/**
	 * This is the method that is actually executed in the thread.
	 */
	@Override
	public void run() {
		while(true) {
			
			runFileCheck();

			try {
				// An interrupt never stops this loop; only JVM shutdown ends the daemon thread.
				Thread.sleep(monitorInterval);
			} catch (InterruptedException ex) {
				// Ignore and keep running...
			}

		}
	}

	/**
	 * Execute a file check, notifying listeners of any error or change.
	 */
	public void runFileCheck() {
		// This lock serializes the polling thread with direct callers, so currentProps and
		// lastModified are updated by one check at a time.
		synchronized (fileCheckMonitor) {
			boolean hasListeners = false;
			synchronized (listenerListMonitor) {
				hasListeners = ( ! listeners.isEmpty() );
			}

			// No point in continuing if we still don't have listeners
			if (hasListeners) {
				try {
					File propertyFile = getPropertyFile();		
					long lastModified = propertyFile.lastModified();
					
					// Check for a change in the file and load the new values
					if ( lastModified == 0L || this.lastModified != lastModified ) { // 0 indicates not found
						Properties newProperties = FileUtils.getProperties( filePath );
						if ( newProperties != null ) {
							// A change is raised only when the contents differ; a touched file
							// with identical values produces no notification.
							if ( ! newProperties.equals(currentProps) ) {
								
								// Provide a way to log changes...
								logChange(newProperties, currentProps);
								
								// Loop through listeners and notify of setting change.
								notifyChange(currentProps, newProperties);
								
								// Set current to new properties
								currentProps = newProperties;
							}
						} else {
							throw new Exception("Properties from file [" + filePath + "] is null");
						}
					}
					// This is skipped when an exception is thrown, so a failed load is retried on
					// the next check.
					this.lastModified = lastModified;
				} catch (Exception ex) {
					
					LOGGER.warn( "Error in monitoring property file [{}]: {}", filePath, ex );
					
					// Loop through listeners and notify of error
					notifyError(ex);
				}
			}
		}
	}

	/**
	 * Gets a reference to the property file.
	 * @return The property file.
	 */
	private File getPropertyFile() {
		File propertyFile = new File(filePath);
		// The fallback checks FileUtils.getResourceFile when the path does not exist on disk; the
		// result is used only if that resource file exists.
		if ( !propertyFile.exists() ) { // Check for property file in the jar
			File resourceFile = FileUtils.getResourceFile(filePath);
			if ( resourceFile != null && resourceFile.exists() ) {
				propertyFile = resourceFile;
			}
		}
		return propertyFile;
	}

}
