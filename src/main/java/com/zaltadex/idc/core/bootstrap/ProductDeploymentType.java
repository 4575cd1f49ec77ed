package com.zaltadex.idc.core.bootstrap;

/**
 * How the product is licensed where it runs: with its own licences (BYOL), or through an Amazon
 * Marketplace subscription that was, or was not, confirmed for this instance.
 */
public enum ProductDeploymentType {
    BYOL("BYOL"),
    VALID_AMAZON_SUBSCRIPTION("Amazon Subscription"),
    INVALID_AMAZON_SUBSCRIPTION("Invalid Amazon Subscription");

    /**
     * Display text, which differs from the constant name that Enum.name() returns, e.g. "Amazon
     * Subscription".
     */
    private final String name;

    ProductDeploymentType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
