/*
 * Maps a category name to a vSphere device type; only the exact name "Disk Device" counts as
 * device-level and maps to DISK.
 */
package com.zaltadex.iwc.metrics.utils;

import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;

/**
 * Helper class to assist with determining a category's device type.
 */
public class MetricCategoryUtils {
  public static boolean isDeviceLevelCategory(String categoryName) {
    return categoryName.equals("Disk Device");
  }

  public static VSphereDeviceType getDeviceTypeForCategory(String categoryName) {
    // Any other name yields null, and a null name throws on equals.
    VSphereDeviceType deviceType = null;
    if (categoryName.equals("Disk Device")) {
      deviceType = VSphereDeviceType.DISK;
    }
    return deviceType;
  }


}
