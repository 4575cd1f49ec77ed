/*
 * Validates Oracle repository creation settings as an ordered chain of checks, each of which can
 * end validation early and return what it has found so far. Required fields are checked first,
 * then the credentials user (not sys), the connection, the minimum server version, user
 * privileges, the pluggable-database position, tablespace existence and size, and finally an empty
 * user schema. Most later checks depend on the earlier ones having passed, so their order matters.
 * The connection properties built at the start are closed in a finally block, whichever path
 * returns.
 */
package com.telletix.dpa.repository.validation.oracle.service;

import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.core.domain.Version;
import com.telletix.dpa.core.domain.VersionRange;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.oracle.OracleVersion;
import com.telletix.dpa.database.oracle.serverinfo.OracleTablespaceInfoDao;
import com.telletix.dpa.repository.ConnectionUtils;
import com.telletix.dpa.repository.creation.domain.OracleRepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.dao.OracleRepositoryServerInfoDao;
import com.telletix.dpa.repository.domain.ConnectionSchema;
import com.telletix.dpa.repository.validation.common.domain.ObsoleteConnectionPropertiesMapper;
import com.telletix.dpa.repository.validation.common.service.AbstractRepositoryValidationService;
import com.telletix.dpa.repository.validation.oracle.dao.OracleRepositoryUserValidationDao;
import com.telletix.dpa.repository.validation.oracle.domain.OracleConnectionPropertiesRequirements;
import com.telletix.dpa.repository.validation.oracle.domain.OracleDatabaseRequirements;
import com.telletix.dpa.repository.validation.oracle.domain.OracleRepositoryUserRequirements;
import com.telletix.dpa.repository.validation.oracle.domain.OracleUserPrivilegeRequirements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class OracleRepositoryValidationService extends AbstractRepositoryValidationService<OracleRepositoryCreationProperties> {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleRepositoryValidationService.class);

    /**
     * Reports granted privileges and whether the connected user's schema is empty.
     */
    @Autowired @Qualifier("oracleRepositoryValidationDao")
    OracleRepositoryUserValidationDao oracleRepositoryUserValidationDao;

    /**
     * Supplies server version and multitenant facts; the version is read once by the version check
     * and again by the multitenant check.
     */
    @Autowired @Qualifier("oracleValidateRepositoryServerInfoDao")
    OracleRepositoryServerInfoDao oracleRepositoryServerInfoDao;

    @Autowired @Qualifier("oracleValidateRepositoryTablespaceInfoDao")
    OracleTablespaceInfoDao oracleTablespaceInfoDao;

    /**
     * Inclusive lower bound used by isValidVersionForRepository; only setMinimumSupportedVersion
     * changes it after construction.
     */
    private Version minimumSupportedVersion = OracleVersion._11;

    /**
     * Compared directly with the DAO's tablespace max size, so that value must be in the same
     * unit.
     */
    private static final int MIN_TABLESPACE_SIZE_MB = 500;


    /**
     * Runs the checks in order and returns the result as soon as a blocking problem is recorded.
     * Only the tablespace size check can add a requirement and still let validation continue.
     */
    @Override
    protected RepositoryValidationResult customValidations(OracleRepositoryCreationProperties repositoryProperties) {
        RepositoryValidationResult result = new RepositoryValidationResult();

        // Built before the try so the finally block can close it; if mapping fails here, there is
        // nothing yet to close.
        ConnectionProperties connectionProperties = getObsoleteConnectionProperties(repositoryProperties);
        try {
            // validate connection properties to ensure they are not missing
            List<RepositoryRequirement> missingConnectionProperties = validateConnectionProperties(repositoryProperties);
            result.addMissingRequirements(missingConnectionProperties);
            // Without these fields no connection can be made, so the remaining checks are skipped.
            if (result.isMissingMandatoryRequirements()) {
                // stop validation here
                return result;
            }

            // check that credentials are not of sys user
            boolean sys;
            // Building the credentials supplier can fail, for example when a provider lookup
            // fails; the failure is turned into a requirement instead of propagating.
            try {
                sys = isSys(repositoryProperties);
            } catch (CredentialsException e) {
                result.addMissingRequirement(translateCredentialsExceptionToMissingRequirement(e));
                return result;
            }
            if (sys) {
                result.addMissingRequirement(OracleRepositoryUserRequirements.NOT_SYS_USER);
                return result;
            }

            // check connection
            validateConnection(connectionProperties).ifPresent(result::addMissingRequirement);
            if (result.isMissingMandatoryRequirements()) {
                // stop validation here
                return result;
            }

            // check minimal database version
            if (!isValidVersionForRepository()) {
                result.addMissingRequirement(OracleDatabaseRequirements.SUPPORTED_VERSION);
                return result;
            }

            // check user permissions
            List<RepositoryRequirement> missingRequirements = getMissingUserPermissions();
            result.addMissingRequirements(missingRequirements);
            if (result.isMissingMandatoryRequirements()) {
                return result;
            }

            // if multitenant database, check if connected to PDB
            if (isMultitenantDatabase()) {
                if (isCDBRoot()) {
                    result.addMissingRequirement(OracleDatabaseRequirements.NOT_CDB_ROOT);
                    return result;
                } else {
                    if (isCDBSeed()) {
                        result.addMissingRequirement(OracleDatabaseRequirements.NOT_CDB_SEED);
                        return result;
                    }
                }
            }

            // check if specified tablespace exists
            if (!tablespaceExists(repositoryProperties.getTablespace())) {
                result.addMissingRequirement(OracleDatabaseRequirements.TABLESPACE_EXISTS);
                return result;
            }

            // check if specified tablespace has sufficient size
            if (tablespaceSize(repositoryProperties.getTablespace()) < MIN_TABLESPACE_SIZE_MB) {
                result.addMissingRequirement(OracleDatabaseRequirements.TABLESPACE_SUFFICIENT_SIZE);
                if (result.isMissingMandatoryRequirements()) {
                    return result;
                }
            }

            // check if user schema is empty
            if (!isUserSchemaEmpty()) {
                result.addMissingRequirement(OracleDatabaseRequirements.USER_SCHEMA_IS_EMPTY);
                return result;
            }

            return result;
        } finally {
            // Close the datasource, otherwise, it would be holding the database connection/sessions opened
            ConnectionUtils.closeDataSource(connectionProperties);
        }
    }

    /**
     * Returns instance {@link ConnectionProperties} that is mapped from {@link OracleRepositoryCreationProperties}.
     * <p>
     * This entity is used for creating {@link javax.sql.DataSource} instance.
     *
     * @param repositoryProperties repository creation properties
     * @return mapped instance of {@link ConnectionProperties} from {@link OracleRepositoryCreationProperties}
     */
    @Override
    protected ConnectionProperties getObsoleteConnectionProperties(OracleRepositoryCreationProperties repositoryProperties) {
        // The mapper supplies host, port and related settings, and the credentials supplier is
        // attached afterwards. Calling this method twice yields two separate instances.
        ConnectionProperties connectionProperties = ObsoleteConnectionPropertiesMapper.oracleConPropertiesMapperFromRepoProperties(repositoryProperties);
        connectionProperties.setCredentialsSupplier(getCredentialsSupplier(repositoryProperties));
        return connectionProperties;
    }

    /**
     * Collects every missing field instead of stopping at the first, so the user sees all gaps at
     * once. StringUtils.isEmpty treats both null and "" as missing, but a string of spaces counts
     * as present.
     */
    private List<RepositoryRequirement> validateConnectionProperties(OracleRepositoryCreationProperties repositoryProperties) {
        LOGGER.trace("validateConnectionProperties(repositoryProperties = [{}])", repositoryProperties);

        List<RepositoryRequirement> missingRequirements = new ArrayList<>();

        CredentialsProviderType credentialsType = credentialsInitializer.getCredentialsProviderType(CredentialsType.REPOSITORY);
        // Remote provider credentials come from a query string, so the user name and password are
        // not required here. Every other provider type needs both.
        if (credentialsType == CredentialsProviderType.CYBERARK_REMOTE) {
            if (StringUtils.isEmpty(repositoryProperties.getCredentialsRequest())) {
                missingRequirements.add(OracleConnectionPropertiesRequirements.CYBERARK_QUERY);
            }
        } else {
            if (StringUtils.isEmpty(repositoryProperties.getFullUserName()) || StringUtils.isEmpty(repositoryProperties.getStringPassword())) {
                missingRequirements.add(OracleConnectionPropertiesRequirements.CREDENTIALS);
            }
        }

        // A TNS descriptor replaces host, port and service name. Example: with host set, port null
        // and neither service name nor SID given, PORT and SERVICE_NAME_OR_SID are both added.
        if (repositoryProperties.getConnectionSchema() == ConnectionSchema.TNS_DESCRIPTOR) {
            if (StringUtils.isEmpty(repositoryProperties.getTnsDescriptor())) {
                missingRequirements.add(OracleConnectionPropertiesRequirements.TNS_DESCRIPTOR);
            }
        } else {
            if (StringUtils.isEmpty(repositoryProperties.getHost())) {
                missingRequirements.add(OracleConnectionPropertiesRequirements.HOST);
            }

            if (repositoryProperties.getPort() == null) {
                missingRequirements.add(OracleConnectionPropertiesRequirements.PORT);
            }

            if (StringUtils.isEmpty(repositoryProperties.getServiceName()) && StringUtils.isEmpty(repositoryProperties.getSid())) {
                missingRequirements.add(OracleConnectionPropertiesRequirements.SERVICE_NAME_OR_SID);
            }
        }

        // The tablespace is required under both connection schemas.
        if (StringUtils.isEmpty(repositoryProperties.getTablespace())) {
            missingRequirements.add(OracleConnectionPropertiesRequirements.TABLESPACE);
        }

        return missingRequirements;
    }

    /**
     * Compares case-insensitively, so "SYS" also matches. A null user name gives false.
     */
    private boolean isSys(OracleRepositoryCreationProperties repositoryProperties) {
        ConnectionProperties connectionProperties = getObsoleteConnectionProperties(repositoryProperties);
        return "sys".equalsIgnoreCase(connectionProperties.getFullUserName());
    }

    private boolean isValidVersionForRepository() {
        LOGGER.trace("isValidVersionForRepository()");

        Version databaseVersion = oracleRepositoryServerInfoDao.getDatabaseVersion();
        VersionRange minimalSupportedVersionRange = VersionRange.lowerBound(minimumSupportedVersion);
        return minimalSupportedVersionRange.contains(databaseVersion);
    }

    /**
     * Servers below OracleVersion._12 return false without running the multitenant query.
     */
    private boolean isMultitenantDatabase() {
        LOGGER.trace("isMultitenantDatabase()");

        Version databaseVersion = oracleRepositoryServerInfoDao.getDatabaseVersion();
        VersionRange multitenantVerRange = VersionRange.lowerBound(OracleVersion._12);
        if (multitenantVerRange.contains(databaseVersion)) {
            return oracleRepositoryServerInfoDao.isMultitenant();
        }
        return false;
    }

    private boolean isCDBRoot() {
        LOGGER.trace("isCDBRoot()");
        return oracleRepositoryServerInfoDao.isCdbRoot();
    }

    private boolean isCDBSeed() {
        LOGGER.trace("isCDBSeed()");
        return oracleRepositoryServerInfoDao.isCdbSeed();
    }

    /**
     * Asks the DAO which of the named privilege objects the user has and maps the returned names
     * back to enum constants. It then removes those from the full enum list, so the result holds
     * the ungranted privileges in enum declaration order.
     */
    public List<RepositoryRequirement> getMissingUserPermissions() {
        LOGGER.trace("getMissingUserPermissions()");

        List<OracleUserPrivilegeRequirements> availableRequirements = oracleRepositoryUserValidationDao.getUserPermissions(
                OracleUserPrivilegeRequirements.getAllObjectNames())
                .stream()
                .map(OracleUserPrivilegeRequirements::fromName)
                .collect(Collectors.toList());

        List<RepositoryRequirement> missingRequirements = new ArrayList<>(Arrays.asList(OracleUserPrivilegeRequirements.values()));
        missingRequirements.removeAll(availableRequirements);

        return missingRequirements;
    }

    private boolean tablespaceExists(String tablespaceName) {
        LOGGER.trace("tablespaceExists(tablespaceName = [{}])", tablespaceName);
        return oracleTablespaceInfoDao.tablespaceExists(tablespaceName);
    }

    /**
     * Uses the tablespace's maximum size, not its current allocated size.
     */
    private long tablespaceSize(String tablespaceName) {
        LOGGER.trace("tablespaceSize(tablespaceName = [{}])", tablespaceName);
        return oracleTablespaceInfoDao.getTablespaceMaxSize(tablespaceName);
    }

    private boolean isUserSchemaEmpty() {
        LOGGER.trace("isUserSchemaEmpty()");
        return oracleRepositoryUserValidationDao.isUserSchemaEmpty();
    }

    /**
     * Lets tests lower or raise the version floor without a real server of that version.
     */
    @VisibleForTesting
    public void setMinimumSupportedVersion(Version minimumSupportedVersion) {
        LOGGER.trace("setMinimumSupportedVersion(minimumSupportedVersion = [{}])", minimumSupportedVersion);
        this.minimumSupportedVersion = minimumSupportedVersion;
    }
}
