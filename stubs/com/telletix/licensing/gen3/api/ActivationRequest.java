/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): what an online activation asks the licence server for.
 */
package com.telletix.licensing.gen3.api;

public final class ActivationRequest {

    private final String activationKey;
    private final String productKey;
    private final ProductVersion productVersion;
    private final int licenseTemplateVersion;
    private final long buildDate;
    private final int amountToActivate;
    private final CustomerContact customerContactDetails;

    private ActivationRequest(ActivationRequestBuilder builder) {
        this.activationKey = builder.activationKey;
        this.productKey = builder.productKey;
        this.productVersion = builder.productVersion;
        this.licenseTemplateVersion = builder.licenseTemplateVersion;
        this.buildDate = builder.buildDate;
        this.amountToActivate = builder.amountToActivate;
        this.customerContactDetails = builder.customerContactDetails;
    }

    public static ActivationRequestBuilder getBuilder() {
        return new ActivationRequestBuilder();
    }

    public String getActivationKey() {
        return activationKey;
    }

    public String getProductKey() {
        return productKey;
    }

    public ProductVersion getProductVersion() {
        return productVersion;
    }

    public int getLicenseTemplateVersion() {
        return licenseTemplateVersion;
    }

    public long getBuildDate() {
        return buildDate;
    }

    /**
     * The amount of licence units to activate; negative means all of them.
     */
    public int getAmountToActivate() {
        return amountToActivate;
    }

    public CustomerContact getCustomerContactDetails() {
        return customerContactDetails;
    }

    public static final class ActivationRequestBuilder {

        private String activationKey;
        private String productKey;
        private ProductVersion productVersion;
        private int licenseTemplateVersion;
        private long buildDate;
        private int amountToActivate = -1;
        private CustomerContact customerContactDetails;

        private ActivationRequestBuilder() {
        }

        public ActivationRequestBuilder setActivationKey(String activationKey) {
            this.activationKey = activationKey;
            return this;
        }

        public ActivationRequestBuilder setProductKey(String productKey) {
            this.productKey = productKey;
            return this;
        }

        public ActivationRequestBuilder setProductVersion(ProductVersion productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public ActivationRequestBuilder setLicenseTemplateVersion(int licenseTemplateVersion) {
            this.licenseTemplateVersion = licenseTemplateVersion;
            return this;
        }

        public ActivationRequestBuilder setBuildDate(long buildDate) {
            this.buildDate = buildDate;
            return this;
        }

        public ActivationRequestBuilder setAmountToActivate(int amountToActivate) {
            if (amountToActivate < 0) {
                throw new IllegalArgumentException("Amount to activate cannot be negative: " + amountToActivate);
            }
            this.amountToActivate = amountToActivate;
            return this;
        }

        public ActivationRequestBuilder activateAll() {
            this.amountToActivate = -1;
            return this;
        }

        public ActivationRequestBuilder setCustomerContactDetails(CustomerContact customerContactDetails) {
            this.customerContactDetails = customerContactDetails;
            return this;
        }

        public ActivationRequest build() {
            if (activationKey == null || productKey == null) {
                throw new IllegalStateException("Activation key and product key are required.");
            }
            return new ActivationRequest(this);
        }
    }
}
