/*
 * Product tags for the update check, each carrying the fixed code string that
 * ReleasePublishedMonitor sends to checkForUpdateInfo.
 */
package com.zaltadex.iwc.notifications.marketing;

public enum DpaProductTag {

    WINDOWS_BYOL("DPAJW"),
    LINUX_BYOL("DPAJL"),
    LINUX_AMAZON_SUBSCRIPTION("DPAJLAMS");

    private final String productTagCode;

    DpaProductTag(String productTagCode) {
        this.productTagCode = productTagCode;
    }

    public String getProductTagCode() {
        return productTagCode;
    }

}
