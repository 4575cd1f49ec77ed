/*
 * User requirements for Azure SQL Database repositories, both mandatory: the account must not be
 * the server administrator, and it must own the repository database.
 */
package com.telletix.dpa.repository.validation.sqlserver.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

/**
 * Requirements on the user of an Azure SQL Database repository.
 */
public enum AzureSqlDbRepositoryUserRequirements implements RepositoryRequirement {

  NOT_ADMINISTRATIVE_ACCOUNT("NOT ADMINISTRATIVE ACCOUNT", "The server administrator account (dbo) cannot be used. Enter a different user.", true),
  USER_NOT_DB_OWNER("USER IS NOT DB OWNER", "The user has to be db owner of the repository database.", true);

  private final boolean mandatory;
  private final String name;
  private final String description;

  /**
   * Arguments come in the order name, description, mandatory.
   */
  AzureSqlDbRepositoryUserRequirements(String name, String description, boolean mandatory) {
    this.mandatory = mandatory;
    this.name = name;
    this.description = description;
  }

  /**
   * Returns the spaced label, e.g. "NOT ADMINISTRATIVE ACCOUNT" for NOT_ADMINISTRATIVE_ACCOUNT.
   */
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean isMandatory() {
    return mandatory;
  }
}
