package com.telletix.dpa.orion.integration.exception;

/**
 * An exception which indicates the fact that the user is trying to create an Orion integration
 * entry, but the Orion integration entry already exists in the Repository.
 */
public class OrionIntegrationAlreadyConfiguredException extends Exception {

  private static final long serialVersionUID = 1L;

  public OrionIntegrationAlreadyConfiguredException() {
    super("Orion integration entry already exists in Repository");
  }
}
