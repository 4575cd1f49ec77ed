package com.telletix.dpa.orion.service.vo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The {@link UserAccountResultVO} is the JSON return type of
 * {@link com.telletix.dpa.orion.service.OrionIntegrationService}'s
 * {@code createServiceUserAccount} method.
 */
@XStreamAlias(value = "UserAccountResult")
public class UserAccountResultVO {

  @JsonProperty(value = "UserName")
  @XStreamAlias(value = "UserName")
  public String userName;

  @JsonProperty(value = "Password")
  @XStreamAlias(value = "Password")
  public String password;
}
