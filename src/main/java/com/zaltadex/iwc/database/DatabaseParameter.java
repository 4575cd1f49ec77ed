/*
 * Carries one database configuration parameter as three strings (database id, name and value) that
 * only the constructor sets and getters expose.
 */
package com.zaltadex.iwc.database;

/**
 * Represents a database configuration parameter, all properties are immutable.
 */
public class DatabaseParameter {

  private String databaseId;

  private String parameterName;

  private String parameterValue;

  public DatabaseParameter(String databaseId, String parameterName, String parameterValue) {
    this.databaseId = databaseId;
    this.parameterName = parameterName;
    this.parameterValue = parameterValue;
  }

  public String getDatabaseId() {
    return databaseId;
  }

  public String getParameterName() {
    return parameterName;
  }

  public String getParameterValue() {
    return parameterValue;
  }
}
