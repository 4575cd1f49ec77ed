package com.telletix.dpa.orion.integration.exception;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * This is an Orion integration specific exception, a generic exception from which other Orion
 * integration specific exceptions are derived from.
 */
public class OrionIntegrationException extends IgniteRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new Orion integration exception with null as its detailed message.
   */
  public OrionIntegrationException() {
    super();
  }

  /**
   * Constructs a new Orion integration exception with the specified detail message.
   *
   * @param message - the detail message
   */
  public OrionIntegrationException(String message) {
    super(message);
  }

  /**
   * Constructs a new Orion integration exception with the specified detail message and cause.
   *
   * @param message - the detail message.
   * @param cause - the cause(which is saved for later retrieval by the {@link #getCause()}
   * method).
   */
  public OrionIntegrationException(String message, Throwable cause) {
    super(message, cause);
  }

}
