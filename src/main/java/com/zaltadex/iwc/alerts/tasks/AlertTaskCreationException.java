/*
 * Checked exception for failures creating an alert task; the className argument appears only in
 * the message built by the cause-wrapping constructor.
 */
package com.zaltadex.iwc.alerts.tasks;

public class AlertTaskCreationException extends Exception {

    private static final long serialVersionUID = -4072506116557738666L;

    public AlertTaskCreationException(String className, String message) {
        super(message);
    }
    
    public AlertTaskCreationException(String className, Throwable cause) {
        super("The following error occurred creating an Alert task for class ["+className+"]: " 
            + cause, cause);
    }
}
