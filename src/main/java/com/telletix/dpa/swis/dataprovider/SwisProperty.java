/*
 * Lets each query property enum expose its SWIS name for name-based lookup.
 */
package com.telletix.dpa.swis.dataprovider;

public interface SwisProperty {

    String getSwisName();
}
