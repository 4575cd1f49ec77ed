package com.zaltadex.ignite.common.security.api;

import java.util.UUID;

/**
 * Keeps one api secret as a repository parameter, stored encrypted. A missing or unreadable value
 * is replaced by a new random secret rather than reported to the caller.
 */
public interface ApiSecretService {

    /**
     * Saves api secret into parameter service
     *
     * @param apiSecret
     */
    void saveApiSecret(UUID apiSecret);

    /**
     * Returns api secret from parameter service. If there is no api secret in parameter service, then the method will
     * generate a default api secret.
     *
     * @return UUID api secret
     */
    UUID getApiSecret();

    /**
     * Returns decrypted byte array of api secret from parameter service. If there is no saved api secret in parameter
     * service, then the method will generate a default api secret.
     *
     * @return byte[] of secret
     */
    byte[] getApiSecretForSigning();

}
