/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): identifies a product build to the licence server.
 */
package com.telletix.licensing.gen3.entity;

import com.telletix.licensing.gen3.api.ProductVersion;

public final class ProductInfo {

    private final String productKey;
    private final ProductVersion productVersion;
    private final int templateVersion;
    private final long buildDate;

    private ProductInfo(String productKey, ProductVersion productVersion, int templateVersion, long buildDate) {
        this.productKey = productKey;
        this.productVersion = productVersion;
        this.templateVersion = templateVersion;
        this.buildDate = buildDate;
    }

    public static ProductInfo getProductInfo(String productKey, ProductVersion productVersion, int templateVersion, long buildDate) {
        return new ProductInfo(productKey, productVersion, templateVersion, buildDate);
    }

    public String getProductKey() {
        return productKey;
    }

    public ProductVersion getProductVersion() {
        return productVersion;
    }

    public int getTemplateVersion() {
        return templateVersion;
    }

    public long getBuildDate() {
        return buildDate;
    }

    @Override
    public String toString() {
        return productKey + " " + productVersion;
    }
}
