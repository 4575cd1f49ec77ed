/*
 * Declares an empty deprecated class with no fields or methods.
 */
package com.zaltadex.idc.vsphere.metrics.domain;

@Deprecated
public class VSphereMetricCategory {
}
