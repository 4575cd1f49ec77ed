/*
 * Validates a MySQL repository request in stages and collects each unmet requirement into a
 * RepositoryValidationResult. customValidations checks the supplied properties, then the
 * connection, then the server version, then the target database. It returns as soon as a stage
 * leaves a mandatory requirement missing. The connection properties built from the request carry a
 * credentials supplier, and a finally block closes them whatever the outcome. The minimum
 * supported version is instance state that the version check reads and that tests can replace.
 */
package com.telletix.dpa.repository.validation.mysql.service;

import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.core.domain.Version;
import com.telletix.dpa.core.domain.VersionRange;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.mysql.MySqlVersion;
import com.telletix.dpa.repository.ConnectionUtils;
import com.telletix.dpa.repository.creation.domain.MySqlRepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.dao.MySqlRepositoryServerInfoDao;
import com.telletix.dpa.repository.domain.ConnectionSchema;
import com.telletix.dpa.repository.validation.common.domain.ObsoleteConnectionPropertiesMapper;
import com.telletix.dpa.repository.validation.common.service.AbstractRepositoryValidationService;
import com.telletix.dpa.repository.validation.mysql.dao.MySqlRepositoryValidationDao;
import com.telletix.dpa.repository.validation.mysql.domain.MySqlConnectionPropertiesRequirement;
import com.telletix.dpa.repository.validation.mysql.domain.MySqlDatabaseRequirements;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class MySqlRepositoryValidationService
        extends AbstractRepositoryValidationService<MySqlRepositoryCreationProperties> {

    @Autowired
    @Qualifier("mySqlValidateRepositoryServerInfoDao")
    private MySqlRepositoryServerInfoDao mySqlRepositoryServerInfoDao;

    @Autowired
    private MySqlRepositoryValidationDao mySqlRepositoryValidationDao;

    /**
     * Lower bound for accepted server versions, replaced only through setMinimumSupportedVersion.
     */
    private Version minimumSupportedVersion = MySqlVersion._5_6_10;

    private static final Logger LOGGER =
            LoggerFactory.getLogger(MySqlRepositoryValidationService.class);

    @Override
    protected RepositoryValidationResult customValidations(
            final MySqlRepositoryCreationProperties properties) {
        RepositoryValidationResult result = new RepositoryValidationResult();
        // Built before the try so that the finally block can close its data source on every return
        // path, including the early ones.
        ConnectionProperties obsoleteConnectionProperties = getObsoleteConnectionProperties(properties);
        try {
            // Property checks run first, so no connection is attempted when, for example, the host
            // or port is missing.
            result.addMissingRequirements(validateConnectionProperties(properties));
            if (result.isMissingMandatoryRequirements()) {
                return result;
            }
            // validateConnection comes from the base class and returns an Optional, so it adds at
            // most one requirement.
            validateConnection(obsoleteConnectionProperties).ifPresent(result::addMissingRequirement);
            if (result.isMissingMandatoryRequirements()) {
                return result;
            }

            // The version and emptiness queries run through DAOs only after the connection check
            // has passed. An unsupported version ends validation without looking at the database.
            if (!isValidVersionForRepository()) {
                result.addMissingRequirement(MySqlDatabaseRequirements.UNSUPPORTED_VERSION);
                return result;
            }
            validateDatabase(obsoleteConnectionProperties.getDatabaseName()).ifPresent(result::addMissingRequirement);
            return result;

        } finally {
            ConnectionUtils.closeDataSource(obsoleteConnectionProperties);
        }
    }

    /**
     * Reports at most one problem. A system database yields NOT_SYSTEM_DATABASE without the DAO
     * being queried, even if it holds tables.
     */
    private Optional<RepositoryRequirement> validateDatabase(final String databaseName) {
        if(isSystemDatabase(databaseName)){
            return Optional.of(MySqlDatabaseRequirements.NOT_SYSTEM_DATABASE);
        }
        if (!mySqlRepositoryValidationDao.isDatabaseEmpty(databaseName)) {
            return Optional.of(MySqlDatabaseRequirements.DATABASE_NOT_EMPTY);
        }
        return Optional.empty();
    }

    private boolean isSystemDatabase(String databaseName) {
        // Lower-cases the name before the lookup, so "MySQL" and "mysql" are treated alike. The
        // name must be non-null for toLowerCase.
        return MySQLUtils.getSystemDatabases().contains(databaseName.toLowerCase());
    }

    /**
     * Maps the request to the ConnectionProperties type that validateConnection and
     * ConnectionUtils.closeDataSource take, then adds the credentials supplier from the base
     * class.
     */
    @Override
    protected ConnectionProperties getObsoleteConnectionProperties(
            MySqlRepositoryCreationProperties properties) {
        ConnectionProperties connectionProperties =
                ObsoleteConnectionPropertiesMapper.mySqlRepositoryPropertiesConnectionProperties(properties);
        connectionProperties.setCredentialsSupplier(getCredentialsSupplier(properties));
        return connectionProperties;
    }

    /**
     * Asks the server-info DAO for the running version and accepts it when it lies in the range
     * bounded below by minimumSupportedVersion, whose default is MySqlVersion._5_6_10.
     */
    private boolean isValidVersionForRepository() {
        LOGGER.trace("isValidVersionForRepository()");
        Version databaseVersion = mySqlRepositoryServerInfoDao.getDatabaseVersion();
        return VersionRange.lowerBound(minimumSupportedVersion).contains(databaseVersion);
    }

    /**
     * Collects every missing property instead of stopping at the first, so a request with an empty
     * host and a null port yields [HOST, PORT]. StringUtils.isEmpty treats null and "" as missing
     * but accepts whitespace-only values.
     */
    private List<RepositoryRequirement> validateConnectionProperties(
            final MySqlRepositoryCreationProperties properties) {
        List<RepositoryRequirement> result = new ArrayList<>();
        // Credentials are checked only for the DIRECT_CONNECT schema. Other schemas go straight to
        // the host, port and database checks.
        if (properties.getConnectionSchema() == ConnectionSchema.DIRECT_CONNECT) {
            // With the CyberArk remote provider, only a credentials request is needed. Any other
            // provider needs both a user name and a password, and missing either one adds a single
            // CREDENTIALS entry.
            if (credentialsInitializer.getCredentialsProviderType(CredentialsType.REPOSITORY)
                    == CredentialsProviderType.CYBERARK_REMOTE) {
                if (StringUtils.isEmpty(properties.getCredentialsRequest())) {
                    result.add(MySqlConnectionPropertiesRequirement.CYBERARK_QUERY);
                }
            } else {
                if (StringUtils.isEmpty(properties.getFullUserName())
                        || StringUtils.isEmpty(properties.getStringPassword())) {
                    result.add(MySqlConnectionPropertiesRequirement.CREDENTIALS);
                }
            }
        }

        if (StringUtils.isEmpty(properties.getHost())) {
            result.add(MySqlConnectionPropertiesRequirement.HOST);
        }

        if (properties.getPort() == null) {
            result.add(MySqlConnectionPropertiesRequirement.PORT);
        }

        if (StringUtils.isEmpty(properties.getDatabaseName())) {
            result.add(MySqlConnectionPropertiesRequirement.DATABASE);
        }
        return result;
    }

    @VisibleForTesting
    public void setMinimumSupportedVersion(final Version minimumSupportedVersion) {
        LOGGER.trace("setMinimumSupportedVersion(minimumSupportedVersion = [{}])", minimumSupportedVersion);
        this.minimumSupportedVersion = minimumSupportedVersion;
    }
}
