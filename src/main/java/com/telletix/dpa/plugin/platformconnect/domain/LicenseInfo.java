package com.telletix.dpa.plugin.platformconnect.domain;

/**
 * The licence a new Platform Connect account is created for.
 */
public class LicenseInfo {

    private final String activationKey;
    private final String machineUniqueId;

    /**
     * Neither value is checked; both may be null.
     */
    public LicenseInfo(String activationKey, String machineUniqueId) {
        this.activationKey = activationKey;
        this.machineUniqueId = machineUniqueId;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public String getMachineUniqueId() {
        return machineUniqueId;
    }

    @Override
    public String toString() {
        // the activation key is left out of logs
        return "LicenseInfo{machineUniqueId='" + machineUniqueId + "'}";
    }
}
