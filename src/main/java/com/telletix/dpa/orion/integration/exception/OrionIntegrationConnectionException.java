package com.telletix.dpa.orion.integration.exception;

/**
 * An exception which indicates the fact that there has been a connectivity issue related to
 * communications with the Orion server.
 */
public class OrionIntegrationConnectionException extends OrionIntegrationException {

  private static final long serialVersionUID = 1L;

  public OrionIntegrationConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

}
