/*
 * Pairs a user's details with a request value recorded when a login token is issued.
 * CustomTokenBasedRememberMeServices compares that value, ignoring case, with the same value read
 * from the redeeming request whenever extended security is on.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.iwc.user.IgniteUserDetails;

public class CustomTokenUserHolder {
    private IgniteUserDetails igniteUserDetails;
    private String tokenRequest; // used for extended security

    public CustomTokenUserHolder(IgniteUserDetails igniteUserDetails, String tokenRequest) {
        this.igniteUserDetails = igniteUserDetails;
        this.tokenRequest = tokenRequest;
    }

    public IgniteUserDetails getIgniteUserDetails() {
        return igniteUserDetails;
    }

    public void setIgniteUserDetails(IgniteUserDetails igniteUserDetails) {
        this.igniteUserDetails = igniteUserDetails;
    }

    public String getTokenRequest() {
        return tokenRequest;
    }

    public void setTokenRequest(String tokenRequest) {
        this.tokenRequest = tokenRequest;
    }
}
