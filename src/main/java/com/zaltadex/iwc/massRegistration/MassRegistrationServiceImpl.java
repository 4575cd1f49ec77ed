/*
 * Runs a two-phase mass database registration from a CSV file: a pre-registration check parses and
 * validates every row on a background daemon thread, then a separate run registers the rows that
 * passed, again on a daemon thread. Progress lives in static fields that all instances and both
 * threads share: an integer state key, the list of parsed rows, an error message, the scalability
 * flag and the DTU check result. Callers poll the state, counts and result list while a handler
 * updates them. The check may start only from INITIAL, registration only from
 * PRE_REGISTRATION_FINISHED, and reset returns to INITIAL only when no phase is running or
 * cancelling.
 */
package com.zaltadex.iwc.massRegistration;

import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
import com.zaltadex.idc.wizard.domain.DatabaseRegistrationException;
import com.zaltadex.idc.wizard.domain.DtuLimitResult;
import com.zaltadex.idc.wizard.domain.InvalidDatabasePropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.actions.FailedAction;
import com.zaltadex.idc.wizard.services.DatabaseRegistrationService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.massRegistration.data.MassRegDb;
import com.zaltadex.iwc.massRegistration.data.MassRegDbState;
import com.zaltadex.iwc.massRegistration.data.MassRegField;
import com.zaltadex.iwc.massRegistration.data.MassRegScalabilityRank;
import com.zaltadex.iwc.massRegistration.utils.MassRegCsvParser;
import com.zaltadex.iwc.massRegistration.utils.MassRegPreRegValidator;
import com.zaltadex.iwc.massRegistration.utils.MassRegPropertiesMapper;
import com.zaltadex.iwc.massRegistration.utils.MassRegReport;
import com.zaltadex.iwc.massRegistration.utils.MassRegTemplateUtils;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.web.utils.DiagnosticsUtils;
import com.zaltadex.iwc.web.utils.HeapMemoryUtils;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.registration.domain.RegistrationAction;
import com.telletix.dpa.database.registration.domain.RegistrationFlow;
import com.telletix.dpa.database.validation.domain.enums.DatabaseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

public class MassRegistrationServiceImpl implements MassRegistrationService {
	private static final Logger LOGGER = LoggerFactory.getLogger(MassRegistrationServiceImpl.class);

	/**
	 * Holds a MassRegistrationState key rather than the enum, so it can be read and set
	 * atomically; getState maps the key back to the enum.
	 */
	private static final AtomicInteger currentState = new AtomicInteger(
			MassRegistrationState.INITIAL.getKey());
	/**
	 * Written once near the end of each successful pre-registration check, after the report has
	 * been written.
	 */
	private static final AtomicBoolean scalabilityRequirementChanged = new AtomicBoolean();
	/**
	 * An empty value means no error. Both handlers' finally blocks branch on whether it has text,
	 * so it is cleared at the start of each check and by reset.
	 */
	private static String errorMsg = "";
	/**
	 * Holds one entry per parsed CSV row. The pre-registration handler fills it, both handlers
	 * change entry states in place, and only reset empties it.
	 */
	private static final List<MassRegDb> databases = new ArrayList<>();
	/**
	 * Stays null until the first pre-registration check finishes; after that, every check replaces
	 * it.
	 */
	private static DtuLimitResult dtuLimitResult;

	/**
	 * Passes the reader from runPreRegistrationCheck to PreRegistrationCheckHandler, which closes
	 * it after parsing.
	 */
	private InputStreamReader massRegistrationFileReader;
	private DatabaseRegistrationService databaseRegistrationService;
	/**
	 * Serves the newer registration path and records the registration action and flow after each
	 * successful registration.
	 */
	private com.telletix.dpa.database.registration.DatabaseRegistrationService databaseRegService;
	private WizardDomainObjectsConverter domainObjectsConverter;
	private IgniteParameterService parameterService;
	private RepositoryDao repositoryDao;
	private MessageSourceAccessor messageSourceAccessor;
	private MassRegPreRegValidator massRegistrationPreregistrationValidator;
	private MassRegCsvParser massRegistrationCsvParser;
	private MassRegReport massRegistrationReport;

