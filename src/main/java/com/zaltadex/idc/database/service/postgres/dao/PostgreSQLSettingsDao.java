package com.zaltadex.idc.database.service.postgres.dao;

/**
 * Reads server settings and detects the hosting platform of the monitored PostgreSQL instance.
 */
public interface PostgreSQLSettingsDao
{
  /**
   * Gets information whether track_activities are enabled
   * @return information whether track_activities are enabled
   */
  boolean getTrackActivitiesState();

  /**
   * Gets information whether pg_stat_statements are enabled
   * @return information whether pg_stat_statements are enabled
   */
  boolean getPgStatStatementsState();

  /**
   * Gets information about the maximum query length the server can digest.
   * Also known as a track_activity_query_size parameter on server
   * @return information about the maximum query length the server can digest.
   */
  int getTrackActivityQuerySize();

  /** Check if Oracle syntax is supported.
   * @return true if Oracle syntax is supported, false otherwise
   */
  boolean isOracleSyntaxSupported();

  /**
   * Gets the list of PostgreSQL extensions with their versions.
   * @return the PostgreSQL extensions concatenated into a list of text strings
   */
  String getExtensions();

  /**
   * Checks if db instance is Amazon RDS
   * @return Checks if db instance is Amazon RDS
   */
  boolean isAmazonRds();

  /**
   * Checks if db instance is Amazon RDS Aurora
   * @return Checks if db instance is Amazon RDS Aurora
   */
  boolean isAmazonRdsAurora();

  /**
   * Checks if db instance is Microsoft Azure
   * @return Checks if db instance is Microsoft Azure
   */
  boolean isMicrosoftAzure();
}
