/*
 * Lists the database-level conditions an Azure SQL Database must meet to host the DPA repository,
 * each with a display name, a mandatory flag and the message used when it fails.
 * HIGHER_THAN_BASIC_TIER is the only entry built with a false mandatory flag.
 */
package com.telletix.dpa.repository.validation.sqlserver.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

public enum AzureSqlDbDatabaseRequirements implements RepositoryRequirement {

  SUPPORTED_ENGINE_EDITION("SUPPORTED ENGINE EDITION", true, "The database engine edition is not supported for Azure Sql Db repository."),
  DATABASE_IS_EMPTY("DATABASE IS EMPTY", true, "Only empty databases may be used for the DPA repository."),
  IS_WRITEABLE("IS WRITEABLE", true, "This database is running in read-only mode and cannot be used for the DPA repository."),
  SCHEMA_EXISTS("SCHEMA EXISTS", true, "Default schema for repository user does not exist."),
  HIGHER_THAN_BASIC_TIER("HIGHER THAN BASIC TIER", false,
      "The Basic Database tier is not recommended for Repository. It is recommended to use tier S0 or higher for DPA Repository.");

  private final boolean mandatory;
  private final String name;
  private final String description;

  /**
   * Arguments come in the order name, mandatory flag, description, unlike the SQL Server
   * requirement enums, which take the description before the flag.
   */
  AzureSqlDbDatabaseRequirements(String name, boolean mandatory, String description) {
    this.name = name;
    this.mandatory = mandatory;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean isMandatory() {
    return mandatory;
  }

  @Override
  public String getDescription() {
    return description;
  }
}
