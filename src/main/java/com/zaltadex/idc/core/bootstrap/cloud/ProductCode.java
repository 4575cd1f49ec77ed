package com.zaltadex.idc.core.bootstrap.cloud;

import java.util.List;

/**
 * A marketplace product code with the metering dimensions its usage is reported under.
 */
public class ProductCode {
  /**
   * Matched by exact string equality against the codes the instance reports.
   */
  private String productCode;
  private List<Dimension> dimensions;
  public String getProductCode() {
    return productCode;
  }
  public void setProductCode(String productCode) {
    this.productCode = productCode;
  }
  /**
   * May be null; nothing here defaults it to an empty list.
   */
  public List<Dimension> getDimensions() {
    return dimensions;
  }
  public void setDimensions(List<Dimension> dimensions) {
    this.dimensions = dimensions;
  }
}
