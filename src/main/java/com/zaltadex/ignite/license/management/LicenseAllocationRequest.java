/*
 * Collects the license state wanted for each consumer. Each addAllocation call turns a key
 * category and a virtualization flag into a LicenseState through LicenseMappingUtils and stores it
 * under the consumer id. getAllocationRequestMap then hands over the internal map itself, not a
 * copy.
 */
package com.zaltadex.ignite.license.management;

import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseState;
import com.zaltadex.ignite.license.mapping.LicenseMappingUtils;

import java.util.HashMap;
import java.util.Map;

public class LicenseAllocationRequest {

    private Map<LicenseConsumerId, LicenseState> consumerStateRequestMap;

    public LicenseAllocationRequest() {
        consumerStateRequestMap = new HashMap<>();
    }

    public void addAllocation(LicenseConsumerId consumerId, boolean virtualized, LicenseKeyCategory licenseKeyCategory) {
        LicenseState requestedState = LicenseMappingUtils.getLicenseStateForLicenseKeyCategory(licenseKeyCategory, virtualized);
        // A second call for the same consumer id replaces that consumer's earlier requested state.
        consumerStateRequestMap.put(consumerId, requestedState);
    }

    public Map<LicenseConsumerId, LicenseState> getAllocationRequestMap() {
        return consumerStateRequestMap;
    }
}
