/*
 * Enum with two constants, DELTA and VALUE, for row-based metrics calculation.
 */
package com.zaltadex.idc.database.metrics.domain;

public enum RowBasedMetricsCalculationType {
     DELTA, VALUE 
}
