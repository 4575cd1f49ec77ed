/*
 * Unchecked exception for demo mode; the no-argument constructor takes its message from a system
 * property, so the message is null when that property is unset.
 */
package com.zaltadex.iwc.demo.exception;

public class DemoModeException extends RuntimeException {

    private static final long serialVersionUID = -8881232909598541500L;

    public DemoModeException() {
        this(System.getProperty("com.zaltadex.ignite.demoModeMsg"));
    }

    public DemoModeException(String message) {
        super(message);
    }

    public DemoModeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DemoModeException(Throwable cause) {
        super(cause);
    }

    public DemoModeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
