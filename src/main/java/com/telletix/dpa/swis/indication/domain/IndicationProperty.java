/*
 * Common contract for the enums that supply indication string names.
 */
package com.telletix.dpa.swis.indication.domain;

public interface IndicationProperty {
    String getName();
}
