package com.zaltadex.iwc.security.oauth2;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * The authenticated OAuth2 client registered for a user who has proven his identity to the token
 * endpoint; its name is the client id the token endpoint looks the client details up by.
 */
public class ClientAuthentication extends AbstractAuthenticationToken {

  private static final long serialVersionUID = -2284963511237381032L;

  private final String clientId;

  public ClientAuthentication(String clientId) {
    super(Collections.emptyList());
    this.clientId = clientId;
    // Marked authenticated at creation and given no authorities, so whoever builds one must
    // already have checked the client.
    setAuthenticated(true);
  }

  @Override
  public Object getCredentials() {
    // No credentials are held; the client id alone is the principal.
    return null;
  }

  @Override
  public Object getPrincipal() {
    return clientId;
  }
}
