package com.telletix.dpa.credentials.cyberark;

/**
 * Settings of the CyberArk integration, with their keys in the CyberArk settings file. The two
 * passwords are kept encrypted there.
 */
public enum CyberArkProperty {
    BASE_URI("cyberark.baseUri", false),
    KEYSTORE_LOCATION("cyberark.keystore.location", false),
    KEYSTORE_TYPE("cyberark.keystore.type", false),
    KEYSTORE_PASSWORD("cyberark.keystore.password", true),
    KEY_PASSWORD("cyberark.key.password", true),
    REQUEST_TIMEOUT_MILLIS("cyberark.request.timeoutMillis", false),
    DISABLE_HOSTNAME_VERIFICATION("cyberark.disableHostnameVerification", false);

    private final String key;
    /**
     * True for entries the settings service keeps wrapped as ENC(...) and decrypts on read; all
     * other entries are read as written.
     */
    private final boolean password;

    CyberArkProperty(String key, boolean password) {
        this.key = key;
        this.password = password;
    }

    public String getKey() {
        return key;
    }

    public boolean isPassword() {
        return password;
    }
}
