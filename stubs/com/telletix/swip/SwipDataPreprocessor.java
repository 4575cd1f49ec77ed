/*
 * Stand-in for the maker's usage-telemetry client interface of the same name (no registry serves
 * it): fills the product's telemetry data before a collection.
 */
package com.telletix.swip;

public interface SwipDataPreprocessor {

    void prepopulateSwipData() throws SwipException;
}