	/**
	 * Guards only the start of a phase; callers use tryLock, so a concurrent start request returns
	 * at once and does nothing.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	private String filePath;

	/**
	 * Ends with a separator so a file name can be appended directly. It must run before the
	 * server-file check, which builds its path from this value.
	 */
	public void init() {
		filePath = FileUtils.getConfigDirectoryPath(getClass()) + "registration"
				+ File.separator;
	}

	public void setDatabaseRegistrationService(
			DatabaseRegistrationService databaseRegistrationService) {
		this.databaseRegistrationService = databaseRegistrationService;
	}

	public void setDatabaseRegService(
			com.telletix.dpa.database.registration.DatabaseRegistrationService
					databaseRegService) {
		this.databaseRegService = databaseRegService;
	}

	public void setDomainObjectsConverter(
			WizardDomainObjectsConverter domainObjectsConverter) {
		this.domainObjectsConverter = domainObjectsConverter;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public void setMessageSourceAccessor(
			MessageSourceAccessor messageSourceAccessor) {
		this.messageSourceAccessor = messageSourceAccessor;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public void setRepositoryDao(RepositoryDao repositoryDao) {
		this.repositoryDao = repositoryDao;
	}

	public void setMassRegistrationPreregistrationValidator(
			MassRegPreRegValidator massRegistrationPreregistrationValidator) {
		this.massRegistrationPreregistrationValidator = massRegistrationPreregistrationValidator;
		// Makes the validator derive database names through getDatabaseName, so validation and the
		// reports use the same cached names.
		this.massRegistrationPreregistrationValidator.setDatabaseNameResolver(this::getDatabaseName);
	}

	public void setMassRegistrationCsvParser(
			MassRegCsvParser massRegistrationCsvParser) {
		this.massRegistrationCsvParser = massRegistrationCsvParser;
	}

	public void setMassRegistrationReport(
			MassRegReport massRegistrationReport) {
		this.massRegistrationReport = massRegistrationReport;
	}

	@Override
	public void runRegistration(Repository repository) {
		// The privilege check comes before the lock, so a non-administrator gets an exception even
		// while another start request holds the lock.
		if (!repository.getIsRepositoryAdministrator()) {
			throw new InsufficientRepositoryPrivilegesException(repository,
					"Mass registration, run registration");
		}

		if (!lock.tryLock()) {
			return;
		}
		try {
			// In any state other than PRE_REGISTRATION_FINISHED the call does nothing, so
			// registration can never start without a finished check.
			if (currentState.get() == MassRegistrationState.PRE_REGISTRATION_FINISHED
					.getKey()) {
				currentState.set(MassRegistrationState.REGISTRATION_STARTED
						.getKey());
				// Copies the caller's security context onto the worker thread, so the registration
				// services see the same authentication.
				Thread thread = new Thread(
						new DelegatingSecurityContextRunnable(
								new RegistrationHandler(repository),
								SecurityContextHolder.getContext()),
						"MassRegistrationService_RegistrationHandler");
				// A daemon thread does not keep the JVM alive at shutdown.
				thread.setDaemon(true);
				thread.start();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isScalabilityRequirementChanged() {
		return scalabilityRequirementChanged.get();
	}

	@Override
	public void runPreRegistrationCheckFromServerFile(Repository repository) {
		String encoding = parameterService.getRepositoryParameterValue(
				Parameter.MASS_REG_FILE_ENCODING).getString();
		FileInputStream stream = null;
		try {
			String massRegistrationFileName = getMassRegistrationFileName();
			// Reads the registration file, prefix plus ".csv", from the configured registration
			// directory, using the encoding set in the repository parameters.
			stream = new FileInputStream(filePath + massRegistrationFileName);
			runPreRegistrationCheck(repository, new InputStreamReader(stream,
					encoding));
		} catch (FileNotFoundException e) {
			// No thread starts in this case; the state goes straight to PRE_REGISTRATION_ERROR
			// with a message naming the expected file.
			errorMsg = "No csv file exists for registration, create the file "
					+ getMassRegistrationFileName()
					+ " in <DPA home>\\iwc\\tomcat\\ignite_config\\registration";
			currentState.set(MassRegistrationState.PRE_REGISTRATION_ERROR
					.getKey());
		} catch (UnsupportedEncodingException e) {
			// Closed here because no reader took ownership of the stream. On success, the handler
			// closes the reader instead.
			FileUtils.closeInputStream(stream);
			errorMsg = getMessage("mass.reg.file.encoding.error");
			currentState.set(MassRegistrationState.PRE_REGISTRATION_ERROR
					.getKey());
		}
	}

	@Override
	public void runPreRegistrationCheckFromUploadedFile(Repository repository,
			InputStream stream) {
		String encoding = parameterService.getRepositoryParameterValue(
				Parameter.MASS_REG_FILE_ENCODING).getString();
		try {
			runPreRegistrationCheck(
					repository,
					new InputStreamReader(stream, encoding));
		} catch (UnsupportedEncodingException e) {
			// The caller's uploaded stream is closed here too when the configured encoding is not
			// supported.
			FileUtils.closeInputStream(stream);
			errorMsg = getMessage("mass.reg.file.encoding.error");
			currentState.set(MassRegistrationState.PRE_REGISTRATION_ERROR
					.getKey());
		}
	}

	@Override
	public void cancel() {
		// Cancelling only changes the state. Each handler checks it before the next row, so the
		// row in progress finishes first. In any other state the call does nothing.
		if (isPreRegistrationCheckRunning()) {
			currentState.set(MassRegistrationState.PRE_REGISTRATION_CANCELLED
					.getKey());
		} else if (isRegistrationRunning()) {
			currentState.set(MassRegistrationState.REGISTRATION_CANCELLED
					.getKey());
		}
	}

	private boolean isPreRegistrationCheckRunning() {
		return MassRegistrationState.PRE_REGISTRATION_STARTED.getKey() == currentState
				.get();
	}

	private boolean isRegistrationRunning() {
		return MassRegistrationState.REGISTRATION_STARTED.getKey() == currentState
				.get();
	}

	@Override
	public MassRegistrationState getState() {
		return MassRegistrationState.getEnumByKey(currentState.get());
	}

	@Override
	public int getMonitoredDatabasesCount() {
		return repositoryDao.getMonitoredDatabases().size();
	}

	@Override
	public int getRegistrationCount() {
		// Counts rows that passed the check. Registration overwrites these states, so the count
		// falls as rows are registered or fail.
		return (int) databases
				.stream()
				.filter(db -> db.getRegistrationState() == MassRegDbState.PREREGISTRATION_SUCCESS
						|| db.getRegistrationState() == MassRegDbState.PREREGISTRATION_SUCCESS_WITH_WARNING)
				.count();
	}

	@Override
	public int getDatabasesRegistered() {
		return (int) databases
				.stream()
				.filter(db -> db.getRegistrationState() == MassRegDbState.REGISTRATION_SUCCESS)
				.count();
	}

	@Override
	public List<MassRegDb> getRegistrationResultList() {
		// A read-only view of the live list, so changes made later by a handler thread show
		// through it.
		return Collections.unmodifiableList(databases);
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}

	@Override
	public void reset() {
		// Refuses while a phase is running or cancelling. The pre-registration handler sets
		// INITIAL before calling this on cancellation, so that this guard lets its cleanup
		// through.
		if (currentState.get() != MassRegistrationState.PRE_REGISTRATION_STARTED
				.getKey()
				&& currentState.get() != MassRegistrationState.REGISTRATION_STARTED
				.getKey()
				&& currentState.get() != MassRegistrationState.PRE_REGISTRATION_CANCELLED
				.getKey()
				&& currentState.get() != MassRegistrationState.REGISTRATION_CANCELLED
				.getKey()) {
			currentState.set(MassRegistrationState.INITIAL.getKey());

			databases.clear();
			errorMsg = "";
		} else
			LOGGER.info(
					"Unable to reset mass registration due to incorrect state for performing reset, current state [{}]",
					currentState.get());
	}

	@Override
	public String getMassRegistrationTemplateName() {
		return MassRegTemplateUtils.getMassRegistrationFileNamePrefix()
				+ "_template.csv";
	}

	@Override
	public String getMassRegistrationFileName() {
		return MassRegTemplateUtils.getMassRegistrationFileNamePrefix()
				+ ".csv";
	}

	@Override
	public byte[] createCsvTemplate() throws IOException {
		return MassRegTemplateUtils.createCsvTemplate();
	}

	@Override
	public DtuLimitResult getDtuLimitResult() {
		return dtuLimitResult;
	}

	protected String getMessage(String key) {
		return messageSourceAccessor.getMessage(key);
	}

	protected String getMessage(String key, Object[] args) {
		return messageSourceAccessor.getMessage(key, args);
	}

	private void runPreRegistrationCheck(Repository repository,
			InputStreamReader massRegistrationFileReader) {
		// Both the file and upload entry points reach this check before any thread starts.
		if (!repository.getIsRepositoryAdministrator()) {
			throw new InsufficientRepositoryPrivilegesException(repository,
					"Mass registration, run pre-registration check");
		}
		if (!lock.tryLock()) {
			return;
		}
		try {
			// Stored before the state check, so the handler thread started below reads this
			// reader.
			this.massRegistrationFileReader = massRegistrationFileReader;
			// A check starts only from INITIAL; after any finished phase, reset must run first.
			if (currentState.get() == MassRegistrationState.INITIAL.getKey()) {
				currentState
						.set(MassRegistrationState.PRE_REGISTRATION_STARTED
								.getKey());

				Thread thread = new Thread(new PreRegistrationCheckHandler(),
						"MassRegistrationService_PreRegistrationCheckHandler");
				thread.setDaemon(true);
				thread.start();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Registers each row that passed the check, in list order, pausing at batch boundaries to
	 * check heap memory and SQL stats, then writes the report and sets the final state.
	 */
	private class RegistrationHandler implements Runnable {
		private final Repository repository;

		RegistrationHandler(Repository repository) {
			this.repository = repository;
		}

		@Override
		public void run() {
			// The finally block reads these to choose between the low-memory, slow-SQL-stats and
			// finished states.
			boolean lowMemory = false;
			boolean slowSqlStats = false;
			try {
				int batchSize = parameterService.getRepositoryParameterValue(
						Parameter.MASS_REG_BATCH_LIMIT).getInteger();
				int batchCount = 0;
				int waitBetweenBatchesTimeInSec = parameterService
						.getRepositoryParameterValue(
								Parameter.MASS_REG_WAIT_BETWEEN_BATCHES_TIME_IN_SEC)
						.getInteger();
				int batchMemoryRetryLimit = parameterService
						.getRepositoryParameterValue(
								Parameter.MASS_REG_BATCH_MEMORY_RETRY_LIMIT)
						.getInteger();
				// Makes the first database trigger the memory and SQL stats check without waiting
				// first.
				boolean firstBatchRun = true;

				// Takes the rows once, before the loop, so state changes made during registration
				// do not change which rows are visited.
				final List<MassRegDb> filteredDatabaseList = getDatabasesToRegister();

				// Clears the pre-registration messages, so each row's message reports only its
				// registration outcome.
				filteredDatabaseList.forEach(db -> db.setRegistrationMessage(null));

				for (MassRegDb db : filteredDatabaseList) {
					if (MassRegistrationState.REGISTRATION_CANCELLED.getKey() == currentState
							.get()) {
						LOGGER.info("User has cancelled registration.");
						break;
					}

					// Rows past the freeware limit are marked failed one by one, and the loop goes
					// on so every remaining row gets a message.
					if (!databaseRegistrationService
							.allowDatabaseRegistration()) {
						String message = "Unable to register, the maximum number of monitored databases have been reached for a freeware key.";
						registrationFailed(db, message);
						LOGGER.warn(message);
						continue;
					}

					try {
						db.setRegistrationState(
								MassRegDbState.REGISTRATION_IN_PROGRESS,
								"Registration started.");

						// at each batch boundary, wait and re-check heap memory and SQL stats before continuing
						if (++batchCount > batchSize || firstBatchRun) {
							// Example with batch size 3: the first database gets a check without
							// waiting and batchCount stays 1; databases 2 and 3 raise it to 2 and
							// 3; database 4 makes it 4, above 3, which triggers a wait and a
							// check, and batchCount goes back to 1.
							HeapMemoryUtils memoryHeapUtils = DiagnosticsUtils.getMemoryHeapUtils(null);
							// Each attempt waits (except before the first batch) and then checks
							// the heap, stopping at the first attempt with enough memory. With a
							// retry limit of 0 there is neither a wait nor a check.
							for (int memAttempt = 0; memAttempt < batchMemoryRetryLimit; memAttempt++) {
								if (!firstBatchRun) {
									LOGGER.info(
											"Waiting {} seconds for next batch to register, count: {}",
											waitBetweenBatchesTimeInSec,
											batchCount);
									// Converts seconds to milliseconds as a long; for example, 30
									// seconds gives 30000 ms.
									Thread.sleep(1000l
											* waitBetweenBatchesTimeInSec);
								}

								if (memoryHeapUtils.isHeapMemoryExhausted()) {
									if (LOGGER.isInfoEnabled()) {
										LOGGER.info(
												"Low memory attempt number {} ({}M used, {}M max).",
												memAttempt + 1,
												memoryHeapUtils.getHeapUsedMemoryInMegs(),
												memoryHeapUtils.getHeapMaxSizeInMegs());
									}
									// Once the first check has found low memory, later attempts
									// wait before checking again.
									firstBatchRun = false;
									lowMemory = true;
								} else {
									lowMemory = false;
									break;
								}
							}

							// The current row is marked failed and the loop ends. Rows not yet
							// reached keep their pre-registration state, with their messages
							// cleared.
							if (lowMemory) {
								String message = "Stopped mass registration because java is close to allocating its limit on heap memory ("
										+ memoryHeapUtils.getHeapUsedMemoryInMegs()
										+ "M used, " + memoryHeapUtils.getHeapMaxSizeInMegs()
										+ "M max).";
								LOGGER.warn(message);
								registrationFailed(db, "Low Memory - " + message);
								break;
							}

							// SQL stats are checked only at batch boundaries, after memory is
							// found to be sufficient.
							if (repositoryDao.isSqlStatsRunningSlow()) {
								slowSqlStats = true;
								String message = "Stopped mass registration because SQL stats is currently running slow.";
								LOGGER.warn(message);
								registrationFailed(db, "SQL Stats Running Slow - " + message);
								break;
							}
							if (firstBatchRun) {
								firstBatchRun = false;
							} else {
								// Counts the current database as the first of the new batch. On
								// the first run batchCount is already 1.
								batchCount = 1;
							}
						}

						if (isSupportingNewValidation(db.getDatabaseType(), db.getProperties())) {
							DatabaseRegistrationProperties properties = domainObjectsConverter
									.toDatabaseRegistrationProperties(db.getProperties());

							// A duplicate display name becomes a DatabaseRegistrationException, so
							// the shared catch below records it like any other registration
							// failure.
							if (databaseRegService.registerDatabase(properties)
									.getDatabaseValidationStatus() == DatabaseStatus.DUPLICATE_DISPLAY_NAME) {
								String duplicateMsg = "The display name is not unique.  It is a duplicate of an existing monitored database.";
								InvalidDatabasePropertiesException exception = new InvalidDatabasePropertiesException(db.getProperties(), duplicateMsg);
								FailedAction failedAction = new FailedAction(duplicateMsg, exception);
								throw new DatabaseRegistrationException(db
										.getProperties(), failedAction);
							}

							databaseRegService.saveRegistrationInfo(RegistrationAction.REGISTRATION_NEW, RegistrationFlow.MASS_REG);
						} else {
							databaseRegistrationService
									.registerMonitoredDatabase(
											db.getProperties(), false);

							databaseRegService.saveRegistrationInfo(RegistrationAction.REGISTRATION_OLD, RegistrationFlow.MASS_REG);
						}

						db.setRegistrationState(
								MassRegDbState.REGISTRATION_SUCCESS,
								"Successfully registered.");
					} catch (DatabaseRegistrationException e) {
						// The cause's text takes precedence over the exception's own message.
						// Exceptions of other types skip this catch and end the whole run.
						String message = e.getMessage();
						if (e.getCause() != null) {
							message = e.getCause().toString();
						}
						registrationFailed(db, message);
						LOGGER.error(message, e);
					}
				}
			} catch (Exception e) {
				// Any other exception stops the loop. The text in errorMsg then makes the finally
				// block skip the report and set REGISTRATION_ERROR.
				errorMsg = "Error running the registration: " + e;
				LOGGER.error(errorMsg, e);
			} finally {
				if (!StringUtils.hasText(errorMsg)) {
					massRegistrationReport.writeRegistrationReport(databases,
							MassRegistrationServiceImpl.this::getDatabaseName);
					// Cancellation takes precedence over low memory, and low memory over slow SQL
					// stats, when choosing the final state.
					if (MassRegistrationState.REGISTRATION_CANCELLED.getKey() == currentState
							.get()) {
						currentState
								.set(MassRegistrationState.REGISTRATION_CANCELLED_FINISHED
										.getKey());
					} else if (lowMemory) {
						currentState.set(MassRegistrationState.REGISTRATION_LOW_MEMORY
								.getKey());
					} else if (slowSqlStats) {
						currentState.set(MassRegistrationState.REGISTRATION_SLOW_SQL_STATS
								.getKey());
					} else {
						currentState
								.set(MassRegistrationState.REGISTRATION_FINISHED
										.getKey());
					}
				} else {
					currentState
							.set(MassRegistrationState.REGISTRATION_ERROR
									.getKey());
				}
			}
		}
	}

	/**
	 * Chooses the registration path: true for PostgreSQL, for SQL Server with an existing
	 * monitoring user, for MySQL on Google Cloud with an existing user, and for Oracle with an
	 * existing user and no privileged-user registration. Every other type returns false.
	 */
	private boolean isSupportingNewValidation(DatabaseType databaseType, MonitoredDatabaseRegistrationProperties properties) {
		switch (databaseType) {
			case POSTGRESQL:
				return true;
			case MYSQL:
				return !properties.isMonitoringUserNew() && properties.isGoogleCloud();
			case SQLSERVER:
				return !properties.isMonitoringUserNew();
			case ORACLE:
				return !properties.isMonitoringUserNew() && !properties.getRegisterUsingPrivilegedUser();
			default: return false;
		}
	}

	/**
	 * Parses the file, maps and validates each row, then sets the final check state, the
	 * scalability flag and the DTU result.
	 */
	private class PreRegistrationCheckHandler implements Runnable {
		@Override
		public void run() {
			// Cleared first so that a parse failure, which sets the message, is the only source of
			// text when the finally block checks it.
			errorMsg = "";
			// After a parse failure this adds nothing, so the loop below does no work and the
			// finally block sets the error state.
			databases.addAll(parseMassRegistrationFile());

			try {
				for (MassRegDb db : databases) {
					if (MassRegistrationState.PRE_REGISTRATION_CANCELLED
							.getKey() == currentState.get()) {
						LOGGER.info("User has cancelled pre-registration check.");
						break;
					}

					// Rows the parser marked as invalid input fail without being mapped or
					// validated.
					if (db.getRegistrationState() == MassRegDbState.INVALID_INPUT) {
						db.setRegistrationState(MassRegDbState.PREREGISTRATION_FAILED);
						continue;
					}

					db.setRegistrationState(MassRegDbState.PREREGISTRATION_IN_PROGRESS);
					// Builds the row's registration properties from its fields before the
					// validator checks them.
					MassRegPropertiesMapper.setRegistrationProperties(db, parameterService);

					massRegistrationPreregistrationValidator.validate(db);
				}
			} catch (Exception e) {
				errorMsg = "Error running the pre-registration check: "
						+ e.getMessage();
				LOGGER.error(errorMsg, e);
			} finally {
				if (currentState.get() == MassRegistrationState.PRE_REGISTRATION_CANCELLED
						.getKey()) {
					// Setting INITIAL first lets reset pass its guard, which rejects the cancelled
					// state; reset then clears the rows and the message.
					currentState.set(MassRegistrationState.INITIAL.getKey());
					reset();
				} else if (!StringUtils.hasText(errorMsg)) {
					massRegistrationReport
							.writePreRegistrationReport(
									databases,
									MassRegistrationServiceImpl.this::getDatabaseName);
					// This short-lived state is visible to pollers while the repository's
					// monitored databases are counted.
					currentState
							.set(MassRegistrationState.PRE_REGISTRATION_CHECK_SCALABILITY
									.getKey());
					// Inside this inner class, the call resolves to the handler's own rank
					// comparison, not to the outer getter.
					scalabilityRequirementChanged
							.set(isScalabilityRequirementChanged());
					currentState
							.set(MassRegistrationState.PRE_REGISTRATION_FINISHED
									.getKey());
				} else {
					currentState
							.set(MassRegistrationState.PRE_REGISTRATION_ERROR
									.getKey());
				}
			}

			// Runs after the finally block in every outcome. After a cancellation the list has
			// been cleared, so it records that the check was not performed.
			checkDtuLimit();
		}

		private List<MassRegDb> parseMassRegistrationFile() {
			try {
				return massRegistrationCsvParser.parseCsv(massRegistrationFileReader);
			} catch (IOException e) {
				LOGGER.error("Failed to parse mass registration file.", e);
				errorMsg = "Error running the pre-registration check: "
						+ e.getMessage();
				currentState.set(MassRegistrationState.PRE_REGISTRATION_ERROR
						.getKey());
			} finally {
				// The reader is closed whether parsing succeeds or fails.
				FileUtils.closeInputStreamReader(massRegistrationFileReader);
			}

			return Collections.emptyList();
		}

		private void checkDtuLimit() {
			List<MassRegDb> databases = getDatabasesToRegister();
			// The DTU check runs only when the repository itself is an Azure SQL Database and
			// there are rows to register; otherwise the result records that no check was
			// performed.
			if (databaseRegistrationService.getRepositoryProperties().getDatabaseType() == DatabaseType.AZURESQLDB && !databases.isEmpty()) {
				List<DatabaseType> databaseTypes = databases.stream()
						.map(MassRegDb::getDatabaseType)
						.collect(Collectors.toList());
				dtuLimitResult = databaseRegistrationService.checkAzureDtuLimit(databaseTypes);
				LOGGER.info("Azure Repository DTU limit check result: {}", dtuLimitResult);
			} else {
				dtuLimitResult = DtuLimitResult.checkNotPerformed();
			}
		}

		/**
		 * Compares the scalability rank for the current monitored count with the rank after adding
		 * the rows to register. With no rows to register, both ranks come from the same count, so
		 * it returns false.
		 */
		private boolean isScalabilityRequirementChanged() {
			final int currentMonitoredDbCount = repositoryDao.getMonitoredDatabases()
					.size();
			MassRegScalabilityRank rank = MassRegScalabilityRank
					.getScalabilityRank(currentMonitoredDbCount);
			LOGGER.info("Current scalability rank is: {}", rank);

			int databasesToRegisterCount = getDatabasesToRegister().size();
			MassRegScalabilityRank rankAfterRegistration = MassRegScalabilityRank
					.getScalabilityRank(currentMonitoredDbCount + databasesToRegisterCount);

			LOGGER.info("Scalability rank after mass registration: {}", rankAfterRegistration);

			return rank != rankAfterRegistration;
		}
	}

	/**
	 * Builds a new list on each call, using the same filter as getRegistrationCount.
	 */
	private List<MassRegDb> getDatabasesToRegister() {
		return databases
				.stream()
				.filter(db -> db.getRegistrationState() == MassRegDbState.PREREGISTRATION_SUCCESS
						|| db.getRegistrationState() == MassRegDbState.PREREGISTRATION_SUCCESS_WITH_WARNING)
				.collect(Collectors.toList());
	}

	/**
	 * Returns the cached name if there is one; otherwise the display name in upper case (for
	 * example "sales" gives "SALES"). If that is empty, the type is known and properties have been
	 * mapped, it generates a name. Only a non-empty result is cached.
	 */
	private String getDatabaseName(MassRegDb db) {
		return db.getDatabaseName().orElseGet(() -> {
			String retVal = db.getParameter(MassRegField.DISPLAY_NAME).toUpperCase();
			if (StringUtils.isEmpty(retVal)
					&& db.getDatabaseType() != DatabaseType.UNKNOWN
					&& db.getProperties() != null) {
				retVal = db.getProperties().generateDatabaseName(parameterService);
			}
			if (!StringUtils.isEmpty(retVal)) {
				db.setDatabaseName(retVal);
			}
			return retVal;
		});
	}

	private void registrationFailed(MassRegDb db, final String message) {
		// Resolves the name before the state changes, so the report shows a name even when it came
		// from a fallback.
		cannotRegister(db, getDatabaseName(db), MassRegDbState.REGISTRATION_FAILED, message);
	}

	private void cannotRegister(MassRegDb db, String databaseName,
			MassRegDbState state, final String message) {
		db.setRegistrationState(state, message);
		db.setDatabaseName(databaseName);
	}
}
