/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): a licence belongs to another product.
 */
package com.telletix.licensing.gen3.api;

public class DifferentProductLicenseException extends InvalidLicenseException {

    private static final long serialVersionUID = 1L;

    public DifferentProductLicenseException(String message) {
        super(message);
    }

    public DifferentProductLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
