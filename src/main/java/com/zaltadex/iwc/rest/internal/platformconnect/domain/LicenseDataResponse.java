package com.zaltadex.iwc.rest.internal.platformconnect.domain;

/**
 * Represents a License Data response.
 * no swagger is generated.
 */
public class LicenseDataResponse {

    private boolean status;


    public LicenseDataResponse(boolean status) {
        this.status = status;
    }

    /**
     * Left at the default, status is false.
     */
    public LicenseDataResponse() {
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
