package com.zaltadex.iwc.security;

import java.util.Date;

import org.springframework.security.core.session.SessionInformation;

/**
 * Session information that also records where the user connects from, for the current users page.
 */
public class CustomSessionInformation extends SessionInformation {

  /**
   * Fixed, so serialized sessions stay readable while the fields are unchanged.
   */
  private static final long serialVersionUID = 6473204932946710514L;

  /**
   * Both stay null until their setters are called; the constructor leaves them unset.
   */
  private String host;
  private String address;

  public CustomSessionInformation(Object principal, String sessionId, Date lastRequest) {
    super(principal, sessionId, lastRequest);
  }

  /**
   * The host name of the client, or its address when it cannot be resolved.
   */
  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }
}
