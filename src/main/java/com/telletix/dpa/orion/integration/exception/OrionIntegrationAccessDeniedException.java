package com.telletix.dpa.orion.integration.exception;

/**
 * An exception which indicates the fact that the user access to the Orion integration has been
 * denied. <em>(Note: This exception is distinct from the {@link
 * InsufficientOrionIntegrationPrivilegesException} which indicates <em>authorization</em> is
 * lacking.)</em>
 */
public class OrionIntegrationAccessDeniedException extends OrionIntegrationException {

  private static final long serialVersionUID = -8315011447508416804L;

  public OrionIntegrationAccessDeniedException(String message, Throwable cause) {
    super(message, cause);
  }
}
