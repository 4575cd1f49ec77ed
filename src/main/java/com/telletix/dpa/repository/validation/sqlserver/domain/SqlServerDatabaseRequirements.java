/*
 * Lists the conditions a SQL Server database must meet to serve as the DPA repository, each with a
 * display name, failure message and mandatory flag. SqlServerRepositoryValidationService takes at
 * most one of these from its database checks and adds SUPPORTED_VERSION or
 * SUPPORTED_ENGINE_EDITION from separate checks.
 */
package com.telletix.dpa.repository.validation.sqlserver.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

public enum SqlServerDatabaseRequirements implements RepositoryRequirement {

  SUPPORTED_VERSION("SUPPORTED VERSION", "The database version is not supported for Sql Server repository.", true),
  SUPPORTED_ENGINE_EDITION("SUPPORTED ENGINE EDITION", "The database engine edition is not supported for Sql Server repository.", true),
  DATABASE_IS_EMPTY("DATABASE IS EMPTY", "Only empty databases may be used for the DPA repository.", true),
  NOT_RDS("NOT RDS", "Repositories are not supported on Amazon RDS for Sql Server.", true),
  NOT_SYSTEM_DATABASE("NOT SYSTEM DATABASE", "Database is a system database and is not valid for a Repository.", true),
  /**
   * The only optional entry: it is reported when the model database's tables cannot be read, so
   * emptiness could not be checked against them.
   */
  MODEL_DATABASE_ACCESSIBLE("MODEL DATABASE ACCESSIBLE", "Database is not empty and user has insufficient permissions to validate existing tables against model database.",
      false);

  private final boolean mandatory;
  private final String name;
  private final String description;

  SqlServerDatabaseRequirements(String name, String description, boolean mandatory) {
    this.mandatory = mandatory;
    this.name = name;
    this.description = description;
  }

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
