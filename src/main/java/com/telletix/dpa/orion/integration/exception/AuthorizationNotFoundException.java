/*
 * A security exception that takes one message and passes it unchanged to the
 * IgniteSecurityException constructor.
 */
package com.telletix.dpa.orion.integration.exception;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;

public class AuthorizationNotFoundException extends IgniteSecurityException {

  private static final long serialVersionUID = -71322506745228615L;

  public AuthorizationNotFoundException(String message) {
    super(message);
  }
}
