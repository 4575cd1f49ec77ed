/*
 * Wraps a failure to save allocation state as a LicenseStateException, putting the cause's
 * toString() into the message and also keeping it as the chained cause.
 */
package com.zaltadex.ignite.license.exceptions;

public class LicenseAllocationPersistenceException extends LicenseStateException {

    private static final long serialVersionUID = -5946434012582301657L;

    public LicenseAllocationPersistenceException(Throwable cause) {
        super(
                "An error occurred while saving the license allocation state to the Repository [error="
                        + cause + "]",
                cause);
    }
}
