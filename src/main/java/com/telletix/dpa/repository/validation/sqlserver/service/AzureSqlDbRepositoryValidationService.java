/*
 * Checks whether an Azure SQL Database can host the DPA repository and collects the failed
 * conditions into a RepositoryValidationResult. customValidations runs property checks, a
 * connection test, a current-user check, database checks and an edition check in that order,
 * returning early when a mandatory requirement is missing or the user check fails. Connection
 * properties are built once per call, and their data source is closed in a finally block.
 */
package com.telletix.dpa.repository.validation.sqlserver.service;

import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.repository.ConnectionUtils;
import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.dao.AzureSqlDbRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.common.domain.ObsoleteConnectionPropertiesMapper;
import com.telletix.dpa.repository.validation.common.service.AbstractRepositoryValidationService;
import com.telletix.dpa.repository.validation.sqlserver.dao.AzureSqlDbRepositoryValidationDao;
import com.telletix.dpa.repository.validation.sqlserver.domain.AzureSqlDbDatabaseRequirements;
import com.telletix.dpa.repository.validation.sqlserver.domain.AzureSqlDbRepositoryUserRequirements;
import com.telletix.dpa.repository.validation.sqlserver.domain.BaseSqlServerConnectionPropertiesRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureSqlDbRepositoryValidationService extends AbstractRepositoryValidationService<BaseSqlServerRepositoryCreationProperties> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AzureSqlDbRepositoryValidationService.class);

  @Autowired
  private AzureSqlDbRepositoryServerInfoDao azureSqlDbRepositoryServerInfoDao;
  @Autowired
  private AzureSqlDbRepositoryValidationDao azureSqlDbRepositoryValidationDao;

  @Override
  protected RepositoryValidationResult customValidations(BaseSqlServerRepositoryCreationProperties repositoryProperties) {
    RepositoryValidationResult result = new RepositoryValidationResult();
    // Built before the try so that the finally block can close its data source on every exit,
    // including early returns and exceptions.
    ConnectionProperties obsoleteConnectionProperties = getObsoleteConnectionProperties(repositoryProperties);

    try {
      // If any mandatory setting is blank, the method returns here without attempting the
      // connection test.
      result.addMissingRequirements(validateConnectionProperties(repositoryProperties));
      if (result.isMissingMandatoryRequirements()) {
        return result;
      }

      // The connection test yields at most one requirement, and a mandatory one ends validation
      // before any DAO query runs.
      validateConnection(obsoleteConnectionProperties).ifPresent(result::addMissingRequirement);
      if (result.isMissingMandatoryRequirements()) {
        return result;
      }

      // A current user of dbo is rejected with NOT_ADMINISTRATIVE_ACCOUNT, and validation ends
      // here whatever that requirement's mandatory flag is.
      if  (!isValidRepositoryUser()) {
        result.addMissingRequirement(AzureSqlDbRepositoryUserRequirements.NOT_ADMINISTRATIVE_ACCOUNT);

        return result;
      }

      // validateDatabase yields at most one requirement. If that requirement is only the optional
      // HIGHER_THAN_BASIC_TIER, no mandatory requirement is missing and the edition check still
      // runs.
      validateDatabase().ifPresent(result::addMissingRequirement);
      if (result.isMissingMandatoryRequirements()) {
        return result;
      }

      // The edition check runs last, and its failure is added without an early return, so it can
      // sit alongside a tier requirement.
      if  (!isValidEditionForRepository()) {
        result.addMissingRequirement(AzureSqlDbDatabaseRequirements.SUPPORTED_ENGINE_EDITION);
      }

      return result;
    } finally {
      ConnectionUtils.closeDataSource(obsoleteConnectionProperties);
    }
  }

  /**
   * Maps the repository properties to Azure connection properties and attaches the credentials
   * supplier; unlike the SQL Server service, no JDBC driver is set here.
   */
  @Override
  protected ConnectionProperties getObsoleteConnectionProperties(BaseSqlServerRepositoryCreationProperties repositoryProperties) {
    ConnectionProperties connectionProperties
        = ObsoleteConnectionPropertiesMapper.azureSqlDbConPropertiesMapperFromRepoProperties(repositoryProperties);
    connectionProperties.setCredentialsSupplier(getCredentialsSupplier(repositoryProperties));
    return connectionProperties;
  }

  /**
   * Collects every blank setting instead of stopping at the first. With the CYBERARK_REMOTE
   * provider only the credentials request is required; any other provider needs both a user name
   * and a password.
   */
  private List<RepositoryRequirement> validateConnectionProperties(BaseSqlServerRepositoryCreationProperties repositoryProperties) {
    LOGGER.trace("validateConnectionProperties(repositoryProperties = [{}])", repositoryProperties);
    List<RepositoryRequirement> missingRequirements = new ArrayList<>();

    if (credentialsInitializer.getCredentialsProviderType(CredentialsType.REPOSITORY) != CredentialsProviderType.CYBERARK_REMOTE) {
      if (StringUtils.isEmpty(repositoryProperties.getFullUserName())
          || StringUtils.isEmpty(repositoryProperties.getStringPassword())) {
        missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.CREDENTIALS);
      }
    } else if (StringUtils.isEmpty(repositoryProperties.getCredentialsRequest())) {
      missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.CYBERARK_QUERY);
    }

    if (StringUtils.isEmpty(repositoryProperties.getHost())) {
      missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.HOST);
    }

    // The port may be omitted only when the host contains a backslash. Host db01\SQLEXPRESS with
    // no port adds nothing, host db01 with no port adds PORT, and a null host adds both HOST and
    // PORT.
    if (repositoryProperties.getPort() == null
        && (repositoryProperties.getHost() == null || !repositoryProperties.getHost().contains("\\"))) {
      missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.PORT);
    }

    if (StringUtils.isEmpty(repositoryProperties.getDatabaseName())) {
      missingRequirements.add(BaseSqlServerConnectionPropertiesRequirement.DATABASE);
    }

    return missingRequirements;
  }

  /**
   * Converts the numeric engine edition through SqlServerEngineEdition and accepts it only if it
   * maps to DatabaseType.AZURESQLDB.
   */
  private boolean isValidEditionForRepository() {
    return SqlServerEngineEdition.fromInt(azureSqlDbRepositoryServerInfoDao.getEngineEdition()).getDatabaseType() == DatabaseType.AZURESQLDB;
  }

  private boolean isValidRepositoryUser() {
    LOGGER.trace("isValidRepositoryUser()");
    return !"dbo".equalsIgnoreCase(azureSqlDbRepositoryValidationDao.getCurrentUser());
  }

  /**
   * The checks run in this order and stop at the first failure, so a user who is not db owner
   * never reaches the emptiness, writeability, schema or tier queries.
   */
  private Optional<RepositoryRequirement> validateDatabase() {
    LOGGER.trace("validateDatabase()");

    if (!azureSqlDbRepositoryValidationDao.isDbOwner()) {
      return Optional.of(AzureSqlDbRepositoryUserRequirements.USER_NOT_DB_OWNER);
    } else if (!azureSqlDbRepositoryValidationDao.isDatabaseEmpty()) {
      return Optional.of(AzureSqlDbDatabaseRequirements.DATABASE_IS_EMPTY);
    } else if (!isWriteable()) {
      return Optional.of(AzureSqlDbDatabaseRequirements.IS_WRITEABLE);
    } else if (!azureSqlDbRepositoryValidationDao.schemaExists()) {
      return Optional.of(AzureSqlDbDatabaseRequirements.SCHEMA_EXISTS);
    } else if (isBasicTier()) {
      return Optional.of(AzureSqlDbDatabaseRequirements.HIGHER_THAN_BASIC_TIER);
    }

    return Optional.empty();
  }

  /**
   * Case-insensitive substring test on the tier edition name: Basic gives true, while Standard or
   * Premium gives false.
   */
  private boolean isBasicTier() {
    LOGGER.trace("isBasicTier()");
    return azureSqlDbRepositoryServerInfoDao.getEdition().toLowerCase().contains("basic");
  }

  /**
   * Only an updateability value equal to read_write, ignoring case, counts as writeable;
   * READ_ONLY, null or empty all yield false.
   */
  private boolean isWriteable() {
    LOGGER.trace("isWriteable()");
    String updateability = azureSqlDbRepositoryServerInfoDao.getUpdateability();
    return StringUtils.isNotEmpty(updateability) && "read_write".equalsIgnoreCase(updateability);
  }
}
