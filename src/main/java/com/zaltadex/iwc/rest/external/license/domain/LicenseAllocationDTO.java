/*
 * Request body for changing one monitored instance's licenses. It carries the performance and VM
 * product codes as plain strings, with Swagger annotations that document the accepted values for
 * the generated API description.
 */
package com.zaltadex.iwc.rest.external.license.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "LicenseAllocation", description = "An Object that represents a license allocation/deallocation action.")
public class LicenseAllocationDTO {
    /**
     * May be absent. Nothing here checks the string against allowableValues, so turning AUTO,
     * REMOVE or a product code into an action happens in the code that reads this object.
     */
    @ApiModelProperty(value = "The type of database performance license to allocate. (Optional)"
            + "<ul><li>DBSH - Allocate a DBSH license.</li>" + "<li>DBSHDS - Allocate a DBSHDS license.</li>"
            + "<li>DPACAT1 - Allocate a Category One license.</li>"
            + "<li>DPACAT2 - Allocate a Category Two license.</li>"
            + "<li>DPAAzureSQL - Allocate an Azure SQL license.</li>"
            + "<li>DPAUDB - Allocate DB Cloud Licensing.</li>"
            + "<li>AUTO - Allocate the best license for the monitored instance.</li>"
            + "<li>REMOVE - Deallocate the current license if one exists.</li></ul>", allowableValues = "DBSH, DBSHDS, DPACAT1, DPACAT2, DPAAzureSQL, DPAUDB, AUTO, REMOVE", position = 0)
    private String performanceLicenseProduct;

    /**
     * May be absent. REMOVE is listed beside the product codes, and as with the performance field
     * the value is passed on unchecked.
     */
    @ApiModelProperty(value = "The type of VM license to allocate (Optional)"
            + "<ul><li>DPAVM - Allocate a VM license.</li>"
            + "<li>DPAUVM - Allocate a VM Cloud license.</li>"
            + "<li>REMOVE - Deallocate the current VM license if one exists.</li><ul>", allowableValues = "DPAVM, DPAUVM, REMOVE", position = 1)
    private String vmLicenseProduct;

    public String getPerformanceLicenseProduct() {
        return performanceLicenseProduct;
    }

    public void setPerformanceLicenseProduct(String performanceLicenseProduct) {
        this.performanceLicenseProduct = performanceLicenseProduct;
    }

    public String getVmLicenseProduct() {
        return vmLicenseProduct;
    }

    public void setVmLicenseProduct(String vmLicenseProduct) {
        this.vmLicenseProduct = vmLicenseProduct;
    }
}
