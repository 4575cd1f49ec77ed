/*
 * Holds server, licensing, version and time details as a plain bean of boxed fields with getters
 * and setters, for serialization to JSON by Jackson. Fields left null are omitted from the output.
 * Several getters carry explicit property names so that the JSON keys keep an "is" prefix that the
 * bean naming would otherwise drop or change.
 */
package com.zaltadex.iwc.rest.internal.serverinfo.domain;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_NULL drops any field still null from the serialized JSON instead of writing null. Every
 * field is a boxed type or String, so an unset flag or number is omitted rather than sent as false
 * or 0.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerInfoDTO {

  private Integer licenseState;
  private String pmCode;
  private String vsphereReturnAddress;
  private Boolean containsVSphereMonitor;
  /**
   * The field name starts with "is" but the accessors are getDemoMode/setDemoMode, so the JSON key
   * comes from the accessor annotation, not from this name.
   */
  private Boolean isDemoMode;
  private Boolean sqlSecurityDisabled;
  private Boolean centralEnabled;
  private Integer centralLinkState;
  private String igniteVersion;
  private String repoVersion;
  private String repoType;
  private String osVersion;
  private String serverTime;
  private String helpUrl;
  private String helpVersion;
  /**
   * The port is kept as a String, so it is serialized as a JSON string, not a number.
   */
  private String sslPort;
  private String serverUtcOffset;
  private String serverTimeZone;
  private Boolean manageLicensesAndAllocation;
  private Boolean hasCommercialLicense;
  private Boolean isSecured;
  private Boolean multiByte;
  private Boolean isLicensingBYOL;

  public Integer getLicenseState() {
    return licenseState;
  }

  /**
   * The parameter name differs from the field, but the value is stored in licenseState and
   * serialized under that key.
   */
  public void setLicenseState(Integer licenseStatus) {
    this.licenseState = licenseStatus;
  }

  public String getPmCode() {
    return pmCode;
  }

  public void setPmCode(String pmCode) {
    this.pmCode = pmCode;
  }

  public Boolean getContainsVSphereMonitor() {
    return containsVSphereMonitor;
  }

  public void setContainsVSphereMonitor(Boolean containsVSphereMonitor) {
    this.containsVSphereMonitor = containsVSphereMonitor;
  }

  public String getVsphereReturnAddress() {
    return vsphereReturnAddress;
  }

  public void setVsphereReturnAddress(String vsphereReturnAddress) {
    this.vsphereReturnAddress = vsphereReturnAddress;
  }

  /**
   * Without this annotation the getter name would yield the key "demoMode"; it pins the key to
   * "isDemoMode".
   */
  @JsonGetter("isDemoMode")
  public Boolean getDemoMode() {
    return isDemoMode;
  }

  public void setDemoMode(Boolean demoMode) {
    isDemoMode = demoMode;
  }

  public Boolean getSqlSecurityDisabled() {
    return sqlSecurityDisabled;
  }

  public void setSqlSecurityDisabled(Boolean sqlSecurityDisabled) {
    this.sqlSecurityDisabled = sqlSecurityDisabled;
  }

  public Boolean getCentralEnabled() {
    return centralEnabled;
  }

  public void setCentralEnabled(Boolean centralEnabled) {
    this.centralEnabled = centralEnabled;
  }

  public Integer getCentralLinkState() {
    return centralLinkState;
  }

  public void setCentralLinkState(Integer centralLinkState) {
    this.centralLinkState = centralLinkState;
  }

  public String getServerTime() {
    return serverTime;
  }

  public void setServerTime(String serverTime) {
    this.serverTime = serverTime;
  }

  public String getHelpUrl() {
    return helpUrl;
  }

  public void setHelpUrl(String helpUrl) {
    this.helpUrl = helpUrl;
  }

  public String getHelpVersion() {
    return helpVersion;
  }

  public void setHelpVersion(String helpVersion) {
    this.helpVersion = helpVersion;
  }

  public Boolean getManageLicensesAndAllocation() {
    return manageLicensesAndAllocation;
  }

  public void setManageLicensesAndAllocation(Boolean manageLicensesAndAllocation) {
    this.manageLicensesAndAllocation = manageLicensesAndAllocation;
  }

  /**
   * No annotation here, so the JSON key follows the getter name ("commercialLicense"), not the
   * field name hasCommercialLicense.
   */
  public Boolean getCommercialLicense() {
    return hasCommercialLicense;
  }

  public void setCommercialLicense(Boolean hasCommercialLicense) {
    this.hasCommercialLicense = hasCommercialLicense;
  }

  public String getIgniteVersion() {
    return igniteVersion;
  }

  public void setIgniteVersion(String igniteVersion) {
    this.igniteVersion = igniteVersion;
  }

  public String getRepoVersion() {
    return repoVersion;
  }

  public void setRepoVersion(String repoVersion) {
    this.repoVersion = repoVersion;
  }

  public String getRepoType() {
    return repoType;
  }

  public void setRepoType(String repoType) {
    this.repoType = repoType;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public String getSslPort() {
    return sslPort;
  }

  public void setSslPort(String sslPort) {
    this.sslPort = sslPort;
  }

  /**
   * The getter name itself carries the "is" prefix, so the key "isSecured" comes from bean naming
   * without an annotation.
   */
  public Boolean getIsSecured() {
    return isSecured;
  }

  public void setIsSecured(Boolean isSecured) {
    this.isSecured = isSecured;
  }

  /**
   * Publishes the multiByte field under the key "isMultiByte", so the JSON key differs from the
   * field name.
   */
  @JsonGetter("isMultiByte")
  public Boolean getMultiByte() {
    return multiByte;
  }

  public void setMultiByte(Boolean multiByte) {
    this.multiByte = multiByte;
  }

  public void setIsLicensingBYOL(Boolean isLicensingBYOL) {
    this.isLicensingBYOL = isLicensingBYOL;
  }

  /**
   * Pins the key to "isLicensingBYOL" so that it does not depend on how the getter name is
   * converted to a property name.
   */
  @JsonGetter("isLicensingBYOL")
  public Boolean getIsLicensingBYOL() {
    return isLicensingBYOL;
  }

  public String getServerUtcOffset() {
    return serverUtcOffset;
  }

  public void setServerUtcOffset(String serverUtcOffset) {
    this.serverUtcOffset = serverUtcOffset;
  }

  public String getServerTimeZone() {
    return serverTimeZone;
  }

  public void setServerTimeZone(String serverTimeZone) {
    this.serverTimeZone = serverTimeZone;
  }

}
