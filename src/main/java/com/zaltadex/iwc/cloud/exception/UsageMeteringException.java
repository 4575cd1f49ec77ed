/*
 * Checked exception for failures while collecting, sending or recording hourly usage metering
 * data.
 */
package com.zaltadex.iwc.cloud.exception;

public class UsageMeteringException extends Exception {

    public UsageMeteringException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsageMeteringException(String message) {
        super(message);
    }

    public UsageMeteringException(Throwable cause) {
        super(cause);
    }

}
