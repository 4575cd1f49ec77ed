package com.telletix.dpa.repository.validation.common.service;

import com.zaltadex.idc.repo.RepositoryPropertiesService;
import com.zaltadex.idc.repo.RepositoryPropertiesState;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.utils.EmailAddressUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.repository.ConnectionUtils;
import com.telletix.dpa.repository.creation.RepositoryValidationService;
import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.validation.common.domain.CommonConnectionRequirements;
import com.telletix.dpa.repository.validation.common.domain.CommonDatabaseRequirements;
import com.telletix.dpa.repository.validation.common.domain.CommonRepositoryUserRequirements;
import com.telletix.dpa.repository.validation.common.domain.CyberArkRequirements;
import com.telletix.dpa.repository.validation.common.domain.RepositoryPropertiesRequirements;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Performs repository creation properties validation that is "common" for all database types,
 * and then delegates to database-specific validations for the relevant database type.
 * The common logic includes the validation of authorization requirements:
 *  - For all databases, the repository user can connect to the database.
 * @param <T> RepositoryCreationProperties of the relevant Database type.
 */
public abstract class AbstractRepositoryValidationService<T extends RepositoryCreationProperties> implements RepositoryValidationService<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRepositoryValidationService.class);

    @Autowired
    protected CredentialsInitializer credentialsInitializer;

    @Autowired
    private RepositoryPropertiesService repositoryPropertiesService;

    @Autowired(required = false)
    private CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;


    /**
     * Perform repository creation properties validation that is "common" to all
     * database types and then delegate to perform database-type-specific validations.
     * @param repositoryCreationProperties repositoryCreationProperties
     * @return result
     */
    @Override
    public RepositoryValidationResult validate(T repositoryCreationProperties) {
        RepositoryValidationResult result = new RepositoryValidationResult();

        // If a repository has already been created then that's the only missing requirement.
        if (repositoryPropertiesService.getState() == RepositoryPropertiesState.VALID_REPO_CREATED) {
            result.addMissingRequirement(CommonDatabaseRequirements.REPOSITORY_NOT_EXISTS);
            return result;
        }

        // If RP state isn't VALID_REPO_NOT_CREATED then we are in an unknown state and do not continue.
        if (repositoryPropertiesService.getState() != RepositoryPropertiesState.VALID_REPO_NOT_CREATED) {
            result.addMissingRequirement(CommonDatabaseRequirements.REPO_PROPERTIES_FILE_VALID);
            return result;
        }

        // Validate the general parameters of the repository.
        // Currently, the only general validation is that we must have a valid contact email address.
        validateRepositoryProperties(repositoryCreationProperties).ifPresent(result::addMissingRequirement);
        // Both email requirements are mandatory, so any failure in the general check returns here.
        if (result.isMissingMandatoryRequirements()) {
            return result;  // Don't continue if general validation has failed
        }

        RepositoryValidationResult customResult = customValidations(repositoryCreationProperties);
        if (!customResult.getMissingRequirements().isEmpty()) {
            LOGGER.debug("Missing requirements '{}' ", customResult.getMissingRequirements());
        } else {
            LOGGER.debug("No Missing requirements.");
        }
        // The result from the general checks is dropped here; only the database-specific result is
        // returned and logged.
        return customResult;
    }

    /**
     * Performs the database-type-specific validations.
     * @param repositoryCreationProperties repositoryCreationProperties
     * @return result
     */
    protected abstract RepositoryValidationResult customValidations(T repositoryCreationProperties);


    private Optional<RepositoryRequirement> validateRepositoryProperties(RepositoryCreationProperties repositoryCreationProperties) {

        // An empty or null email gives EMAIL_REQUIRED, so the format check only runs on a
        // non-empty value.
        if (StringUtils.isEmpty(repositoryCreationProperties.getContactEmail())) {
            return Optional.of(RepositoryPropertiesRequirements.EMAIL_REQUIRED);
        }

        // A non-null return from validateEmail is treated as a failure; its content is not used.
        if (EmailAddressUtils.validateEmail(repositoryCreationProperties.getContactEmail(), true) != null) {
            return Optional.of(RepositoryPropertiesRequirements.EMAIL_INVALID);
        }

        return Optional.empty();

    }


    /**
     * Interpret a CredentialsException and generate only one repository requirement (either connection_established or credentials_fetched)
     * The presence of an error code indicates that the missing requirements is "credentials_fetched" otherwise it's "connection_established".
     * When an error code is present the message is suffixed with the error code.
     * @param e causing exception
     * @return repository requirement
     */
    protected RepositoryRequirement translateCredentialsExceptionToMissingRequirement(CredentialsException e) {

        // The enum constant is shared by every caller, so the description with the message goes
        // into a requirement of its own for this call.
        CyberArkRequirements requirements;
        String description;

        // A blank error code, whether null, empty or only whitespace, is treated as a failure to
        // connect instead of a failure to fetch.
        if (StringUtils.isBlank(e.getErrorCode())) {
            requirements = CyberArkRequirements.CONNECTION_ESTABLISHED;
            description = requirements.getDescription() + " " + e.getMessage();
        } else {
            requirements = CyberArkRequirements.CREDENTIALS_FETCHED;
            description = requirements.getDescription() + " Error code: " + e.getErrorCode() + ". " + e.getMessage();
        }

        return new RepositoryRequirement() {
            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public boolean isMandatory() {
                return requirements.isMandatory();
            }

            @Override
            public String toString() {
                return requirements.toString();
            }
        };
    }

    /**
     * Create a supplier which knows how to obtain credentials from credentials repository
     * @param repositoryCreationProperties repositoryCreationProperties
     * @return supplier
     */
    protected Supplier<Credentials> getCredentialsSupplier(T repositoryCreationProperties) {
        // The provider type is read when the supplier is created, while credentials are fetched
        // only when the supplier is called.
        if (credentialsInitializer.getCredentialsProviderType(CredentialsType.REPOSITORY) == CredentialsProviderType.CYBERARK_REMOTE) {
            // The CyberArk manager is injected with required=false, so this branch needs that bean
            // to be present.
            return () -> cyberArkRemoteCredentialsManager.getCredentials(repositoryCreationProperties.getCredentialsRequest());
        } else {
            // A null user name becomes an empty string; the password is passed through as it is.
            return () -> new CredentialsImpl(Objects.requireNonNullElse(repositoryCreationProperties.getFullUserName(), ""),
                    repositoryCreationProperties.getPassword());
        }
    }

    /**
     * Attempts to create a DataSource using provided database connections properties on given database
     * Catches errors thrown while creating DataSource and translates it to repository requirements
     * @param properties connection properties
     * @return optional repository requirement
     */
    protected Optional<RepositoryRequirement> validateConnection(ConnectionProperties properties) {
        LOGGER.debug("Validating repository user connection [connProps={}]", properties);
        try {
            // The DataSource is only created to test the connection; its return value is not kept.
            ConnectionUtils.getDataSource(properties);
        } catch (CredentialsException e) {
            LOGGER.warn("Credential retrieval failed", e);
            // Credential errors are checked before connection errors and produce exactly one
            // requirement.
            return Optional.of(translateCredentialsExceptionToMissingRequirement(e));
        } catch (DatabaseConnectionException e) {
            LOGGER.warn("Connection test as repository user failed", e);
            // An invalid user gets its own requirement; every other connection failure reason maps
            // to CAN_CONNECT.
            if (e.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER) {
                return Optional.of(CommonRepositoryUserRequirements.VALID_USER);
            }
            return Optional.of(CommonConnectionRequirements.CAN_CONNECT);
        }

        return Optional.empty();
    }

    protected abstract ConnectionProperties getObsoleteConnectionProperties(T properties);

    @VisibleForTesting
    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    @VisibleForTesting
    public void setCyberArkRemoteCredentialsManager(CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager) {
        this.cyberArkRemoteCredentialsManager = cyberArkRemoteCredentialsManager;
    }

}
