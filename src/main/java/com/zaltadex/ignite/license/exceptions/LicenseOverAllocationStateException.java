/*
 * No-argument LicenseStateException whose fixed message reports that some DPA license is currently
 * over-allocated.
 */
package com.zaltadex.ignite.license.exceptions;

public class LicenseOverAllocationStateException extends LicenseStateException {

    private static final long serialVersionUID = -6441001664421511399L;

    public LicenseOverAllocationStateException() {
        super("One or more DPA licenses is currently over-allocated.");
    }
    
}
