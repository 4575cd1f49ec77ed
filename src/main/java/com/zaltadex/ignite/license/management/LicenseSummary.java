/*
 * Bundles what a license summary shows: per-product license properties, the products that apply,
 * per-consumer properties, an over-allocation flag, whether virtualization licenses may be
 * allocated, and a last-updated time. Values are stored as passed and returned by the getters
 * without copying. getFilteredLicensePropertiesList is the only method that computes anything,
 * narrowing the license list to the applicable products.
 */
package com.zaltadex.ignite.license.management;

import com.zaltadex.ignite.license.LicenseProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class LicenseSummary {

    private Collection<LicenseProperties> licensePropertiesList;

    private Collection<LicenseProduct> applicableLicenseProducts;

    private List<LicenseConsumerProperties> consumerPropertiesList;

    private boolean licensesOverallocated;

    private boolean allowVmLicenseAllocation;

    private Date lastUpdated;

    public LicenseSummary(
        Collection<LicenseProperties> licensePropertiesList,
        Collection<LicenseProduct> applicableLicenseProducts,
        List<LicenseConsumerProperties> consumerPropertiesList,
        boolean licensesOverallocated,
        boolean allowVmLicenseAllocation,
        Date lastUpdated
    ) {
        this.licensePropertiesList = licensePropertiesList;
        this.applicableLicenseProducts = applicableLicenseProducts;
        this.consumerPropertiesList = consumerPropertiesList;
        this.licensesOverallocated = licensesOverallocated;
        this.allowVmLicenseAllocation = allowVmLicenseAllocation;
        this.lastUpdated = lastUpdated;
    }

    public Collection<LicenseProperties> getLicensePropertiesList() {
        return this.licensePropertiesList;
    }

    public Collection<LicenseProperties> getFilteredLicensePropertiesList() {
        // Builds a new list on each call and keeps the source iteration order, e.g. properties for
        // products A, B, C with applicable products {A, C} yield [A, C].
        List<LicenseProperties> filteredLicensePropertiesList = new ArrayList();
        for (LicenseProperties licenseProperties : this.licensePropertiesList) {
            // Properties whose product is absent from applicableLicenseProducts are dropped.
            if (this.applicableLicenseProducts.contains(licenseProperties.getLicenseProduct())) {
                filteredLicensePropertiesList.add(licenseProperties);
            }
        }

        return filteredLicensePropertiesList;
    }

    public List<LicenseConsumerProperties> getConsumerPropertiesList() {
        return this.consumerPropertiesList;
    }

    public boolean getLicensesOverallocated() {
        return this.licensesOverallocated;
    }

    public boolean getAllowVirtualizationLicenseAllocation() {
        return this.allowVmLicenseAllocation;
    }

    public Date getLastUpdated() {
        return this.lastUpdated;
    }
}
