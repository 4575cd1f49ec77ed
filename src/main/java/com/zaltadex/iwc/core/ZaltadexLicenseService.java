package com.zaltadex.iwc.core;

/**
 * Read-only license checks. Both methods reload the license rows on every call.
 */
public interface ZaltadexLicenseService {
    /**
     * <p>Returns true if the Zaltadex License is only populated with free keys.</p>
     *
     * @return  true if at least one free key and no other key is present, false otherwise
     */
    boolean isOnlyFreeKeyPresent();

    /**
     * <p>Returns the expiration date of the free key.</p>
     *
     * @return  latest expiration date of the free keys as an epoch, or -1 if there is none
     */
    long geFreeKeyExpirationDate();
}
