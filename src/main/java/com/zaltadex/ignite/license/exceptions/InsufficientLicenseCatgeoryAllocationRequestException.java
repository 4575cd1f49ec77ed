/*
 * Checked LicenseStateException raised when an allocation request includes consumers whose license
 * category is insufficient. It keeps the request, the list of those consumers and a
 * last-license-state-update value, and returns each unchanged through a getter. The message is
 * fixed, so every detail lives only in these fields.
 */
package com.zaltadex.ignite.license.exceptions;

import com.zaltadex.ignite.license.management.LicenseAllocationRequest;
import com.zaltadex.ignite.license.mapping.LicenseConsumer;

import java.util.List;

public class InsufficientLicenseCatgeoryAllocationRequestException extends LicenseStateException {

    private static final long serialVersionUID = 5695009895307844483L;

    private LicenseAllocationRequest request;

    private List<LicenseConsumer> insufficientLicenseCategoryConsumers;

    private long lastLicenseStateUpdate;

    /**
     * The list reference is stored as given, not copied, so later changes to it by the thrower
     * show through getInsufficientLicenseCategoryConsumers().
     */
    public InsufficientLicenseCatgeoryAllocationRequestException(LicenseAllocationRequest request, List<LicenseConsumer> insufficientLicenseCategoryConsumers, long lastLicenseStateUpdate) {
        super("License allocation request contains insufficient license categories.");
        this.request = request;
        this.insufficientLicenseCategoryConsumers = insufficientLicenseCategoryConsumers;
        this.lastLicenseStateUpdate = lastLicenseStateUpdate;
    }

    public LicenseAllocationRequest getLicenseAllocationRequest() {
        return request;
    }

    public List<LicenseConsumer> getInsufficientLicenseCategoryConsumers() {
        return this.insufficientLicenseCategoryConsumers;
    }

    /**
     * Returns the long exactly as passed to the constructor; no unit or clock is applied here.
     */
    public long getLastLicenseStateUpdateTime() {
        return lastLicenseStateUpdate;
    }

}
