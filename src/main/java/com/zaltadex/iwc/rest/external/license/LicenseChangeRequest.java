/*
 * Collects a requested change to one database's performance and VM licenses and turns it into a
 * LicenseAllocationRequest built from the current LicenseSummary. Callers first use the setters.
 * Each performance option (explicit product, auto, remove) clears the other two, and each VM
 * option clears the other. The has-request flags record that a side was touched at all.
 * createAllocationRequest then re-adds other consumers' performance allocations, resolves this
 * database's consumer id, and merges the requested values with what the summary already holds.
 */
package com.zaltadex.iwc.rest.external.license;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseUnit;
import com.zaltadex.ignite.license.management.LicenseAllocationRequest;
import com.zaltadex.ignite.license.management.LicenseConsumerProperties;
import com.zaltadex.ignite.license.management.LicenseSummary;
import com.zaltadex.ignite.license.mapping.LicenseMappingUtils;
import com.zaltadex.ignite.license.mapping.RegisteredDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LicenseChangeRequest {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseChangeRequest.class);
    private final Integer dbId;
    private final DatabaseType dbType;
    /**
     * Starts true and changes only through setValid; createAllocationRequest does not read it.
     */
    private boolean isValid = true;
    private LicenseProduct performanceLicenseProduct;
    private boolean deallocatePerformance = false;
    private boolean autoAllocate = false;
    /**
     * Set by every performance setter and never cleared; while false, createAllocationRequest
     * keeps the performance product already allocated in the summary.
     */
    private boolean hasPerformanceRequest = false;
    private LicenseProduct vmLicenseProduct;
    private boolean deallocateVm = false;
    /**
     * Set by both VM setters and never cleared; while false, the consumer's existing VM flag from
     * the summary is kept.
     */
    private boolean hasVmRequest = false;

    LicenseChangeRequest(Integer dbId, DatabaseType dbType) {
        this.dbId = dbId;
        this.dbType = dbType;
    }

    void setPerformanceLicenseProduct(LicenseProduct performanceLicenseProduct) {
        this.performanceLicenseProduct = performanceLicenseProduct;
        // A null product leaves remove or auto untouched, so null after setDeallocatePerformance
        // still means remove, while still counting as a performance request.
        if (this.performanceLicenseProduct != null) {
            this.deallocatePerformance = false;
            this.autoAllocate = false;
        }
        this.hasPerformanceRequest = true;
    }

    void setVmLicenseProduct(LicenseProduct vmLicenseProduct) {
        this.vmLicenseProduct = vmLicenseProduct;
        if (this.vmLicenseProduct != null) {
            this.deallocateVm = false;
        }
        this.hasVmRequest = true;
    }

    void setDeallocatePerformance() {
        this.deallocatePerformance = true;
        this.performanceLicenseProduct = null;
        this.autoAllocate = false;
        this.hasPerformanceRequest = true;
    }

    void setDeallocateVm() {
        this.deallocateVm = true;
        this.vmLicenseProduct = null;
        this.hasVmRequest = true;
    }

    void setAutoAllocate() {
        this.autoAllocate = true;
        this.performanceLicenseProduct = null;
        this.deallocatePerformance = false;
        this.hasPerformanceRequest = true;
    }

    public boolean isAutoAllocate() {
        return autoAllocate;
    }

    void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    boolean isValid() {
        return isValid;
    }

    /**
     * dbId must be non-null because it is compared with equals. Returns a request for other
     * consumers plus, unless this consumer ends up with no performance license, one allocation for
     * this database.
     */
    LicenseAllocationRequest createAllocationRequest(LicenseSummary summary) throws LicenseRequestWithoutPerformanceException {
        LicenseAllocationRequest request = new LicenseAllocationRequest();

        RegisteredDatabase database = null;
        LicenseConsumerProperties properties = null;

        // A consumer whose registered databases include dbId becomes database/properties; if
        // several match, the last wins. Every other performance-licensed consumer with an
        // allocated product is re-added with its VM flag and key category. The matched consumer is
        // not re-added here.
        for (LicenseConsumerProperties consumerProperties : summary.getConsumerPropertiesList()) {
            boolean notFound = true;
            for (RegisteredDatabase registeredDatabase : consumerProperties.getRegisteredDatabases()) {
                if (dbId.equals(registeredDatabase.getId())) {
                    database = registeredDatabase;
                    properties = consumerProperties;
                    notFound = false;
                    break;
                }
            }
            if (notFound) {
                if (consumerProperties.isPerfLicensed()) {
                    LicenseProduct allocatedPerfLicense = consumerProperties.getAllocatedPerformanceLicenseProduct();
                    if (allocatedPerfLicense != null) {
                        request.addAllocation(consumerProperties.getConsumerId(), consumerProperties.isVmLicensed(),
                                allocatedPerfLicense.getLicenseKeyCategory());
                    }
                }
            }
        }
        // Instance-based units need only dbType and dbId, while instance-group units need the
        // database found in the summary; any other case leaves id null and throws
        // IllegalArgumentException.
        LicenseUnit consumerType = LicenseMappingUtils.getLicenseUnitForDatabaseType(dbType);
        LicenseConsumerId id = null;
        if (consumerType == LicenseUnit.INSTANCES) {
            id = LicenseConsumerId.createInstanceBasedConsumerId(dbType, dbId);
        } else if (consumerType == LicenseUnit.INSTANCE_GROUP && database != null) {
            id = LicenseConsumerId.createInstanceGroupBasedConsumerId(database.getDatabaseType(),
                    database.getServerName(), database.getInstanceNameOnly());
        }
        if (id == null) {
            throw new IllegalArgumentException("Cannot add VM license without a Performance license."); //$NON-NLS-1$
        }

        boolean vm = false;
        boolean existingVm = false;
        // An explicit VM product sets vm. Remove, or a null product, leaves vm false. Only without
        // a VM request is the existing VM flag read from the summary.
        if (hasVmRequest) {
            if (vmLicenseProduct != null) {
                vm = true;
                LOGGER.debug("VM ADD Requested [{}]", vmLicenseProduct);
            } else if (deallocateVm) {
                LOGGER.debug("VM REMOVE Requested");
            }
        } else {
            if (properties != null) {
                existingVm = properties.isVmLicensed();
            }
            LOGGER.debug("VM not requested, use existing [{}]", existingVm);
        }

        boolean perf = false;
        LicenseKeyCategory perfCategory = null;
        if (hasPerformanceRequest) {
            if (performanceLicenseProduct != null) {
                perfCategory = performanceLicenseProduct.getLicenseKeyCategory();
                perf = true;
                LOGGER.debug("Performance ADD Requested [{}]", perfCategory);
            } else if (autoAllocate) {
                if (properties != null) {
                    perfCategory = properties.getDbLicenseProduct().getLicenseKeyCategory();
                    perf = true;
                }
                LOGGER.debug("Performance AUTO Requested [{}]", perfCategory);
            } else if (deallocatePerformance) {
                LOGGER.debug("Performance REMOVE Requested");
            }
        } else {
            if (properties != null) {
                LicenseProduct perfProduct = properties.getAllocatedPerformanceLicenseProduct();
                if (perfProduct != null) {
                    perfCategory = perfProduct.getLicenseKeyCategory();
                    perf = true;
                }
            }
            LOGGER.debug("Performance not requested, use existing [{}]", perfCategory);
        }

        boolean allocate = true;

        // Example: VM add with performance removal gives perf false and vm true, so the exception
        // is thrown. Removal on both sides gives perf false and vm false, so this consumer is left
        // out of the request.
        if (!perf) {
            if (vm) {
                throw new LicenseRequestWithoutPerformanceException();
            } else {
                allocate = false;
                if (existingVm) {
                    LOGGER.debug("Removing Performance and existing VM licenses");
                } else {
                    LOGGER.debug("Removing Performance and VM licenses");
                }
            }
        }

        if (allocate) {
            // existingVm can only be true when no VM request was made, so the current VM license
            // rides along with the new performance allocation.
            if (!vm && existingVm) {
                vm = true;
            }
            request.addAllocation(id, vm, perfCategory);
            LOGGER.debug("Add License Allocation [{}, {}, {}]", id, vm, perfCategory);
        }
        return request;
    }
}
