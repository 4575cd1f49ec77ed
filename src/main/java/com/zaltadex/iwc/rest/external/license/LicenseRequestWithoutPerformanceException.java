/*
 * Checked exception thrown when a change would give an instance a VM license but no performance
 * license.
 */
package com.zaltadex.iwc.rest.external.license;

public class LicenseRequestWithoutPerformanceException extends Exception {
    private static final long serialVersionUID = -6409593833170964336L;

    public LicenseRequestWithoutPerformanceException() {
        super("Cannot add VM license without a Performance license."); //$NON-NLS-1$
    }

}
