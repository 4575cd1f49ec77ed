/*
 * A security exception whose message is built only from the name of the refused operation.
 */
package com.telletix.dpa.orion.integration.exception;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;

public class InsufficientOrionIntegrationPrivilegesException extends IgniteSecurityException {

  private static final long serialVersionUID = -948996438832343754L;

  public InsufficientOrionIntegrationPrivilegesException(String operation) {
    // The fixed sentence is prefixed to the operation, so "removeOrionIntegration" yields a
    // message ending "operation: removeOrionIntegration".
    super("The user does not have sufficient privileges to perform the following operation: "
        + operation);
  }

}
