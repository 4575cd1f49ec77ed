/*
 * Holds a request to unregister a database: the target ID, two cleanup flags and the sysadmin
 * credentials those flags call for. It is a mutable bean filled through its no-argument
 * constructor and setters, and the ApiModelProperty texts document the API rules. The class itself
 * checks none of them: the flags are stored independently, so removeMonitoringUser being true does
 * not set removeDatabaseObjects here, and missing sysadmin credentials are not rejected.
 */
package com.zaltadex.iwc.rest.external.registration.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("UnregisterDatabase")
public class UnregisterDatabaseDTO {

  @ApiModelProperty(
      value = "The ID of the database to unregister.",
      required = true,
      position = 0)
  private Integer databaseId;

  @ApiModelProperty(
      value =
          "Specifies whether to remove the DPA monitoring user from the database instance. <br>"
              + "Default value: false<br>"
              + "Ignored for Db2, PostgreSQL and Google Cloud instances.<br>"
              + "NOTE: Ignored when CyberArk is enabled. If removeMonitoringUser is true, removeDatabaseObjects will automatically be set to true.",
      position = 1)
  private boolean removeMonitoringUser;

  @ApiModelProperty(
      value =
          "Specifies whether to remove any DPA objects from the instance.<br>"
              + "Default value: false<br>"
              + "Ignored for Db2, PostgreSQL and Google Cloud instances.<br>"
              + "NOTE: Ignored when CyberArk is enabled. If removeMonitoringUser is true, removeDatabaseObjects will automatically be set to true.",
      position = 2)
  private boolean removeDatabaseObjects;

  @ApiModelProperty(
      value =
          "The sysadmin user used to remove monitoring and/or database objects.<br>"
              + "Ignored for Db2, PostgreSQL and Google Cloud instances.<br>"
              + "NOTE: Ignored when CyberArk is enabled. If removeMonitoringUser or removeDatabaseObjects is true, sysadminUser is required.",
      position = 3)
  private String sysAdminUser;

  @ApiModelProperty(
      value =
          "The sysadmin password used to remove monitoring and/or database objects.<br>"
              + "Ignored for Db2, PostgreSQL and Google Cloud instances.<br>"
              + "NOTE: Ignored when CyberArk is enabled. If removeMonitoringUser or removeDatabaseObjects is true, sysadminPassword is required.",
      position = 4, example = "string")
  private char[] sysAdminPassword;

  public Integer getDatabaseId() {
    return databaseId;
  }

  public void setDatabaseId(Integer databaseId) {
    this.databaseId = databaseId;
  }

  public boolean getRemoveMonitoringUser() {
    return removeMonitoringUser;
  }

  public void setRemoveMonitoringUser(boolean removeMonitoringUser) {
    this.removeMonitoringUser = removeMonitoringUser;
  }

  public boolean getRemoveDatabaseObjects() {
    return removeDatabaseObjects;
  }

  public void setRemoveDatabaseObjects(boolean removeDatabaseObjects) {
    this.removeDatabaseObjects = removeDatabaseObjects;
  }

  public String getSysAdminUser() {
    return sysAdminUser;
  }

  public void setSysAdminUser(String sysAdminUser) {
    this.sysAdminUser = sysAdminUser;
  }

  /**
   * Returns the stored array itself, so any change the caller makes to it, such as clearing it,
   * also changes this object's password.
   */
  public char[] getSysAdminPassword() {
    return sysAdminPassword;
  }

  public void setSysAdminPassword(char[] sysAdminPassword) {
    this.sysAdminPassword = sysAdminPassword;
  }
}
