/*
 * Checks one MassRegDb row before mass registration and records the outcome on it as a
 * registration state plus a displayable message. validate rejects an "authentication" JDBC
 * property and an invalid display name first. It then runs the connection and monitoring test once
 * through validateDatabaseForMonitoring and may accept at once with a warning under the
 * monitor-validation override. Otherwise it dispatches on the database type to a per-type routine
 * that checks required fields in a fixed order and then interprets the shared test result.
 * Failures go through invalidDatabase and cannotRegister, which set both the failed state and the
 * database name.
 */
package com.zaltadex.iwc.massRegistration.utils;

import static com.zaltadex.idc.wizard.domain.DatabaseStatus.DATABASE_IS_REPOSITORY;
import static com.zaltadex.idc.wizard.domain.DatabaseStatus.VALID;
import static com.zaltadex.ignite.common.database.DatabaseType.ORACLE;
import static com.zaltadex.iwc.massRegistration.data.MassRegDbState.PREREGISTRATION_FAILED;
import static com.zaltadex.iwc.massRegistration.data.MassRegDbState.PREREGISTRATION_SUCCESS;
import static com.zaltadex.iwc.massRegistration.data.MassRegDbState.PREREGISTRATION_SUCCESS_WITH_WARNING;

import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.util.PostgreSqlUtils;
import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstanceCollection;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespaces;
import com.zaltadex.idc.wizard.exception.handler.WizardValidationResultHandler;
import com.zaltadex.idc.wizard.services.DatabaseRegistrationService;
import com.zaltadex.idc.wizard.utils.DisplayNameUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.massRegistration.data.MassRegDb;
import com.zaltadex.iwc.massRegistration.data.MassRegDbState;
import com.zaltadex.iwc.massRegistration.data.MassRegField;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.validation.DatabaseMonitorValidationService;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.domain.MonitorRequirement;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Performs pre-registration validation of databases, updating the registration state of the passed
 * MassRegDb object(s) and setting the displayable registration message accordingly.
 */
