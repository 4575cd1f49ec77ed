/*
 * Checked exception raised when a stored property value cannot be decoded or decrypted, or fails
 * its salt check.
 */
package com.zaltadex.iwc.cloud.exception;

public class VendorPropertyValidationException extends Exception {

    public VendorPropertyValidationException(String message) {
        super(message);
    }

    public VendorPropertyValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
