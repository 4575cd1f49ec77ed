package com.zaltadex.iwc.alerts.tasks;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.notification.AlertSupport;

import java.util.Map;

/**
 * The base interface for all implementations of alert definitions.  An Alert is generally an 
 * arbitrary piece of code that can be configured, scheduled, and run to perform monitoring of the 
 * database.  The normal cycle for executing an alert is:
 * <ol>
 * <li>Create an instance of Alert via its class name</li>
 * <li>Configure the alert with specific database, schedule, etc.</li>
 * <li>Execute the alert to determine what the alert is monitoring</li>
 * <li>Process the alert results (generate alert records, fire notifications, etc).</li>
 * </ol>
 */
public interface AlertTask extends AlertSupport, Runnable {
	
    /**
     * Execute the alert.  This method should not do any notification, but simply execute whatever
     * logic produces the alert result.
     */
	public void execute();
	
	/**
	 * Execute the alert in test mode.
	 */
	public void executeAsTest();
	
	/**
	 * The result type defines the set of values this alert can return.
	 */
	public AlertResultType getResultType();

	/**
	 * Indicates whether or not this alert supports multiple return values.  If this returns
	 * <code>false</code> then only a single value will be returned.
	 */
	public boolean containsMultipleResults();
	
	/**
	 * Indicates whether or not this alert supports the specified database type.
	 */
	public boolean supportsDatabaseType(DatabaseType databaseType);

    /**
     * Perform any processing of the result of the alert. Returns true if the processor took 
     * some action or false if not. For instance, if the alert fires an email, then this should
     * return true after firing the email.
     */    
    public boolean processAlert();
	
    /**
     * Determines if the alert is broken.  This is generally set when there are unexpected errors
     * running the alert such as if the database is down or repository connection failed.
     */
    public boolean isBroken();
    
    /**
     * The state indicating whether this alert is currently being executed or not.
     */
    public AlertTaskState getState();
    
    /**
     * Whether this task may currently run.
     */
    public boolean isAllowedToRun();

    /**
     * Returns the execution parameters for this AlertTask.
     */
	public Map<String, String> getExecutionParameters();
}
