package com.zaltadex.idc.cloud;

/**
 * Cloud platform the server runs on; NONE for a machine outside any supported cloud.
 */
public enum CloudVendor {
    /**
     * Also the fallback case: getDeploymentLocationType maps NONE, and any vendor it does not
     * list, to ON_PREMISE.
     */
    NONE,
    AMAZON,
    AZURE
}
