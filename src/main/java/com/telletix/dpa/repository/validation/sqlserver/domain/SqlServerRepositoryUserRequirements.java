/*
 * Lists the login and user conditions the SQL Server repository account must meet, each with a
 * display name, failure message and mandatory flag, all three mandatory. INVALID_SA_USER comes
 * from the login name check, and the other two come from the per-database user checks in
 * SqlServerRepositoryValidationService.
 */
package com.telletix.dpa.repository.validation.sqlserver.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

public enum SqlServerRepositoryUserRequirements implements RepositoryRequirement {

  INVALID_SA_USER("INVALID SA USER", "An SA user cannot be used. Enter a different user.", true),
  USER_NOT_CREATED("USER NOT CREATED", "The login has no user created in the repository database.", true),
  USER_NOT_DB_OWNER("USER IS NOT DB OWNER", "The user has to be db owner of the repository database.", true);

  private final boolean mandatory;
  private final String name;
  private final String description;

  SqlServerRepositoryUserRequirements(String name, String description, boolean mandatory) {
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
