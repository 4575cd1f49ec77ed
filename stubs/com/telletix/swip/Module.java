/*
 * Stand-in for the maker's usage-telemetry client class of the same name (no registry serves it):
 * the product module telemetry is collected for.
 */
package com.telletix.swip;

public class Module {

    private String productName;
    private String productShortName;
    private String version;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductShortName() {
        return productShortName;
    }

    public void setProductShortName(String productShortName) {
        this.productShortName = productShortName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
