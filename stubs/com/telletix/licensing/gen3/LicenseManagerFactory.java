/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): holds the product's licence manager. The manager of this stand-in is a licence server's
 * client that cannot reach any server: it holds no licence and refuses every activation.
 */
package com.telletix.licensing.gen3;

import com.telletix.licensing.gen3.api.ILicenseManagerGen3;

public final class LicenseManagerFactory {

    private static volatile RefusingLicenseManager instance;

    private LicenseManagerFactory() {
    }

    /**
     * Opens the local licence store at the path, which must have been created by
     * {@link InstallerUtils#initializeStore(String)}.
     */
    public static synchronized void initialize(String path) throws InitializationException {
        try {
            instance = new RefusingLicenseManager(LocalLicenseStore.open(path));
        } catch (Exception e) {
            throw new InitializationException("Cannot open the license store at " + path + ": " + e.getMessage(), e);
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static ILicenseManagerGen3 getInstance() {
        RefusingLicenseManager manager = instance;
        if (manager == null) {
            throw new IllegalStateException("LicenseManagerFactory has not been initialized.");
        }
        return manager;
    }

    /**
     * Releases the manager; waits at most the given milliseconds for work in progress (the
     * stand-in has none).
     */
    public static synchronized void awaitShutdown(long timeoutMillis) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        instance = null;
    }
}
