/*
 * Abstract checked base for license state failures, so one catch covers the allocation,
 * over-allocation and persistence exceptions; it adds nothing beyond message and cause.
 */
package com.zaltadex.ignite.license.exceptions;

public abstract class LicenseStateException extends Exception {

    private static final long serialVersionUID = 8235070734756677273L;

    public LicenseStateException(String message) {
        super(message);
    }

    public LicenseStateException(String message, Throwable cause) {
        super(message, cause);
    }

}
