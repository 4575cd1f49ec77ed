/*
 * Holds the settings and statistics gathered for one monitored database. id, type, version,
 * edition and driver are fixed at construction; every other field starts at its default and is
 * filled in later through its setter, as SwipDatabaseInfoCollector does on each pass. Because
 * equals and hashCode look only at id, a HashSet of these objects keeps at most one entry per id,
 * whatever the other fields hold.
 */
package com.telletix.dpa.swip.impl;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

/**
 * POJO storing configuration parameters per monitored database.
 * <br><br>
 * Class equality is based on database id.
 */
public class SwipDatabaseInfo {
  /**
   * The only field used by equals and hashCode, so it identifies the record in sets and maps.
   */
  private final int id;
  private final DatabaseType type;
  private final String version;
  private final String edition;
  private final String driver;

  /**
   * 'N' is the only value that makes isAg return false. Any other character set through
   * setAgConnection counts as an AG connection.
   */
  private char agConnection = 'N';
  /**
   * agCount, agDatabaseCount and totalDatabaseCount stay 0 when their setters are never called,
   * for example when the collector finds no entry for this id.
   */
  private int agCount;
  private int agDatabaseCount;
  private int totalDatabaseCount;
  private boolean adEnabled;
  /**
   * The boxed Integer and Double fields stay null until set, so callers must allow for null.
   * toString prints them as "null".
   */
  private Integer adWarningCount;
  private Integer adCriticalCount;
  private Double adWarningThreshold;
  private Double adCriticalThreshold;
  private Double adStdMin;
  private Double adStdMax;
  private Double adStdAvg;
  private Double adStdStd;
  private String authenticationType;

  /**
   * The pg fields are filled by the collector only for POSTGRESQL databases. For other types the
   * booleans stay false, the Integer stays null and the extension string stays null.
   */
  private boolean pgTrackActivitiesEnabled;
  private Integer pgTrackActivityQuerySize;
  private boolean pgOracleSyntax;
  private String pgExtensions;
  /**
   * Filled from FindSqlIndexInfoService for every database. It stays 0 until then.
   */
  private int findSqlIndexSize;
  /**
   * This default holds until setDeployment runs. The collector sets it for every database on each
   * pass.
   */
  private DeploymentLocationType deployment = DeploymentLocationType.ON_PREMISE;

  /**
   * Initializes configuration parameters per monitored database.
   *
   * @param id database ID
   * @param type database type
   * @param version database version (may be null)
   * @param edition database edition (may be null)
   * @param driver database driver
   */
  public SwipDatabaseInfo(int id, DatabaseType type, String version, String edition, String driver) {
    this.id = id;
    this.type = type;
    // A null version or edition becomes "", so getVersion and getEdition never return null and
    // toString shows ''.
    this.version = (version == null) ? "" : version;
    this.edition = (edition == null) ? "" : edition;
    // driver is stored as given with no null normalization, unlike version and edition.
    this.driver = driver;
  }


  public String getDriver() {
    return driver;
  }

  public int getId() {
    return id;
  }

  public DatabaseType getType() {
    return type;
  }

  public String getVersion() {
    return version;
  }

  public String getEdition() {
    return edition;
  }

  public boolean isAg() {
    // For example, the default 'N' gives false, while 'Y', or even a space, gives true.
    return agConnection != 'N';
  }

  public char getAgConnection() {
    return agConnection;
  }

  public void setAgConnection(char agConnection) {
    this.agConnection = agConnection;
  }

  public int getAgCount() {
    return agCount;
  }

  public void setAgCount(int agCount) {
    this.agCount = agCount;
  }

  public int getAgDatabaseCount() {
    return agDatabaseCount;
  }

  public void setAgDatabaseCount(int agDatabaseCount) {
    this.agDatabaseCount = agDatabaseCount;
  }

  public int getTotalDatabaseCount() {
    return totalDatabaseCount;
  }

  public void setTotalDatabaseCount(int totalDatabaseCount) {
    this.totalDatabaseCount = totalDatabaseCount;
  }

  public boolean isAdEnabled() {
    return adEnabled;
  }

  public void setAdEnabled(boolean adEnabled) {
    this.adEnabled = adEnabled;
  }

  public Integer getAdWarningCount() {
    return adWarningCount;
  }

  public void setAdWarningCount(Integer adWarningCount) {
    this.adWarningCount = adWarningCount;
  }

  public Integer getAdCriticalCount() {
    return adCriticalCount;
  }

