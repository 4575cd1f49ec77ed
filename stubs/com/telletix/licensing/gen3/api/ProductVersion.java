/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): a product version such as 2024.4.0.0.
 */
package com.telletix.licensing.gen3.api;

public final class ProductVersion {

    private final String version;

    private ProductVersion(String version) {
        this.version = version;
    }

    public static ProductVersion getProductVersion(String version) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("Not a product version: " + version);
        }
        return new ProductVersion(version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProductVersion && ((ProductVersion) o).version.equals(version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
