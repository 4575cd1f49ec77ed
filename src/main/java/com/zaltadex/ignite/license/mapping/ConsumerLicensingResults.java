/*
 * Holds the outcomes of one consumer's performance and virtualization licensing attempts, each a
 * ConsumerLicensingResult fixed at construction.
 */
package com.zaltadex.ignite.license.mapping;

class ConsumerLicensingResults {
    private ConsumerLicensingResult performanceResult;
    private ConsumerLicensingResult virtualizationResult;

    ConsumerLicensingResults(ConsumerLicensingResult performanceResult, ConsumerLicensingResult virtualizationResult) {
        this.performanceResult = performanceResult;
        this.virtualizationResult = virtualizationResult;
    }

    ConsumerLicensingResult getPerformanceLicenseResult() {
        return this.performanceResult;
    }

    ConsumerLicensingResult getVirtualizationLicenseResult() {
        return this.virtualizationResult;
    }

    /**
     * True if either attempt newly allocated units; ALREADY_LICENSED, NOT_ATTEMPTED or
     * INSUFFICIENT_UNITS on both sides give false.
     */
    boolean getLicenseUnitsAllocated() {
        return performanceResult == ConsumerLicensingResult.UNITS_ALLOCATED
            || virtualizationResult == ConsumerLicensingResult.UNITS_ALLOCATED;
    }
}