public class MassRegPreRegValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(MassRegPreRegValidator.class);
	/**
	 * Statuses that validate accepts with a warning, skipping all per-type checks, when the new
	 * validation path applies and the MONITOR_VALIDATION_OVERRIDE repository parameter is true.
	 */
	private static final EnumSet<DatabaseStatus> INSUFFICIENT_MONITORING_STATUSES = EnumSet.of(
			DatabaseStatus.INSUFFICIENT_MONITORING_PRIVILEGES,
			DatabaseStatus.INSUFFICIENT_MANDATORY_MONITORING_PRIVILEGES);

	/**
	 * Only its database type is read; when it is ORACLE, every accepting path also requires the
	 * repository tablespace name to exist in the repository.
	 */
	private RepositoryProperties repoProps;
	/**
	 * Wizard-side service used for the older monitoring test, Oracle tablespace lookups and
	 * monitoring-user validation, as opposed to databaseRegService below.
	 */
	private DatabaseRegistrationService databaseRegistrationService;
	/**
	 * Second registration service, used only on the new validation path to validate a database for
	 * registration and to judge whether that result counts as valid.
	 */
	private com.telletix.dpa.database.registration.DatabaseRegistrationService databaseRegService;
	private DatabaseMonitorValidationService databaseMonitorValidationService;
	private IgniteParameterService parameterService;
	private MassRegMessageMapper massRegistrationMessageMapper;
	private WizardDomainObjectsConverter domainObjectsConverter;
	private CredentialsInitializer credentialsInitializer;
	private CredentialsService credentialsService;
	/**
	 * Applied after every monitoring test and on every invalidDatabase call; on failure its result
	 * becomes the name stored on the row.
	 */
	private Function<MassRegDb, String> dbNameResolver;

	/**
	 * Collaborators arrive through these setters and are used without null checks, so each one a
	 * validation path reaches must be set before validate is called.
	 */
	public void setRepositoryProperties(RepositoryProperties properties) {
		this.repoProps = properties;
	}

	public void setDatabaseRegistrationService(DatabaseRegistrationService databaseRegistrationService) {
		this.databaseRegistrationService = databaseRegistrationService;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public void setMassRegistrationMessageMapper(MassRegMessageMapper massRegistrationMessageMapper) {
		this.massRegistrationMessageMapper = massRegistrationMessageMapper;
	}

	public void setDatabaseMonitorValidationService(DatabaseMonitorValidationService databaseMonitorValidationService) {
		this.databaseMonitorValidationService = databaseMonitorValidationService;
	}

	public void setDomainObjectsConverter(WizardDomainObjectsConverter domainObjectsConverter) {
		this.domainObjectsConverter = domainObjectsConverter;
	}

	public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
		this.credentialsInitializer = credentialsInitializer;
	}

	public void setCredentialsService(CredentialsService credentialsService) {
		this.credentialsService = credentialsService;
	}

	public void setDatabaseNameResolver(Function<MassRegDb, String> dbNameResolver) {
		this.dbNameResolver = dbNameResolver;
	}

	/**
	 * Takes the second DatabaseRegistrationService type, which differs from the one passed to
	 * setDatabaseRegistrationService only by package.
	 */
	public void setDatabaseRegService(
			com.telletix.dpa.database.registration.DatabaseRegistrationService databaseRegService) {
		this.databaseRegService = databaseRegService;
	}

	/**
	 * Sets the row's state as a side effect and returns nothing. For UNKNOWN type no state is set
	 * here. For a type the switch does not list, the monitoring test still runs, but no state is
	 * set afterwards.
	 */
	public void validate(MassRegDb massRegDb) {
		DatabaseType databaseType = massRegDb.getDatabaseType();

		// The authentication method may not be given among the JDBC properties
		if (massRegDb.getProperties().getJdbcDriverProperties().containsKey("authentication")) {
			// Rejected before any connection is attempted, so such a row never reaches the
			// monitoring test.
			invalidDatabase(massRegDb, "The Additional JDBC URL Properties column contains an unsupported "
					+ "parameter. Specify the authentication method in the Authentication Method field.");
			return;
		}

		// The display-name check runs only for known types. It may generate and store a display
		// name, and on failure it has already set the failed state, so validate simply ends.
		if (databaseType != DatabaseType.UNKNOWN && isDisplayNameValid(massRegDb)) {
			// Validate database for monitoring...
			MonitoredDatabaseValidationTestResult testResult = validateDatabaseForMonitoring(massRegDb);
			// All three conditions must hold. Example: SQLSERVER with an existing monitoring user,
			// the override parameter true and status INSUFFICIENT_MONITORING_PRIVILEGES gives a
			// warning state. A new monitoring user or the override set to false falls through to
			// the per-type checks.
			boolean allowReregistration = isSupportingNewValidation(massRegDb.getDatabaseType(),
					massRegDb.getProperties())
					&& parameterService.getRepositoryParameterValue(Parameter.MONITOR_VALIDATION_OVERRIDE).getBoolean()
					&& INSUFFICIENT_MONITORING_STATUSES.contains(testResult.getStatus());

			// This early return skips the host, user, repository-tablespace and display-name
			// sanitizing checks that the per-type routines apply.
			if (allowReregistration) {
				// only issue is insufficient monitoring privileges and the override is enabled, continue with a warning
				String msg = massRegistrationMessageMapper.getConnectionStatusMessage(testResult);
				massRegDb.setRegistrationState(PREREGISTRATION_SUCCESS_WITH_WARNING, msg);
				return;
			}

			// MYSQL and MARIADB share one routine; each case sets the final state itself.
			switch (massRegDb.getDatabaseType()) {
				case DB2:
					preRegistrationDB2(massRegDb, testResult);
					break;
				case POSTGRESQL:
					preRegistrationPostgreSql(massRegDb, testResult);
					break;
				case MYSQL:
				case MARIADB:
					preRegistrationMySQL(massRegDb, testResult);
					break;
				case ORACLE:
					preRegistrationOracle(massRegDb, testResult);
					break;
				case SYBASE:
					preRegistrationSybase(massRegDb, testResult);
					break;
				case SQLSERVER:
					// The single-sign-on routine is chosen when a domain is given and the
					// Windows-authentication column is blank or "N" in any case. Example: domain
					// "CORP" with column "Y", or no domain at all, takes the standard routine.
					String authSqlServerAuth = massRegDb.getParameter(MassRegField.SQL_SERVER_WINDOWS_AUTHENTICATION);
					if (StringUtils.hasText(massRegDb.getParameter(MassRegField.SQL_SERVER_DOMAIN)) &&
							(!StringUtils.hasText(authSqlServerAuth) || "N".equalsIgnoreCase(authSqlServerAuth))) {
						preRegistrationSqlServerWithSso(massRegDb, testResult);
					} else {
						preRegistrationSqlServer(massRegDb, testResult);
					}
					break;
				case AZURESQLDB:
					preRegistrationAzureSqlDb(massRegDb, testResult);
					break;
				case AZURESQLMI:
					preRegistrationAzureSqlMI(massRegDb, testResult);
					break;
			}
		}
	}

	/**
	 * Each check sets the failed state itself and returns false, so the first failing check
	 * decides the message. The privileged flag then selects which of the two Oracle routines
	 * interprets the test result.
	 */
	private void preRegistrationOracle(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		if (isValidHost(massRegDb)) {
			if (isValidMonitoringUser(massRegDb)) {
				if (isValidForRepo(massRegDb)) {
					if (massRegDb.getProperties().getRegisterUsingPrivilegedUser()) {
						LOGGER.debug("Running validation of the database using privileged user.");
						preRegistrationOraclePrivilegedUser(massRegDb, testResult);
					} else {
						LOGGER.debug("Running validation of the database without privileged user.");
						preRegistrationOracleNoPrivilegedUser(massRegDb, testResult);
					}
				}
			}
		}
	}

	/**
	 * Without a privileged user, a new monitoring user is rejected outright, and the decision
	 * rests on the validation result's mandatory requirements rather than on the status alone.
	 */
	private void preRegistrationOracleNoPrivilegedUser(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();

		if (!StringUtils.hasText(regProperties.getServiceName()) && !StringUtils.hasText(regProperties.getSID())) {
			invalidDatabase(massRegDb, "The service name or SID is required.");
			return;
		}

		if (regProperties.isMonitoringUserNew()) {
			invalidDatabase(massRegDb, "New monitoring user can't be created when privileged user not provided.");
			return;
		}

		DatabaseStatus status = testResult.getStatus();
		String msg = massRegistrationMessageMapper.getConnectionStatusMessage(testResult);
		// A repository status is not a failure here; handleWarnings turns it into a warning.
		boolean isRepository = DATABASE_IS_REPOSITORY.equals(status);

		// Evaluate the validation result now that SID or service name is provided and the monitoring user is not new
		if (testResult.getValidationResult() != null) {
			// Read before the branch because the missing-requirement descriptions feed both the
			// failure message and the warnings.
			Set<MonitorRequirement> monitorRequirements = testResult.getValidationResult().getMissingMonitorRequirements();
			boolean isMissingMandatoryReqs = testResult.getValidationResult().isMissingMandatoryRequirements();
			boolean isOverrideEnabled = parameterService.getRepositoryParameterValue(Parameter.MONITOR_VALIDATION_OVERRIDE).getBoolean();
			List<String> warnings = new ArrayList<>();

			// Missing monitor requirements are reported as warnings
			if(!monitorRequirements.isEmpty())
				warnings.add(monitorRequirements.stream()
														.map(MonitorRequirement::getDescription)
														.collect(Collectors.joining("<br>")));

			// Failure needs all four conditions. Example: status
			// INSUFFICIENT_MANDATORY_MONITORING_PRIVILEGES, mandatory requirements missing and the
			// override off gives failure, with the descriptions appended after "<br>". With the
			// override on, the same result goes to handleWarnings and becomes a warning because
			// the list is non-empty.
			if (status != VALID && !isRepository && isMissingMandatoryReqs && !isOverrideEnabled) {
				// Uses getDbName rather than dbNameResolver, so an explicitly given name wins over
				// a generated one.
				String dbname = getDbName(regProperties, massRegDb);

				if (!warnings.isEmpty())
					msg += "<br>" + String.join("", warnings);

				cannotRegister(massRegDb, dbname, PREREGISTRATION_FAILED, msg);
			} else
				handleWarnings(massRegDb, warnings, msg, isRepository);
		} else {
			// Without a validation result, registration fails whatever the status is.
			String dbname = getDbName(regProperties, massRegDb);

			cannotRegister(massRegDb, dbname, PREREGISTRATION_FAILED, msg);
		}
	}

	/**
	 * Requires six fields in a fixed order and reports only the first one that is missing. It then
	 * checks the test status, the repository tablespace, both monitoring tablespaces in the
	 * monitored database and the monitoring user, in that order.
	 */
	private void preRegistrationOraclePrivilegedUser(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();

		if (!StringUtils.hasText(regProperties.getServiceName()) && !StringUtils.hasText(regProperties.getSID())) {
			invalidDatabase(massRegDb, "The service name or SID is required.");
			return;
		}
		if (!StringUtils.hasText(regProperties.getAdministratorUser())) {
			invalidDatabase(massRegDb, "The DBA user is required.");
			return;
		}
		if (!StringUtils.hasText(regProperties.getAdministratorPassword())) {
			invalidDatabase(massRegDb, "The DBA password is required.");
			return;
		}
		if (!StringUtils.hasText(regProperties.getMonitoringUserTablespaceName())) {
			invalidDatabase(massRegDb, "The monitoring tablespace name is required.");
			return;
		}
		if (!StringUtils.hasText(regProperties.getMonitoringUserTemporaryTablespaceName())) {
			invalidDatabase(massRegDb, "The monitoring temp tablespace name is required.");
			return;
		}
		if (!StringUtils.hasText(regProperties.getSysPassword())) {
			invalidDatabase(massRegDb, "The sys password is required.");
			return;
		}

		DatabaseStatus status = testResult.getStatus();
		String msg = massRegistrationMessageMapper.getConnectionStatusMessage(testResult);

		// Perform validation now that we have non-null, non-blank values for admin and monitoring user, and SID or service name...
		if (status != VALID && !DATABASE_IS_REPOSITORY.equals(status)) {
			// Same name selection as getDbName. The service-name or SID check above guarantees
			// that one of them has text, so a literal "INVALID" is always replaced here.
			String dbName = null;

			if (massRegDb.getDatabaseName().isPresent() && StringUtils.hasText(massRegDb.getDatabaseName().get()))
				dbName = massRegDb.getDatabaseName().get();
			else
				dbName = regProperties.generateDatabaseName(parameterService);
			if ("INVALID".equals(dbName)) {
				if (StringUtils.hasText(regProperties.getServiceName()))
					dbName = regProperties.getServiceName();
				else if (StringUtils.hasText(regProperties.getSID()))
					dbName = regProperties.getSID();
			}

			cannotRegister(massRegDb, dbName, PREREGISTRATION_FAILED, msg);
		} else {
			// Stays true when the repository is not ORACLE, so only an ORACLE repository needs the
			// tablespace name to exist there.
			boolean tablespaceNameValid = true;

			if (repoProps.getDatabaseType() == ORACLE)
				tablespaceNameValid = isRepoTablespaceNameValid(regProperties.getDefaultTablespaceName());

			if (tablespaceNameValid) {
				try {
					// Queries the monitored database. Any exception from here on is caught below
					// and reported as a failure.
					OracleTablespaces tablespaces = databaseRegistrationService.getOracleTablespacesInMonDb(regProperties, testResult);
					boolean isRepository = DATABASE_IS_REPOSITORY.equals(status);

					if (VALID.equals(testResult.getStatus()) || isRepository) {
						// A lookup result of null means the name is absent; the permanent
						// tablespace is checked before the temporary one.
						if (tablespaces.getTablespaceByName(regProperties.getMonitoringUserTablespaceName()) != null) {
							if (tablespaces.getTemporaryTablespaceByName(regProperties.getMonitoringUserTemporaryTablespaceName()) != null) {
								UserValidationResult userValidationResult =
										databaseRegistrationService.validateMonitoringUser(regProperties, regProperties.isMonitoringUserNew(), false);

								if (UserStatus.VALID.equals(userValidationResult.getStatus())) {
									if (regProperties.getRegisterUsingPrivilegedUser()) {
										handleWarnings(massRegDb, new ArrayList<>(), msg, isRepository);
									}
								} else {
									invalidDatabase(massRegDb, massRegistrationMessageMapper.getUserStatusMessage(userValidationResult, regProperties));
								}
							} else {
								invalidDatabase(massRegDb,
										"The temporary tablespace name provided does not exist in the database to be monitored.");
							}
						} else {
							invalidDatabase(massRegDb, "The provided tablespace name [" + regProperties
									.getMonitoringUserTablespaceName() + "] does not exist in the database to be monitored.");
						}
					} else {
						invalidDatabase(massRegDb, massRegistrationMessageMapper.getConnectionStatusMessage(testResult));
					}
				} catch (Exception e) {
					// Unlike invalidDatabase, this sets only the state, so the row's database name
					// is left unchanged. The message carries the exception's string form.
					msg = "Problem getting tablespace information: " + e;
					massRegDb.setRegistrationState(PREREGISTRATION_FAILED, msg);
					LOGGER.error(msg, e);
				}
			} else {
				tablespaceMissingInRepo(massRegDb);
			}
		}
	}

	/**
	 * Mutates the given list. It adds the isRac warning and, for the repository, the status
	 * message, and joins the entries with "<br><br>". Example: a multi-instance repository yields
	 * two entries and a warning state. An empty list yields success with statusMessage.
	 */
	private void handleWarnings(MassRegDb massRegDb, List<String> warnings, String statusMessage,
			boolean registeringRepo) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();

		if (isRac(regProperties))
			warnings.add(getIsRacWarning(regProperties));

		if (registeringRepo)
			warnings.add(statusMessage);

		// Any collected warning makes the result a warning
		if (!warnings.isEmpty()) {
			massRegDb.setRegistrationState(PREREGISTRATION_SUCCESS_WITH_WARNING, String.join("<br><br>", warnings));
		} else {
			massRegDb.setRegistrationState(PREREGISTRATION_SUCCESS, statusMessage);
		}
	}

	/**
	 * Builds the text from message keys: a common multiple-instance line, then a recommendation
	 * chosen by whether the properties describe a PDB.
	 */
	private String getIsRacWarning(MonitoredDatabaseRegistrationProperties regProperties) {
		// multiple instances were found, alert the user
		StringBuilder warnings = new StringBuilder();
		warnings.append(getMessage("reg.mondb.multipleInstancesAttemptToRegister")).append("<br />");

		if (regProperties.isPDB()) {
			warnings.append(getMessage("reg.mondb.PDBRACRecommandation"));
		} else {
			warnings.append(getMessage("reg.mondb.nonPDBRACRecommandation"));
		}

		return warnings.toString();
	}

	/**
	 * An explicit non-blank name wins; otherwise a name is generated through parameterService. A
	 * literal "INVALID" is replaced by the service name, then by the SID, and stays "INVALID" only
	 * when both are blank.
	 */
	private String getDbName(MonitoredDatabaseRegistrationProperties regProperties, MassRegDb massRegDb) {
		String dbName = null;

		if (massRegDb.getDatabaseName().isPresent() && StringUtils.hasText(massRegDb.getDatabaseName().get())) {
			dbName = massRegDb.getDatabaseName().get();
		} else {
			dbName = regProperties.generateDatabaseName(parameterService);
		}
		if ("INVALID".equals(dbName)) {
			if (StringUtils.hasText(regProperties.getServiceName()))
				return regProperties.getServiceName();
			if (StringUtils.hasText(regProperties.getSID()))
				return regProperties.getSID();
		}

		return dbName;
	}

	/**
	 * Beyond the common checks, Windows authentication requires a user with exactly one backslash.
	 * Example: "CORP\dbmon" passes, while "dbmon" and "A\B\C" fail. Without the credentials-query
	 * mode, either the monitoring user or the administrator user passing is enough.
	 */
	private void preRegistrationSqlServer(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		if (!isValidHost(massRegDb))
			return;
		if (!isValidMonitoringUser(massRegDb))
			return;
		if (!isValidForRepo(massRegDb))
			return;

		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();
		if (regProperties.isWindowsAuth()) {
			Predicate<String> isValidUser = s -> StringUtils.hasText(s) && StringUtils.countOccurrencesOf(s,
					"\\") == 1;
			boolean isValidMonitoringUser = false;
			boolean usernameChecked = false;

			try {
				if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
					isValidMonitoringUser = isValidUser.test(
							credentialsService.getCredentials(regProperties.getCredentialsQuery()).getUsername());
				} else
					isValidMonitoringUser = isValidUser.test(regProperties.getMonitoringUser()) ||
							isValidUser.test(regProperties.getAdministratorUser());

				usernameChecked = true;
			} catch (CredentialsException e) {
				testResult.setStatus(DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS);
				testResult.setConnectionException(e);
			}

			if (!isValidMonitoringUser && usernameChecked) {
				invalidDatabase(massRegDb,
						"The Windows user entered is not formatted correctly. DPA requires " + "that both the " +
								"domain" +
								" and the username be specified and separated by a backslash (DOMAIN\\windowsuser).");
				return;
			}
		}

		handleValidationTestResult(massRegDb, testResult);
	}

	/**
	 * Skips the monitoring-user check that the standard routine runs, but requires the domain
	 * instead.
	 */
	private void preRegistrationSqlServerWithSso(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult
			testResult) {
		if (!isValidHost(massRegDb))
			return;
		if (!isValidForRepo(massRegDb))
			return;

		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();

		if (!StringUtils.hasText(regProperties.getDomain())) {
			invalidDatabase(massRegDb, "The Domain is required.");
			return;
		}

		handleValidationTestResult(massRegDb, testResult);
	}

	/**
	 * Used for AZURESQLDB, which also requires a database name in the properties; the test result
	 * is then judged by handleValidationTestResult.
	 */
	private void preRegistrationAzureSqlDb(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		if (!isValidHost(massRegDb))
			return;

		if (!isValidDatabase(massRegDb))
			return;

		if (!isValidMonitoringUser(massRegDb))
			return;

		if (!isValidForRepo(massRegDb))
			return;

		handleValidationTestResult(massRegDb, testResult);
	}

	private void preRegistrationAzureSqlMI(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		if (!isValidHost(massRegDb))
			return;
		if (!isValidMonitoringUser(massRegDb))
			return;
		if (!isValidForRepo(massRegDb))
			return;

		handleValidationTestResult(massRegDb, testResult);
	}

	/**
	 * Missing mandatory privileges fail here directly. The override case was already accepted in
	 * validate, and handleValidationTestResult would not accept POSTGRESQL with an invalid user
	 * anyway.
	 */
	private void preRegistrationPostgreSql(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		if (isValidHost(massRegDb)) {
			if (isValidDatabase(massRegDb)) {
				if (isValidMonitoringUser(massRegDb)) {
					if (isValidForRepo(massRegDb)) {
						if (testResult.getStatus() == DatabaseStatus.INSUFFICIENT_MANDATORY_MONITORING_PRIVILEGES)
							invalidDatabase(massRegDb, massRegistrationMessageMapper.getConnectionStatusMessage(testResult));
						else
							handleValidationTestResult(massRegDb, testResult);
					}
				}
			}
		}
	}

	/**
	 * Shared by MYSQL and MARIADB and does not use handleValidationTestResult. The monitoring user
	 * must validate fully, and a sub-status that contradicts the registration's managed-instance
	 * flag replaces the message and downgrades success to a warning.
	 */
	private void preRegistrationMySQL(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		if (isValidHost(massRegDb)) {
			if (isValidMonitoringUser(massRegDb)) {
				if (isValidForRepo(massRegDb)) {
					String msg = massRegistrationMessageMapper.getConnectionStatusMessage(testResult);
					DatabaseStatus status = testResult.getStatus();
					boolean isRepository = DATABASE_IS_REPOSITORY.equals(status);

					// Any other status fails with the mapped connection message.
					if (VALID.equals(status) || isRepository) {
						MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();
						UserValidationResult userValidationResult =
								databaseRegistrationService.validateMonitoringUser(regProperties, regProperties.isMonitoringUserNew(), false);

						if (UserStatus.VALID.equals(userValidationResult.getStatus())) {
							boolean tablespaceNameValid = true;

							if (repoProps.getDatabaseType() == ORACLE)
								tablespaceNameValid = isRepoTablespaceNameValid(regProperties.getDefaultTablespaceName());

							if (tablespaceNameValid) {
								DatabaseStatus subStatus = testResult.getSubStatus();
								boolean isAmazonRdsSubStatus = false;

								// Example: the flag is set but the sub-status is
								// DOES_NOT_RESEMBLE_AMAZON_RDS, or the flag is clear but the
								// sub-status is RESEMBLES_AMAZON_RDS; either case gives the
								// warning state with the replacement text.
								if (DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS.equals(subStatus) &&
										regProperties.isAmazonRDS()) {
									isAmazonRdsSubStatus = true;
									msg = "You chose to register an Amazon RDS instance, but the instance " +
											"being registered does not appear to be Amazon RDS.  If you continue, DPA " +
											"will honor your choice and attempt to register this instance as if it " +
											"were Amazon RDS.";
								} else if (DatabaseStatus.RESEMBLES_AMAZON_RDS.equals(subStatus) &&
										!regProperties.isAmazonRDS()) {
									isAmazonRdsSubStatus = true;
									msg = "You chose to register a Self-Managed instance, but the database " +
											"instance being registered appears to be Amazon RDS.  If you continue, DPA " +
											"will honor your choice and attempt to register this instance as if it " +
											"were Self-Managed.";
								}

								// A repository or a sub-status mismatch gives a warning; otherwise
								// the connection message is stored with success.
								MassRegDbState state = isRepository || isAmazonRdsSubStatus
										? PREREGISTRATION_SUCCESS_WITH_WARNING : PREREGISTRATION_SUCCESS;

								massRegDb.setRegistrationState(state, msg);
							} else {
								tablespaceMissingInRepo(massRegDb);
							}
						} else {
							invalidDatabase(massRegDb, massRegistrationMessageMapper.getUserStatusMessage
									(userValidationResult, regProperties));
						}
					} else {
						invalidDatabase(massRegDb, msg);
					}
				}
			}
		}
	}

	/**
	 * The common checks for host, monitoring user and repository come first; the shared test
	 * result is then judged by handleValidationTestResult.
	 */
	private void preRegistrationSybase(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		if (!isValidHost(massRegDb))
			return;
		if (!isValidMonitoringUser(massRegDb))
			return;
		if (!isValidForRepo(massRegDb))
			return;

		handleValidationTestResult(massRegDb, testResult);
	}

	/**
	 * Same as the Sybase routine, with the database-name check added after the host check.
	 */
	private void preRegistrationDB2(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		if (!isValidHost(massRegDb))
			return;
		if (!isValidDatabase(massRegDb))
			return;
		if (!isValidMonitoringUser(massRegDb))
			return;
		if (!isValidForRepo(massRegDb))
			return;

		handleValidationTestResult(massRegDb, testResult);
	}

	/**
	 * Exceptions on the new path never propagate; they become a test result through
	 * handleValidationException. The older path delegates the whole test to
	 * databaseRegistrationService. Both paths end by applying dbNameResolver, whose return value
	 * is discarded here.
	 */
	private MonitoredDatabaseValidationTestResult validateDatabaseForMonitoring(MassRegDb massRegDb) {
		DatabaseType databaseType = massRegDb.getDatabaseType();
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();
		MonitoredDatabaseValidationTestResult testResult;

		if (isSupportingNewValidation(databaseType, regProperties)) {
			DatabaseRegistrationProperties databaseRegistrationProperties = domainObjectsConverter.toDatabaseRegistrationProperties(regProperties);
			DatabaseProperties hostDatabaseProperties = databaseRegistrationProperties.getDatabaseProperties();

			try {
				DatabaseValidationResult result;

				// ORACLE runs the monitoring test first and then registration validation on the
				// returned properties. The other types run registration validation first and run
				// the monitoring test only when that result is valid.
				if (databaseType == DatabaseType.ORACLE) {
					Pair<DatabaseValidationResult, DatabaseProperties> validatePair =
							databaseMonitorValidationService.validateDatabaseForMonitoring(hostDatabaseProperties);

					result = validatePair.getKey();
					// The converted test result is built from these returned properties instead of
					// the ones converted from the row.
					hostDatabaseProperties = validatePair.getValue();

					// Validate the registration with the database properties returned by the monitoring validation
					DatabaseRegistrationProperties regProps = new DatabaseRegistrationProperties.Builder()
							.withDisplayName(regProperties.getDisplayName())
							.withRepositoryTablespace(regProperties.getDefaultTablespaceName())
							.withDatabaseProperties(hostDatabaseProperties).build();
					DatabaseValidationResult regValidationResult = databaseRegService.validateDatabaseForRegistration(regProps);
					// This DatabaseStatus is the enum from the validation domain package, not the
					// imported wizard DatabaseStatus used elsewhere in this class.
					if (regValidationResult.getDatabaseValidationStatus() != com.telletix.dpa.database.validation.domain.enums.DatabaseStatus.VALID) {
						// In case of failure the registration validation result gets priority
						result = regValidationResult;
					}
				} else {
					result = databaseRegService.validateDatabaseForRegistration(databaseRegistrationProperties);

					if (databaseRegService.isValidRegistrationStatus(result)) {
						Pair<DatabaseValidationResult, DatabaseProperties> validatePair =
								databaseMonitorValidationService.validateDatabaseForMonitoring(hostDatabaseProperties);

						// Only the result is taken here; the original host properties are kept for
						// the conversion.
						result = validatePair.getKey();
					}
				}

				testResult = WizardValidationResultHandler.handleValidationResult(result, hostDatabaseProperties);
			} catch (Exception e) {
				testResult = WizardValidationResultHandler.handleValidationException(e, hostDatabaseProperties);
			}
		} else
			testResult = databaseRegistrationService.validateDatabaseForMonitoring(regProperties);

		dbNameResolver.apply(massRegDb);

		return testResult;
	}

	/**
	 * Also called in validate, where it gates the override shortcut. ORACLE needs an existing user
	 * and no privileged registration, SQLSERVER needs an existing user, MYSQL also needs the cloud
	 * flag, and POSTGRESQL always qualifies. Every other type, MARIADB included, uses the older
	 * path.
	 */
	private boolean isSupportingNewValidation(DatabaseType dbType,
			MonitoredDatabaseRegistrationProperties regProperties) {
		switch (dbType) {
			case ORACLE:
				return !regProperties.isMonitoringUserNew() && !regProperties.getRegisterUsingPrivilegedUser();
			case SQLSERVER:
				return !regProperties.isMonitoringUserNew();
			case MYSQL:
				return !regProperties.isMonitoringUserNew() && regProperties.isGoogleCloud();
			case POSTGRESQL:
				return true;
		}

		return false;
	}

	/**
	 * Exact, case-sensitive match against the repository's tablespace names; an empty list or a
	 * null name yields false.
	 */
	private boolean isRepoTablespaceNameValid(String tablespaceName) {
		List<OracleTablespace> repoTablespaces = databaseRegistrationService.getOracleTablespacesInRepository();

		for (OracleTablespace repoTablespace : repoTablespaces)
			if (repoTablespace.getName().equals(tablespaceName))
				return true;

		return false;
	}

	/**
	 * True only when more than one instance is known and the database is multitenant or has a
	 * non-null service name (an empty string counts). Example: two instances, not multitenant, SID
	 * only gives false.
	 */
	private boolean isRac(MonitoredDatabaseRegistrationProperties regProperties) {
		OracleInstanceCollection oracleInstanceCollection = regProperties.getOracleInstanceCollection();
		boolean multipleInstances = (oracleInstanceCollection != null && oracleInstanceCollection.getInstanceCount() > 1);
		DatabaseInformation oracleDatabaseInformation = regProperties.getOracleDatabaseInformation();
		boolean multiTenant = (oracleDatabaseInformation != null && oracleDatabaseInformation.isMultitenant());

		return (multipleInstances && (multiTenant || (!multiTenant && regProperties.getServiceName() != null)));
	}

	private String getMessage(String key) {
		return massRegistrationMessageMapper.getMessage(key);
	}

	/**
	 * Always records a failure; the stored name comes from dbNameResolver, not from getDbName.
	 */
	private void invalidDatabase(MassRegDb massRegDb, String message) {
		cannotRegister(massRegDb, dbNameResolver.apply(massRegDb), PREREGISTRATION_FAILED, message);
	}

	/**
	 * Every failure path except the tablespace-query exception sets the row's database name
	 * through here.
	 */
	private void cannotRegister(MassRegDb massRegDb, String dbName, MassRegDbState state, String message) {
		massRegDb.setRegistrationState(state, message);
		massRegDb.setDatabaseName(dbName);
	}

	/**
	 * The repository tablespace check runs first, so its message wins when both it and the display
	 * name are wrong.
	 */
	private boolean isValidForRepo(MassRegDb massRegDb) {
		return isValidOracleRepo(massRegDb) && trySanitizingDisplayName(massRegDb);
	}

	/**
	 * Host is checked before port, and the port is checked only for text, not for numeric form.
	 */
	private boolean isValidHost(MassRegDb massRegDb) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();

		if (!StringUtils.hasText(regProperties.getHost())) {
			invalidDatabase(massRegDb, "The host is required.");
			return false;
		}
		if (!StringUtils.hasText(regProperties.getPort())) {
			invalidDatabase(massRegDb, "The port is required.");
			return false;
		}

		return true;
	}

	/**
	 * In credentials-query mode only the query is required. Otherwise user and password are
	 * required unless isGmsaAuth is true, in which case nothing is checked.
	 */
	private boolean isValidMonitoringUser(MassRegDb massRegDb) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();

		if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
			if (!StringUtils.hasText(regProperties.getCredentialsQuery())) {
				invalidDatabase(massRegDb, "The credentials query is required");
				return false;
			}
		} else if (!regProperties.isGmsaAuth()) {
			if (!StringUtils.hasText(regProperties.getMonitoringUser())) {
				invalidDatabase(massRegDb, "The monitoring user is required.");
				return false;
			}
			if (!StringUtils.hasText(regProperties.getMonitoringPassword())) {
				invalidDatabase(massRegDb, "The monitoring password is required.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the database name in the registration properties, not the optional name on the
	 * MassRegDb itself.
	 */
	private boolean isValidDatabase(MassRegDb massRegDb) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();

		if (!StringUtils.hasText(regProperties.getDatabaseName())) {
			invalidDatabase(massRegDb, "The database is required.");
			return false;
		}
		return true;
	}

	private boolean isValidOracleRepo(MassRegDb massRegDb) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();

		if (repoProps.getDatabaseType() == ORACLE &&
				!StringUtils.hasText(regProperties.getDefaultTablespaceName())) {
			invalidDatabase(massRegDb, "The repository tablespace name is required.");
			return false;
		}

		return true;
	}

	/**
	 * Fills an empty display name with a generated one before testing and stores it even when the
	 * generated name then fails. The failure message depends on whether the server uses
	 * double-byte characters.
	 */
	private boolean isDisplayNameValid(MassRegDb massRegDb) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();
		String displayName = regProperties.getDisplayName();

		if (StringUtils.isEmpty(displayName)) {
			displayName = regProperties.generateDatabaseName(parameterService);
			regProperties.setDisplayName(displayName);
		}

		if (DisplayNameUtils.isDisplayNameValidUpperCase(displayName))
			return true;

		else {
			if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
				invalidDatabase(massRegDb,
						"The display name is not valid.  It must be a unique name of at most 400 characters " +
								"with no whitespace.  It should not contain HTML elements");
			} else {
				invalidDatabase(massRegDb,
						"The display name is not valid.  It must be a unique name between 5 and 400 alphanumeric " +
								"characters with no whitespace.  Hyphen, underscore, colon, backslash, at sign, dot and " +
								"pipe characters are allowed.");
			}
		}

		return false;
	}

	/**
	 * The local name is read before the inner check, so sanitizing starts from the name as stored
	 * on entry. If the sanitized name passes, the failed state set by the inner check remains
	 * until the caller's later steps set the final state.
	 */
	private boolean trySanitizingDisplayName(MassRegDb massRegDb) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();
		String displayName = regProperties.getDisplayName();

		if (isDisplayNameValid(massRegDb))
			return true;
		else {
			String sanitizedName = DisplayNameUtils.sanitizeDisplayName(displayName);

			if (DisplayNameUtils.isDisplayNameValidUpperCase(sanitizedName)) {
				// Keeps the display name and the row's database name in step with the sanitized
				// value.
				regProperties.setDisplayName(sanitizedName);
				massRegDb.setDatabaseName(sanitizedName);
				return true;
			} else {
				if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
					invalidDatabase(massRegDb,
							"The display name is not valid.  It must be a unique name of at most 400 characters " +
									"with no whitespace.  It should not contain HTML elements");
				} else {
					invalidDatabase(massRegDb,
							"The display name is not valid.  It must be a unique name between 5 and 400 " +
									"alphanumeric characters with no whitespace.  Hyphen, underscore, colon, " +
									"backslash, at sign, dot and pipe characters are allowed.");
				}
			}
		}

		return false;
	}

	/**
	 * Shared decision for the types that do not interpret the test themselves. It passes a failed
	 * status when requirements are missing, then validates the monitoring user, then the
	 * repository tablespace, and returns a warning whenever something was missing.
	 */
	private void handleValidationTestResult(MassRegDb massRegDb, MonitoredDatabaseValidationTestResult testResult) {
		MonitoredDatabaseRegistrationProperties regProperties = massRegDb.getProperties();
		DatabaseStatus status = testResult.getStatus();
		boolean isRepository = status == DatabaseStatus.DATABASE_IS_REPOSITORY;
		String msg = massRegistrationMessageMapper.getConnectionStatusMessage(testResult);

		// Limited PostgreSQL instances count as missing monitor requirements
		boolean missingMonitorRequirements = PostgreSqlUtils.isLimitedPostgreSqlInstance(testResult) || (
				testResult.getValidationResult() != null && !testResult.getValidationResult().getMissingMonitorRequirements().isEmpty()
		);

		// Example: status INSUFFICIENT_MONITORING_PRIVILEGES with optional requirements missing
		// continues, while a connection failure with no requirement list fails here with the
		// mapped message.
		if (status != VALID && !isRepository && !missingMonitorRequirements) {
			invalidDatabase(massRegDb, msg);
		} else {
			UserValidationResult userValidationResult =
					databaseRegistrationService.validateMonitoringUser(regProperties, regProperties.isMonitoringUserNew(), false);

			boolean isMonitorValidationOverride = parameterService.getRepositoryParameterValue(Parameter.MONITOR_VALIDATION_OVERRIDE).getBoolean();
			//Mandatory requirements have issue when monitor validation result has it or user validation result has it
			boolean isMissingMandatoryRequirements = userValidationResult.isMissingMandatoryRequirements() || (
					testResult.getValidationResult() != null && testResult.getValidationResult().isMissingMandatoryRequirements()
			);
			boolean isValidationOverrideSupported = isValidationOverrideSupported(massRegDb.getDatabaseType());

			// An invalid user is accepted only when it is missing requirements, the override is supported for the database type
			// and missing mandatory requirements are covered by the monitor validation override
			if (!userValidationResult.isValid() && (!userValidationResult.isMissingRequirements()
					|| !isValidationOverrideSupported
					|| (isMissingMandatoryRequirements && !isMonitorValidationOverride))) {
				invalidDatabase(massRegDb, massRegistrationMessageMapper.getUserStatusMessage(userValidationResult, regProperties));
			} else {
				boolean tablespaceNameValid = true;

				if (repoProps.getDatabaseType() == ORACLE)
					tablespaceNameValid = isRepoTablespaceNameValid(regProperties.getDefaultTablespaceName());

				if (tablespaceNameValid) {
					// Example: a SYBASE user missing optional requirements passes above and gets a
					// warning state, with the requirements text appended after "<br>".
					MassRegDbState state = isRepository || userValidationResult.isMissingRequirements() || missingMonitorRequirements
							?
							PREREGISTRATION_SUCCESS_WITH_WARNING : PREREGISTRATION_SUCCESS;

					if (userValidationResult.isMissingRequirements())
						msg += "<br>" + userValidationResult.getMissingRequirementsText("<br>");

					massRegDb.setRegistrationState(state, msg);
				} else {
					tablespaceMissingInRepo(massRegDb);
				}
			}
		}
	}

	/**
	 * Only SQLSERVER, MYSQL, SYBASE and ORACLE qualify. MYSQL never reaches the only caller,
	 * because preRegistrationMySQL does not use handleValidationTestResult.
	 */
	private boolean isValidationOverrideSupported(DatabaseType dbType) {
		switch (dbType) {
			case SQLSERVER:
			case MYSQL:
			case SYBASE:
			case ORACLE:
				return true;
		}

		return false;
	}

	/**
	 * Names the default tablespace taken from the row's properties, the same value that
	 * isRepoTablespaceNameValid was given.
	 */
	private void tablespaceMissingInRepo(MassRegDb massRegDb) {
		invalidDatabase(massRegDb, "The provided tablespace name ["
				+ massRegDb.getProperties().getDefaultTablespaceName() + "] does not exist in the repository.");
	}

}