  public void setAdCriticalCount(Integer adCriticalCount) {
    this.adCriticalCount = adCriticalCount;
  }

  public Double getAdWarningThreshold() {
    return adWarningThreshold;
  }

  public void setAdWarningThreshold(Double adWarningThreshold) {
    this.adWarningThreshold = adWarningThreshold;
  }

  public Double getAdCriticalThreshold() {
    return adCriticalThreshold;
  }

  public void setAdCriticalThreshold(Double adCriticalThreshold) {
    this.adCriticalThreshold = adCriticalThreshold;
  }

  public Double getAdStdMin() {
    return adStdMin;
  }

  public void setAdStdMin(Double adStdMin) {
    this.adStdMin = adStdMin;
  }

  public Double getAdStdMax() {
    return adStdMax;
  }

  public void setAdStdMax(Double adStdMax) {
    this.adStdMax = adStdMax;
  }

  public Double getAdStdAvg() {
    return adStdAvg;
  }

  public void setAdStdAvg(Double adStdAvg) {
    this.adStdAvg = adStdAvg;
  }

  public Double getAdStdStd() {
    return adStdStd;
  }

  public void setAdStdStd(Double adStdStd) {
    this.adStdStd = adStdStd;
  }

  public String getAuthenticationType() {
    return authenticationType;
  }

  public void setAuthenticationType(String authenticationType) {
    this.authenticationType = authenticationType;
  }

  public Integer getPgTrackActivityQuerySize() {
    return pgTrackActivityQuerySize;
  }

  public void setPgTrackActivityQuerySize(Integer pgTrackActivityQuerySize) {
    this.pgTrackActivityQuerySize = pgTrackActivityQuerySize;
  }

  public String getPgExtensions() {
    return pgExtensions;
  }

  public void setPgExtensions(String pgExtensions) {
    this.pgExtensions = pgExtensions;
  }

  public boolean isPgOracleSyntax() {
    return pgOracleSyntax;
  }

  public void setPgOracleSyntax(boolean pgOracleSyntax) {
    this.pgOracleSyntax = pgOracleSyntax;
  }

  public boolean isPgTrackActivitiesEnabled() {
    return pgTrackActivitiesEnabled;
  }

  public void setPgTrackActivitiesEnabled(boolean pgTrackActivitiesEnabled) {
    this.pgTrackActivitiesEnabled = pgTrackActivitiesEnabled;
  }

  public int getFindSqlIndexSize() {
    return findSqlIndexSize;
  }

  public void setFindSqlIndexSize(int indexSize) {
    this.findSqlIndexSize = indexSize;
  }

  public DeploymentLocationType getDeployment() {
    return deployment;
  }

  public void setDeployment(DeploymentLocationType deployment) {
    this.deployment = deployment;
  }


  /**
   * Only id is compared, so two records with id 7 but different types or counts are equal. The
   * getClass check means a subclass instance never equals a plain SwipDatabaseInfo.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SwipDatabaseInfo that = (SwipDatabaseInfo) o;
    return id == that.id;
  }

  @Override
  public int hashCode() {
    // Returns the id itself, which keeps hashCode consistent with equals because both depend only
    // on id.
    return id;
  }

  @Override
  public String toString() {
    // Lists every field. Note that pgTrackActivitiesEnabled is printed under the label
    // pgTrackActivities.
    return "SwipDatabaseInfo{"
        + "id=" + id + ", type=" + type + ", version='" + version
        + "', edition='" + edition + "', agConnection=" + agConnection + ", agCount=" + agCount
        + ", agDatabaseCount=" + agDatabaseCount + ", totalDatabaseCount=" + totalDatabaseCount
        + ", adEnabled=" + adEnabled + ", adWarningCount=" + adWarningCount
        + ", adCriticalCount=" + adCriticalCount + ", adWarningThreshold=" + adWarningThreshold
        + ", adCriticalThreshold=" + adCriticalThreshold + ", adStdMin=" + adStdMin
        + ", adStdMax=" + adStdMax + ", adStdAvg=" + adStdAvg + ", adStdStd=" + adStdStd
        + ", authenticationType=" + authenticationType + ", pgTrackActivities="
        + pgTrackActivitiesEnabled
        + ", pgTrackActivityQuerySize=" + pgTrackActivityQuerySize + ", pgOracleSyntax="
        + pgOracleSyntax
        + ", pgExtensions=" + pgExtensions + ", findSqlIndexSize=" + findSqlIndexSize
        + ", driver=" + driver
        + ", deployment=" + deployment
        + '}';
  }

}
