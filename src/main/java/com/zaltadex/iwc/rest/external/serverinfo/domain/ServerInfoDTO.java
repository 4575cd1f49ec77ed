/*
 * Carries descriptive facts about a server installation as a plain mutable bean that is filled
 * through its setters: product version, operating system, deployment and license model, repository
 * database type and edition, repository size and the count of registered databases. The Swagger
 * annotations on each field only document the property and give sample values for generated API
 * docs. No value is checked or restricted here, so every field may stay null.
 */
package com.zaltadex.iwc.rest.external.serverinfo.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ServerInfo",
    description = "An object that contains information about the DPA Server.")
public class ServerInfoDTO {

  @ApiModelProperty(value = "The version of DPA.", example = "2020.4.222")
  private String dpaVersion;

  @ApiModelProperty(value = "The version of the operating system on which DPA runs.",
      example = "Win10")
  private String osVersion;

  /**
   * A free-form string rather than an enum, so nothing here limits it to values like the
   * ON_PREMISE sample.
   */
  @ApiModelProperty(value = "Whether DPA is deployed on premises or in the cloud.",
      example = "ON_PREMISE")
  private String deploymentLocationType;

  @ApiModelProperty(value = "Whether DPA is licensed by the customer's own license or by "
      + "subscription.",
      example = "BYOL")
  private String licenseModel;

  @ApiModelProperty(value = "The type of the database used for DPA's repository.",
      example = "MySQL")
  private String repoType;

  @ApiModelProperty(value = "The edition of the database used for DPA's repository.",
      example = "MySQL Community Server (GPL)")
  private String repoEdition;

  /**
   * Boxed Integer so the count can be left null when it was never set, which a primitive int could
   * not express.
   */
  @ApiModelProperty(value = "The number of databases currently registered in DPA's repository.",
      example = "8")
  private Integer registeredInstances;

  /**
   * Kept as text, so the unit travels inside the value, as in "178 MB", and clients get no number
   * to compute with.
   */
  @ApiModelProperty(value = "The size in megabytes of DPA's repository.",
      example = "178 MB")
  private String repoSize;

  public String getDpaVersion() {
    return dpaVersion;
  }

  public void setDpaVersion(String dpaVersion) {
    this.dpaVersion = dpaVersion;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public String getDeploymentLocationType() {
    return deploymentLocationType;
  }

  /**
   * The parameter name differs, but the value is stored in deploymentLocationType, and the bean
   * property name comes from the getter and setter names, not from the parameter.
   */
  public void setDeploymentLocationType(String deploymentModel) {
    this.deploymentLocationType = deploymentModel;
  }

  public void setLicenseModel(String licenseModel) {
    this.licenseModel = licenseModel;
  }

  public String getLicenseModel() {
    return licenseModel;
  }

  public String getRepoType() {
    return repoType;
  }

  public void setRepoType(String repoType) {
    this.repoType = repoType;
  }

  public String getRepoEdition() {
    return repoEdition;
  }

  public void setRepoEdition(String repoEdition) {
    this.repoEdition = repoEdition;
  }

  public Integer getRegisteredInstances() {
    return registeredInstances;
  }

  public void setRegisteredInstances(Integer registeredInstances) {
    this.registeredInstances = registeredInstances;
  }

  public String getRepoSize() {
    return repoSize;
  }

  public void setRepoSize(String repoSize) {
    this.repoSize = repoSize;
  }
}
