/*
 * Mutable holder pairing an int category key with a float value; both read zero until their
 * setters run.
 */
package com.zaltadex.iwc.data.cache.dao.xml;

public class SecondaryDataSetDataPointDigest {

  private int categoryKey;
  private float value;

  public int getCategoryKey() {
    return categoryKey;
  }

  public void setCategoryKey(int categoryKey) {
    this.categoryKey = categoryKey;
  }

  public float getValue() {
    return value;
  }

  public void setValue(float value) {
    this.value = value;
  }
}
