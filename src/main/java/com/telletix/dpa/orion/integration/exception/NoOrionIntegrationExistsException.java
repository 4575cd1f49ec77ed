package com.telletix.dpa.orion.integration.exception;

/**
 * An exception which indicates the fact that the user is trying to perform an operation that
 * requires a valid (existing) Orion integration entry, but no appropriate record is found to exist
 * in the Repository.
 */
public class NoOrionIntegrationExistsException extends Exception {

  private static final long serialVersionUID = 1L;

  public NoOrionIntegrationExistsException() {
    super("No appropriate Orion integration entry found");
  }
}
