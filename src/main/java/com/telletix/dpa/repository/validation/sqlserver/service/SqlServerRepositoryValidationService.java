/*
 * Checks whether a SQL Server database can host the DPA repository and gathers the failed
 * conditions into a RepositoryValidationResult. customValidations runs property checks, a
 * connection test, an sa login check, a version check, database checks and an engine edition check
 * in that order. It returns as soon as a mandatory requirement is missing or the login or version
 * check fails. Connection properties are built once per call, and their data source is closed in a
 * finally block.
 */
package com.telletix.dpa.repository.validation.sqlserver.service;

import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerTable;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.core.domain.Version;
import com.telletix.dpa.core.domain.VersionRange;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.sqlserver.SqlServerVersion;
import com.telletix.dpa.repository.ConnectionUtils;
import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.dao.SqlServerRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.common.domain.ObsoleteConnectionPropertiesMapper;
import com.telletix.dpa.repository.validation.common.service.AbstractRepositoryValidationService;
import com.telletix.dpa.repository.validation.sqlserver.dao.SqlServerRepositoryValidationDao;
import com.telletix.dpa.repository.validation.sqlserver.domain.BaseSqlServerConnectionPropertiesRequirement;
import com.telletix.dpa.repository.validation.sqlserver.domain.SqlServerDatabaseRequirements;
import com.telletix.dpa.repository.validation.sqlserver.domain.SqlServerRepositoryUserRequirements;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SqlServerRepositoryValidationService extends AbstractRepositoryValidationService<BaseSqlServerRepositoryCreationProperties> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerRepositoryValidationService.class);

  /**
   * The qualifier picks the bean named sqlServerValidateRepositoryServerInfoDao, which supplies
   * the server version and engine edition.
   */
  @Autowired
  @Qualifier("sqlServerValidateRepositoryServerInfoDao")
  private SqlServerRepositoryServerInfoDao sqlServerRepositoryServerInfoDao;
  @Autowired
  private SqlServerRepositoryValidationDao sqlServerRepositoryValidationDao;
  /**
   * Lower bound for accepted server versions; it defaults to SqlServerVersion._2012 and changes
   * only through setMinimumSupportedVersion.
   */
  private Version minimumSupportedVersion = SqlServerVersion._2012;

  @Override
  protected RepositoryValidationResult customValidations(BaseSqlServerRepositoryCreationProperties repositoryProperties) {
    RepositoryValidationResult result = new RepositoryValidationResult();
    // Created before the try so that the finally block closes its data source on every exit,
    // including early returns and exceptions.
    ConnectionProperties obsoleteConnectionProperties = getObsoleteConnectionProperties(repositoryProperties);

    try {
      result.addMissingRequirements(validateConnectionProperties(repositoryProperties));
      if (result.isMissingMandatoryRequirements()) {
        return result;
      }

      validateConnection(obsoleteConnectionProperties).ifPresent(result::addMissingRequirement);
      if (result.isMissingMandatoryRequirements()) {
        return result;
      }

      // An sa login is rejected at once with INVALID_SA_USER, before any version or database query
      // runs.
      if (!isValidRepositoryUser(repositoryProperties)) {
        result.addMissingRequirement(SqlServerRepositoryUserRequirements.INVALID_SA_USER);

        return result;
      }

      // A version outside the range bounded below by minimumSupportedVersion ends validation
      // without checking the database itself.
      if (!isValidVersionForRepository()) {
        result.addMissingRequirement(SqlServerDatabaseRequirements.SUPPORTED_VERSION);

        return result;
      }

      // Reached only after the property checks flagged no mandatory DATABASE requirement, so the
      // name is non-empty here. If the only result is the optional MODEL_DATABASE_ACCESSIBLE,
      // validation goes on to the edition check.
      validateDatabase(repositoryProperties.getDatabaseName()).ifPresent(result::addMissingRequirement);
      if (result.isMissingMandatoryRequirements()) {
        return result;
      }

      if (!isValidEditionForRepository()) {
        result.addMissingRequirement(SqlServerDatabaseRequirements.SUPPORTED_ENGINE_EDITION);
      }

      return result;
    } finally {
      ConnectionUtils.closeDataSource(obsoleteConnectionProperties);
    }
  }

  /**
   * Maps the repository properties to SQL Server connection properties, attaches the credentials
   * supplier and sets the repository JDBC driver; isValidRepositoryUser also calls this to read
   * the user name.
   */
  @Override
  protected ConnectionProperties getObsoleteConnectionProperties(BaseSqlServerRepositoryCreationProperties repositoryProperties) {
    ConnectionProperties connectionProperties
        = ObsoleteConnectionPropertiesMapper.sqlServerConPropertiesMapperFromRepoProperties(repositoryProperties);
    connectionProperties.setCredentialsSupplier(getCredentialsSupplier(repositoryProperties));
    CommonJdbcConnectionUtils.setRepoJdbcDriver(connectionProperties);

    return connectionProperties;
  }

  /**
   * Collects every blank setting at once. The CYBERARK_REMOTE provider needs only a credentials
   * request; any other provider needs both a user name and a password.
   */
  private List<RepositoryRequirement> validateConnectionProperties(BaseSqlServerRepositoryCreationProperties repositoryCreationProperties) {
    LOGGER.trace("validateConnectionProperties(repositoryCreationProperties = [{}])", repositoryCreationProperties);
    List<RepositoryRequirement> missingRequirements = new ArrayList<>();

    if (credentialsInitializer.getCredentialsProviderType(CredentialsType.REPOSITORY) != CredentialsProviderType.CYBERARK_REMOTE) {
      if (StringUtils.isEmpty(repositoryCreationProperties.getFullUserName())
          || StringUtils.isEmpty(repositoryCreationProperties.getStringPassword())) {
        missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.CREDENTIALS);
      }
    } else if (StringUtils.isEmpty(repositoryCreationProperties.getCredentialsRequest())) {
      missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.CYBERARK_QUERY);
    }

    if (StringUtils.isEmpty(repositoryCreationProperties.getHost())) {
      missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.HOST);
    }

    // The port is optional only for a host containing a backslash. db01\SQLEXPRESS with no port
    // passes, db01 with no port adds PORT, and a null host adds both HOST and PORT.
    if (repositoryCreationProperties.getPort() == null
        && (repositoryCreationProperties.getHost() == null || !repositoryCreationProperties.getHost().contains("\\"))) {
      missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.PORT);
    }

    if (StringUtils.isEmpty(repositoryCreationProperties.getDatabaseName())) {
      missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.DATABASE);
    }

    return missingRequirements;
  }

  private boolean isValidVersionForRepository() {
    LOGGER.trace("isValidVersionForRepository()");
    // Builds a range bounded below by minimumSupportedVersion and tests the version read through
    // the server info DAO against it.
    return VersionRange.lowerBound(minimumSupportedVersion).contains(sqlServerRepositoryServerInfoDao.getDatabaseVersion());
  }

  private boolean isValidRepositoryUser(BaseSqlServerRepositoryCreationProperties repositoryProperties) {
    LOGGER.trace("isValidRepositoryUser(repositoryProperties = [{}])", repositoryProperties);
    // Rejects the full user name sa in any letter case, such as SA or Sa; any other name, such as
    // dpa_user, passes.
    return !"sa".equalsIgnoreCase(getObsoleteConnectionProperties(repositoryProperties).getFullUserName());
  }

  private boolean isValidEditionForRepository() {
    LOGGER.trace("isValidEditionForRepository()");
    // Maps the numeric engine edition through SqlServerEngineEdition and accepts only editions
    // whose DatabaseType is SQLSERVER, so an edition mapped to AZURESQLDB fails here.
    return SqlServerEngineEdition.fromInt(sqlServerRepositoryServerInfoDao.getEngineEdition()).getDatabaseType() == DatabaseType.SQLSERVER;
  }

  /**
   * Returns the first failure in this order: RDS, system database, user existence, db ownership,
   * then table content. At most one requirement comes back.
   */
  private Optional<RepositoryRequirement> validateDatabase(String databaseName) {
    LOGGER.trace("validateDatabase(databaseName = [{}])", databaseName);

    if (isRdsInstance()) {
      return Optional.of(SqlServerDatabaseRequirements.NOT_RDS);
    } else if (isSystemDatabase(databaseName)) {
      return Optional.of(SqlServerDatabaseRequirements.NOT_SYSTEM_DATABASE);
    } else if (!sqlServerRepositoryValidationDao.userExists(databaseName)) {
      return Optional.of(SqlServerRepositoryUserRequirements.USER_NOT_CREATED);
    } else if (!sqlServerRepositoryValidationDao.isDbOwner(databaseName)) {
      return Optional.of(SqlServerRepositoryUserRequirements.USER_NOT_DB_OWNER);
    } else {
      // The table lists are compared with containsAll, so whether two tables match depends on
      // SQLServerTable equality.
      List<SQLServerTable> databaseTables = sqlServerRepositoryValidationDao.getDatabaseTables(databaseName);
      //If there are no database tables, then database is valid
      if (!databaseTables.isEmpty()) {
        try {
          //Tables that also exist in the model database do not count as content.
          if (!sqlServerRepositoryValidationDao.getTablesInModelDatabase().containsAll(databaseTables)) {
            // For example, database tables A and B against model tables A fail containsAll and
            // report DATABASE_IS_EMPTY, while tables A against model tables A and B pass.
            return Optional.of(SqlServerDatabaseRequirements.DATABASE_IS_EMPTY);
          }
        } catch (Exception e) {
          //Cannot automatically validate if database is empty, because the model tables cannot be retrieved.
          return Optional.of(SqlServerDatabaseRequirements.MODEL_DATABASE_ACCESSIBLE);
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Upper-cases the name before matching master, tempdb, msdb and model, so Master is rejected
   * while masterdata is not.
   */
  private boolean isSystemDatabase(String databaseName) {
    LOGGER.trace("isSystemDatabase(databaseName = [{}])", databaseName);
    return List.of("MASTER", "TEMPDB", "MSDB", "MODEL").contains(databaseName.toUpperCase());
  }

  /**
   * Either marker is enough: a login named rdsa or a database named RDSADMIN makes the server
   * count as an RDS instance.
   */
  private boolean isRdsInstance() {
    LOGGER.trace("isRdsInstance()");
    boolean loginExists = sqlServerRepositoryValidationDao.loginExists("rdsa");
    boolean databaseExists = sqlServerRepositoryValidationDao.databaseExists("RDSADMIN");
    return loginExists || databaseExists;
  }

  /**
   * Changes the lower version bound for every later validation run by this instance.
   */
  @VisibleForTesting
  public void setMinimumSupportedVersion(Version minimumSupportedVersion) {
    this.minimumSupportedVersion = minimumSupportedVersion;
  }
}
