/*
 * Reports, for one license product and its category, how many units are available and how many are
 * in use. The values are set one by one through the setters and read back through the getters.
 */
package com.zaltadex.iwc.rest.external.license.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Totals of one installed license product: units available and units in use.
 */
@ApiModel(value = "LicenseSummary", description = "An Object that contains the available and consumed amounts of an installed license.")
public class LicenseSummaryDTO {
    /**
     * The API annotations are on the getters rather than on these fields, so the documented names
     * and order come from the getter properties.
     */
    private String licenseProduct;
    private String licenseCategory;
    /**
     * Plain ints default to 0, so a summary that was never filled shows zero available and zero
     * consumed rather than null.
     */
    private int licensesAvailable;
    private int licensesConsumed;

    @ApiModelProperty(value = "The license product.", position = 0)
    public String getLicenseProduct() {
        return licenseProduct;
    }

    public void setLicenseProduct(String licenseProduct) {
        this.licenseProduct = licenseProduct;
    }

    @ApiModelProperty(value = "The license category of the product.", position = 1)
    public String getLicenseCategory() {
        return licenseCategory;
    }

    public void setLicenseCategory(String licenseCategory) {
        this.licenseCategory = licenseCategory;
    }

    @ApiModelProperty(value = "The number of licenses available for use.", position = 2)
    public int getLicensesAvailable() {
        return licensesAvailable;
    }

    public void setLicensesAvailable(int licensesAvailable) {
        this.licensesAvailable = licensesAvailable;
    }

    @ApiModelProperty(value = "The number of licenses in use.", position = 3)
    public int getLicensesConsumed() {
        return licensesConsumed;
    }

    public void setLicensesConsumed(int licensesConsumed) {
        this.licensesConsumed = licensesConsumed;
    }

    /**
     * Uses the runtime simple class name, so a subclass prints its own name. E.g. product "P",
     * category "C", 5 available and 2 consumed give LicenseSummaryDTO [licenseProduct='P',
     * licenseCategory='C', licensesAvailable=5, licensesConsumed=2].
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " [licenseProduct='" + licenseProduct + "', licenseCategory='" + licenseCategory + "', licensesAvailable="
                + licensesAvailable + ", licensesConsumed=" + licensesConsumed + "]";
    }
}
