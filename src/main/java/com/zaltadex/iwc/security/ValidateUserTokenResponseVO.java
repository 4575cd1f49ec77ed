/*
 * Holds the JSON reply of token validation, bound to the UserName and IsValid properties.
 */
package com.zaltadex.iwc.security;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ValidateUserTokenResponseVO {

    @JsonProperty("UserName")
    public String userName;

    @JsonProperty("IsValid")
    public boolean isValid;

}
