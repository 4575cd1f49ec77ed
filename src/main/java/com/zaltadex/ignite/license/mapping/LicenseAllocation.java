/*
 * Pairs one license product with one consumer id. Neither value is checked for null, and both are
 * set only by the constructor and read through getters.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseProduct;

/**
 * Associates a license product with a license consumer.
 */
public class LicenseAllocation {

  private LicenseProduct product;
  private LicenseConsumerId consumerId;

  public LicenseAllocation(final LicenseProduct product, final LicenseConsumerId consumerId) {
    this.product = product;
    this.consumerId = consumerId;
  }

  public LicenseConsumerId getConsumerId() {
    return consumerId;
  }
  
  public LicenseProduct getProduct() {
    return product;
  }

  @Override
  public String toString() {
    return "LicenseAllocation [product=" + product + ", consumerId=" + consumerId + "]";
  }
}
