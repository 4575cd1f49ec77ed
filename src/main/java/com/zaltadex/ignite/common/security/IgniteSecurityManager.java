package com.zaltadex.ignite.common.security;

import com.zaltadex.ignite.common.security.domain.EncryptionProperties;
import com.zaltadex.ignite.common.security.exceptions.CryptographicConfigurationException;

/**
 * Contract for switching the installation to a new encryption scheme; implementations must reject
 * a switch to DEFAULT, as the shown implementation does.
 */
public interface IgniteSecurityManager
{
    /**
     * Updates the encryption scheme for the Ignite installation.
     *
     * @param encryptionProperties - The new scheme details.
     * @throws CryptographicConfigurationException
     */
    void updateEncryptionScheme(EncryptionProperties encryptionProperties)
        throws CryptographicConfigurationException;
}
