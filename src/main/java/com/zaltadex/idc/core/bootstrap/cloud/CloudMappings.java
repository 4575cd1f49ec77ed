/*
 * Plain holder for a list of ProductCode values and three hash strings. Callers read and write
 * them through getters and setters that store and return the given values without validation,
 * defaulting, copying or null checks, so any field not set stays null.
 */
package com.zaltadex.idc.core.bootstrap.cloud;

import java.util.List;

class CloudMappings {
  private List<ProductCode> productCodes;
  private String cloudInitializerHash;
  private String meteringServiceHash;
  private String amazonIIDHash;
  public List<ProductCode> getProductCodes() {
    return productCodes;
  }
  public void setProductCodes(List<ProductCode> productCodes) {
    this.productCodes = productCodes;
  }
  public String getCloudInitializerHash() {
    return cloudInitializerHash;
  }
  public void setCloudInitializerHash(String cloudInitializerHash) {
    this.cloudInitializerHash = cloudInitializerHash;
  }
  public String getMeteringServiceHash() {
    return meteringServiceHash;
  }
  public void setMeteringServiceHash(String meteringServiceHash) {
    this.meteringServiceHash = meteringServiceHash;
  }
  public String getAmazonIIDHash() {
    return amazonIIDHash;
  }
  public void setAmazonIIDHash(String amazonIIDHash) {
    this.amazonIIDHash = amazonIIDHash;
  }
}
