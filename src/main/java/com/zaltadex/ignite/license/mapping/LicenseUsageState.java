package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.license.LicenseProduct;

/**
 * Reports the current LicenseUsageState for specific LicenseProducts.
 *
 */
class LicenseUsageState {

    /**
     * Snapshot of a single product's usage; values are copied in and do not follow later
     * allocation changes.
     */
    private LicenseProduct product;

    private boolean exists;

    private int totalUnits;

    private int unitsConsumed;

    /**
     * Taken as reported by the caller; the constructor does not derive it from totalUnits and
     * unitsConsumed.
     */
    private boolean overAllocated;

    public LicenseUsageState(
            LicenseProduct product,
            boolean exists,
            int totalUnits,
            int unitsConsumed,
            boolean overAllocated) {

        this.product = product;
        this.exists = exists;
        this.totalUnits = totalUnits;
        this.unitsConsumed = unitsConsumed;
        this.overAllocated = overAllocated;
    }

    public LicenseProduct getProduct() {
        return product;
    }

    /**
     * Returns if the product exists or not.
     *
     * @return If the product exists on a license or not.
     */
    public boolean isExists() {
        return exists;
    }

    /**
     * Returns the total number of units that are configured for this product
     *
     * @return A count of the total number of units that have been configured
     */
    public int getTotalUnits() {
        return totalUnits;
    }

    /**
     * Returns the total number of units that are consumed by the product
     * @return A count of the total number of units that have been counted by a consumer
     */
    public int getUnitsConsumed() {
        return unitsConsumed;
    }

    /**
     * Returns if the product is over allocated or not.
     *
     * @return If the product is over allocated or not.
     */
    public boolean isOverAllocated() {
        return overAllocated;
    }
}
