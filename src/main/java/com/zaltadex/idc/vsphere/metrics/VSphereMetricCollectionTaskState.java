/*
 * Defines three task states, each pairing a numeric id with the display text that toString and
 * getDescription return.
 */
package com.zaltadex.idc.vsphere.metrics;

/**
 * An enum to capture states for metric collection tasks
 */
public enum VSphereMetricCollectionTaskState {
  IDLE(0, "Idle"),
  QUEUED(1, "Queued"),
  RUNNING(2, "Running");

  private final int id;
  private final String desc;

  private VSphereMetricCollectionTaskState(int id, String desc) {
    this.id = id;
    this.desc = desc;
  }

  /**
   * Gives the same value as getId, since both read the one id field.
   */
  public int toInt() {
    return id;
  }

  public int getId() {
    return id;
  }

  @Override
  public String toString() {
    return desc;
  }

  public String getDescription() {
    return desc;
  }
}
