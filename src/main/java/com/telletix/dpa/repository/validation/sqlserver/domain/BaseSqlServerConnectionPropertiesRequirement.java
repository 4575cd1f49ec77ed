/*
 * Names the connection settings a SQL Server or Azure SQL Database repository needs, which both
 * validation services report when a setting is blank. Every constant is mandatory, and the
 * credentials provider type decides whether CREDENTIALS or CYBERARK_QUERY is checked.
 */
package com.telletix.dpa.repository.validation.sqlserver.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

public enum BaseSqlServerConnectionPropertiesRequirement implements RepositoryRequirement {

  CREDENTIALS("CREDENTIALS", "Credentials of repository user have to be provided.", true),
  HOST("HOST", "Host of repository database has to be provided.", true),
  PORT("PORT", "Port of repository database has to be provided.", true),
  DATABASE("DATABASE", "Database name of repository has to be provided.", true),
  CYBERARK_QUERY("CYBERARK_QUERY", "CyberArk query has to be provided.", true);

  private final boolean mandatory;
  private final String name;
  private final String description;

  /**
   * Arguments come in the order name, description, mandatory flag.
   */
  BaseSqlServerConnectionPropertiesRequirement(String name, String description, boolean mandatory) {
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
