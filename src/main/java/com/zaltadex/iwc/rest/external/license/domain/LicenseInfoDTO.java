/*
 * Read-only response describing the licenses one monitored instance holds. Jackson builds it
 * through the annotated constructor, or code builds it directly. Swagger documents it through the
 * annotated getters, and the class has no setters.
 */
package com.zaltadex.iwc.rest.external.license.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "LicenseInfo", description = "An Object that contains license information for a monitored instance.")
public class LicenseInfoDTO {
    private String serverName;
    private String performanceProduct;
    private String vmProduct;
    private boolean overLicensed;

    /**
     * The JSON names performanceLicenseProduct and vmLicenseProduct map onto shorter field names,
     * and the getters expose the same JSON names, so written and read forms match. Because
     * overLicensed is a primitive, a missing value becomes false under Jackson's default settings.
     */
    @JsonCreator
    public LicenseInfoDTO(@JsonProperty("serverName") String serverName,
            @JsonProperty("performanceLicenseProduct") String performanceProduct, @JsonProperty("vmLicenseProduct") String vmProduct,
            @JsonProperty("overLicensed") boolean overLicensed) {
        this.serverName = serverName;
        this.performanceProduct = performanceProduct;
        this.vmProduct = vmProduct;
        this.overLicensed = overLicensed;
    }

    @ApiModelProperty(value = "The name of the database instance.", position = 0)
    public String getServerName() {
        return serverName;
    }

    @ApiModelProperty(value = "The type of database performance license allocated or null if no license is allocated.", allowableValues = "DBSH, DBSHDS, DPACAT1, DPACAT2, DPAAzureSQL, DPAUDB", position = 1)
    public String getPerformanceLicenseProduct() {
        return performanceProduct;
    }

    @ApiModelProperty(value = "The type of VM license allocated or null if no VM license is allocated.", allowableValues = "DPAVM, DPAUVM", position = 2)
    public String getVmLicenseProduct() {
        return vmProduct;
    }

    /**
     * True when the assigned license is above what the instance needs; the value is taken as given
     * and not computed here.
     */
    @ApiModelProperty(value = "A flag indicating whether the license assigned to this database instance is a higher level than it requires.", position = 3)
    public boolean isOverLicensed() {
        return overLicensed;
    }

    @Override
    public String toString() {
        // Null products print as the text null, which is handy in debug logs.
        return getClass().getSimpleName() + " [serverName='" + serverName + "', performanceLicenseProduct='" + performanceProduct + "', vmLicenseProduct="
                + vmProduct + ", overLicensed=" + overLicensed + "]";
    }
}
