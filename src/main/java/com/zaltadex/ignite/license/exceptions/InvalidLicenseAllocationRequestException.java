/*
 * Checked LicenseStateException signalling that granting an allocation request would
 * over-provision licensing. It carries the request, the products that would be over-allocated and
 * a last-license-state-update value, each exposed unchanged through a getter. The message is
 * fixed, so every detail sits in the fields.
 */
package com.zaltadex.ignite.license.exceptions;

import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.management.LicenseAllocationRequest;

import java.util.List;

public class InvalidLicenseAllocationRequestException extends LicenseStateException {

    private static final long serialVersionUID = 7005253871434548233L;

    private LicenseAllocationRequest request;

    private List<LicenseProduct> overallocatedProducts;
    
    private long lastLicenseStateUpdate;

    public InvalidLicenseAllocationRequestException(LicenseAllocationRequest request, List<LicenseProduct> overallocatedProducts, long lastLicenseStateUpdate) {
        super("License allocation request would cause over-provisioned licensing state.");
        this.request = request;
        // The product list reference is kept as given, not copied.
        this.overallocatedProducts = overallocatedProducts;
        this.lastLicenseStateUpdate = lastLicenseStateUpdate;
    }

    public LicenseAllocationRequest getLicenseAllocationRequest() {
        return request;
    }

    public List<LicenseProduct> getOverallocatedProducts() {
        return overallocatedProducts;
    }

    public long getLastLicenseStateUpdateTime() {
        return lastLicenseStateUpdate;
    }

}
