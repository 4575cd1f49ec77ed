/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): creates the local licence store.
 */
package com.telletix.licensing.gen3;

import java.io.IOException;

public final class InstallerUtils {

    private InstallerUtils() {
    }

    /**
     * Creates the store (directory and store file) at the path; an existing store is kept.
     */
    public static void initializeStore(String path) throws IOException {
        LocalLicenseStore.create(path);
    }
}
