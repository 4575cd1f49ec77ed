/*
 * Turns a mass-registration CSV into one MassRegDb per data row, each either filled in or marked
 * INVALID_INPUT with a reason. parseCsv reads every row, decides whether the first row is a
 * named-column header or the file follows the fixed column order, and builds a field-to-column map
 * from that. Each row's cells are then copied into the MassRegDb through that map, and the SSL
 * mode, credentials and deployment checks run on the result. The CredentialsInitializer must be
 * set before parsing, since the credentials check asks it whether CyberArk is enabled.
 */
package com.zaltadex.iwc.massRegistration.utils;

import static com.zaltadex.ignite.common.database.DatabaseType.ORACLE;
import static com.zaltadex.ignite.common.database.DatabaseType.POSTGRESQL;
import static com.zaltadex.ignite.common.database.DatabaseType.SQLSERVER;
import static com.zaltadex.ignite.common.database.DatabaseType.SYBASE;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.ADDITIONAL_CONNECTION_PROPERTIES;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.ADDITIONAL_JDBC_URL_PROPERTIES;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.AUTHENTICATION_METHOD;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.CYBERARK_QUERY;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.DATABASE;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.DATABASE_GROUP;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.DATABASE_TYPE;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.DEPLOYMENT;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.DISPLAY_NAME;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.GMSA_AUTHENTICATION;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.MONITORING_PASSWORD;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.MONITORING_USER;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.MONITORING_USER_CREATE;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.ORACLE_E_BUSINESS;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.ORACLE_MONITORING_USER_TABLESPACE;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.ORACLE_MONITORING_USER_TEMP_TABLESPACE;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.ORACLE_SERVICE_NAME;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.ORACLE_SID;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.ORACLE_SYS_PASSWORD;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.PORT;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.PRIVILEGED_PASSWORD;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.PRIVILEGED_USER;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.REPOSITORY_TABLESPACE;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.SERVER;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.SQL_SERVER_DOMAIN;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.SQL_SERVER_WINDOWS_AUTHENTICATION;
import static com.zaltadex.iwc.massRegistration.data.MassRegField.SSL_MODE;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import au.com.bytecode.opencsv.CSVReader;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.massRegistration.data.MassRegDb;
import com.zaltadex.iwc.massRegistration.data.MassRegDbState;
import com.zaltadex.iwc.massRegistration.data.MassRegField;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SslMode;
import com.telletix.dpa.database.sybase.validation.connection.domain.builders.SybaseDatabaseConnectionPropertiesBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Holds no per-call state apart from the injected CredentialsInitializer, so one instance can
 * parse many files in turn.
 */
public final class MassRegCsvParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(MassRegCsvParser.class);

    /**
     * Database types for which a non-blank SSL mode cell is parsed; for any other type the cell is
     * ignored.
     */
    private static final Set<DatabaseType> SSL_ENABLED_DBS = Set.of(POSTGRESQL, SQLSERVER, ORACLE, SYBASE);

    /**
     * Column order for templates without a named header: a row must have exactly these 27 cells,
     * so SSL_MODE is read from index 19. In both layouts this order also drives the per-row loop,
     * and DATABASE_TYPE comes first so the type is known before SSL_MODE is handled.
     */
    private static final List<MassRegField> FIELD_MAPPING = List.of(
        DATABASE_TYPE,
        DISPLAY_NAME,
        SERVER,
        PORT,
        ORACLE_SERVICE_NAME,
        ORACLE_SID,
        DATABASE,
        PRIVILEGED_USER,
        PRIVILEGED_PASSWORD,
        MONITORING_USER,
        MONITORING_PASSWORD,
        MONITORING_USER_CREATE,
        DEPLOYMENT,
        REPOSITORY_TABLESPACE,
        SQL_SERVER_DOMAIN,
        SQL_SERVER_WINDOWS_AUTHENTICATION,
        ORACLE_SYS_PASSWORD,
        ORACLE_MONITORING_USER_TABLESPACE,
        ORACLE_MONITORING_USER_TEMP_TABLESPACE,
        SSL_MODE,
        ORACLE_E_BUSINESS,
        ADDITIONAL_JDBC_URL_PROPERTIES,
        ADDITIONAL_CONNECTION_PROPERTIES,
        DATABASE_GROUP,
        CYBERARK_QUERY,
        AUTHENTICATION_METHOD,
        GMSA_AUTHENTICATION
    );

    /**
     * Only read by validateCredentialsInput; if it is unset when that check runs, the call fails.
     */
    private CredentialsInitializer credentialsInitializer;

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    /**
     * Returns rows in file order, numbered from 1 and counting only rows that are not skipped.
     * Invalid rows are still returned, carrying their INVALID_INPUT message, so callers can report
     * every row.
     */
    public List<MassRegDb> parseCsv(InputStreamReader reader) throws IOException {
        List<String[]> rows;
        // The escape character is NUL, so backslashes in values such as passwords or JDBC
        // properties stay literal instead of escaping the next character.
        try (CSVReader csvReader = new CSVReader(reader, ',', '"', '\0')) {
            rows = csvReader.readAll();
        }
        if (rows.isEmpty()) {
            return List.of();
        }

        // Header cells are stripped of BOM characters and lowercased here, so the column-name
        // match below ignores case but not surrounding spaces.
        List<String> firstRow = getHeaderColumns(rows.get(0));
        // A header is treated as named columns only when one of its cells equals the lowercased
        // DATABASE_TYPE name.
        boolean isMixedTemplate = isMixedTemplateWithHeader(firstRow);

        // In positional mode each field maps to its index in FIELD_MAPPING; the merge function
        // never fires because every key is a distinct enum value.
        Map<MassRegField, Integer> fieldMapping = isMixedTemplate
            ? getMixedTemplateIndexes(firstRow)
            : IntStream.range(0, FIELD_MAPPING.size()).boxed().collect(toMap(
                FIELD_MAPPING::get,
                identity(), (o, n) -> n, () -> new EnumMap<>(MassRegField.class)
            ));

        // Column indexes of secret fields, used only to mask their values in the row log.
        Set<Integer> secretIndices = fieldMapping.entrySet().stream()
            .filter(fieldIndex -> fieldIndex.getKey().isSecret())
            .map(Map.Entry::getValue)
            .collect(toSet());

        List<MassRegDb> dbs = new ArrayList<>();
        int number = 0;
        int csvLineNumber = rows.size();

        for (int line = 0; line < csvLineNumber; line++) {
            String[] split = rows.get(line);
            // Row 0 is dropped as a header when named columns were detected, or when its first
            // cell, BOM removed, matches the first template column ignoring case; otherwise it is
            // parsed as data.
            if (line == 0 && (isMixedTemplate || MassRegTemplateUtils.MASS_REG_TEMPLATE[0].equalsIgnoreCase(stripBom(split[0])))) {
                continue;
            }
            // A blank line comes back from the reader as one empty cell; such rows are skipped and
            // take no number.
            if ((split.length == 1) && !StringUtils.hasText(split[0])) {
                continue;
            }
            logProcessedRow(split, secretIndices);

            MassRegDb massRegDb = new MassRegDb(++number);

            // Positional rows must have the exact column count; named-column rows may be shorter,
            // and a missing trailing cell is handled like a missing column.
            if (split.length == FIELD_MAPPING.size() || isMixedTemplate) {
                for (MassRegField field : FIELD_MAPPING) {
                    Integer targetIndex = fieldMapping.get(field);
                    // A field with no column, or whose column lies past the end of this row, stops
                    // the loop if it is mandatory. The checks after the loop still run on the
                    // partly filled entry.
                    if ((targetIndex == null) || (targetIndex >= split.length)) {
                        if (field.isMandatory()) {
                            massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT, "Missing value for mandatory field '" + field.getName() + "'");
                            break;
                        } else {
                            // A missing SSL column still triggers the per-type default, for
                            // example REQUIRE for PostgreSQL.
                            if (field == SSL_MODE) {
                                setSslMode(massRegDb, null);
                            }
                            continue;
                        }
                    }
                    String val = split[targetIndex];
                    // Blank cells are never stored as parameters. DATABASE_TYPE is kept only as
                    // the database type and not as a parameter, while DISPLAY_NAME sets both the
                    // name and the parameter.
                    switch (field) {
                        case SSL_MODE -> setSslMode(massRegDb, val);
                        default -> {
                            if (StringUtils.hasText(val)) {
                                massRegDb.addParameter(field, val);
                            }
                        }
                        case DATABASE_TYPE -> {
                            massRegDb.setDatabaseType(DatabaseType.fromString(val));
                            if (massRegDb.getDatabaseType() == DatabaseType.UNKNOWN) {
                                massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT,
                                    "Unknown database type '" + val + "'.");
                            }
                        }
                        case DISPLAY_NAME -> {
                            if (StringUtils.hasText(val)) {
                                massRegDb.setDatabaseName(val);
                                massRegDb.addParameter(field, val);
                            }
                        }
                    }
                }
                // The CyberArk and monitoring-credential rules are skipped when a SQL Server
                // domain is given.
                if (!StringUtils.hasText(massRegDb.getParameter(SQL_SERVER_DOMAIN))) {
                    validateCredentialsInput(massRegDb);
                }

                // Runs for every well-sized row, including rows already marked invalid above.
                validateDeploymentLimitations(massRegDb);
            } else {
                // The row is still numbered and returned, but only with the column-count error and
                // no parsed values.
                LOGGER.info("Skipping row parsing. Expected {} columns but has {} columns.", FIELD_MAPPING.size(), split.length);
                String logMessage = String.format(
                    "Incorrect number of fields were provided in the registration file for this DB instance."
                        + "Expecting %2d fields but found %2d.",
                    FIELD_MAPPING.size(), split.length
                );
                massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT, logMessage);
            }

            dbs.add(massRegDb);
        }
        return dbs;
    }

    /**
     * The branches are exclusive, so only the first rule that fails is recorded. For example, with
     * CyberArk enabled, a query and a monitoring user both given, the row gets the "Both CyberArk
     * query and monitoring user" message, not "query is required".
     */
    private void validateCredentialsInput(MassRegDb massRegDb) {
        boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);
        boolean isCyberArkQueryProvided = StringUtils.hasText(massRegDb.getParameter(CYBERARK_QUERY));
        boolean isMonitoringUserProvided = StringUtils.hasText(massRegDb.getParameter(MassRegField.MONITORING_USER));
        boolean isMonitoringPasswordProvided = StringUtils.hasText(massRegDb.getParameter(MassRegField.MONITORING_PASSWORD));
        boolean isPrivilegedUserProvided = StringUtils.hasText(massRegDb.getParameter(MassRegField.PRIVILEGED_USER));
        boolean isPrivilegedPasswordProvided = StringUtils.hasText(massRegDb.getParameter(MassRegField.PRIVILEGED_PASSWORD));
        // Only "Y" in any case counts. With CyberArk disabled, it removes the need for a
        // monitoring user and password.
        boolean isGmsaAuthentication = StringUtils.hasText(massRegDb.getParameter(MassRegField.GMSA_AUTHENTICATION))
            && "Y".equalsIgnoreCase(massRegDb.getParameter(MassRegField.GMSA_AUTHENTICATION));

        if (isCyberArkQueryProvided && (isMonitoringUserProvided || isMonitoringPasswordProvided)) {
            massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT, "Both CyberArk query and monitoring user credentials provided.");
        } else if (isCyberArkQueryProvided && (isPrivilegedUserProvided || isPrivilegedPasswordProvided)) {
            massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT, "Both CyberArk query and privileged user credentials provided.");
        } else if (cyberArkEnabled && !isCyberArkQueryProvided) {
            massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT, "CyberArk query is required.");
        } else if (!cyberArkEnabled && !isMonitoringUserProvided && !isGmsaAuthentication) {
            massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT, "The monitoring user is required.");
        } else if (!cyberArkEnabled && !isMonitoringPasswordProvided && !isGmsaAuthentication) {
            massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT, "The monitoring password is required.");
        }
    }

    /**
     * Expects lowercased cells, as built by getHeaderColumns.
     */
    private boolean isMixedTemplateWithHeader(List<String> header) {
        if (header == null || header.isEmpty()) {
            return false;
        }
        return header.contains(DATABASE_TYPE.getName().toLowerCase());
    }

    /**
     * Looks up every MassRegField, but parseCsv reads only fields listed in FIELD_MAPPING. If a
     * name appears twice, indexOf picks the leftmost column.
     */
    private Map<MassRegField, Integer> getMixedTemplateIndexes(List<String> header) {
        return Arrays.stream(MassRegField.values())
            .filter(field -> header.contains(field.getName().toLowerCase()))
            .collect(toMap(Function.identity(),
                field -> header.indexOf(field.getName().toLowerCase()),
                (o, n) -> n, () -> new EnumMap<>(MassRegField.class)));
    }

    /**
     * Secret cells with text are logged as "***"; blank secret cells are logged as they are, and
     * all other cells in full.
     */
    private void logProcessedRow(String[] split, Set<Integer> secretIndices) {
        if (split == null || split.length == 0) {
            LOGGER.info("Processing empty row.");
            return;
        }
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        for (int i = 0; i < split.length; i++) {
            if (secretIndices.contains(i) && StringUtils.hasText(split[i])) {
                joiner.add("***");
            } else {
                joiner.add(split[i]);
            }
        }
        LOGGER.info("Processing row: {}", joiner);
    }

    /**
     * Assumes the header array is non-null, which holds for rows the reader returned.
     */
    private List<String> getHeaderColumns(String[] header) {
        return Arrays.stream(header)
            .map(h -> stripBom(h).toLowerCase())
            .collect(Collectors.toList());
    }

    /**
     * Removes every U+FEFF character, not only a leading one.
     */
    private String stripBom(String string) {
        return string.replace("\uFEFF", "");
    }

    /**
     * Reads the type stored by the earlier DATABASE_TYPE step, so it must run after that field.
     */
    private void setSslMode(MassRegDb massRegDb, String val) {
        DatabaseType databaseType = massRegDb.getDatabaseType();
        // Blank or missing: PostgreSQL and SQL Server default to REQUIRE, and Oracle and Sybase to
        // DISABLE. These return before validateSslModeSupport, so the defaults are never checked.
        // Other types keep no SSL mode.
        if (val == null || val.isBlank()) {

            switch (databaseType) {
                case POSTGRESQL, SQLSERVER -> {
                    massRegDb.setSslMode(SslMode.REQUIRE);
                    return;
                }
                case ORACLE, SYBASE -> {
                    massRegDb.setSslMode(SslMode.DISABLE);
                    return;
                }
                default -> {
                    // do nothing
                }
            }
        } else if (SSL_ENABLED_DBS.contains(databaseType)) {
            // An unrecognised value stores a null SSL mode and marks the row invalid, with no
            // support check.
            SslMode sslMode = SslMode.fromString(val).orElse(null);
            massRegDb.setSslMode(sslMode);
            if (sslMode == null) {
                massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT, "Unknown SSL mode '" + val + "'.");
                return;
            }
        }
        // Also reached for a non-blank value on a type outside SSL_ENABLED_DBS, where the value
        // was ignored and the check finds nothing to reject.
        validateSslModeSupport(massRegDb);
    }

    /**
     * Only Oracle and Sybase have limits; every other type passes.
     */
    private void validateSslModeSupport(MassRegDb massRegDb) {
        SslMode sslMode = massRegDb.getSslMode();
        DatabaseType databaseType = massRegDb.getDatabaseType();
        switch (databaseType) {
            case ORACLE -> {
                // Oracle rejects only REQUIRE, so DISABLE and the verify modes pass.
                if (sslMode == SslMode.REQUIRE) {
                    massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT,
                        "The SSL mode \"Require\" is not supported for the database instance.");
                }
            }
            case SYBASE -> {
                // Any Sybase mode other than DISABLE needs the jConnect driver. The early return
                // means a VERIFY_FULL row without jConnect gets only the driver message.
                if (sslMode != SslMode.DISABLE && !SybaseDatabaseConnectionPropertiesBuilder.useSybaseJconnectDriver()) {
                    massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT,
                        "To use secure features with SAP Sybase ASE, use the jConnect driver. Alternatively, set the SSL mode to \"Disable\".");
                    return;
                }
                // Even with jConnect, VERIFY_FULL is rejected for Sybase.
                if (sslMode == SslMode.VERIFY_FULL) {
                    massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT,
                        "SSL mode \"Verify-Full\" is not supported for the database instance.");
                }
            }
            default -> {
                // do nothing
            }
        }
    }

    private void validateDeploymentLimitations(MassRegDb massRegDb) {
        DatabaseType databaseType = massRegDb.getDatabaseType();
        // All three must hold: a Google deployment, a SQL Server type and Windows authentication
        // set. A Windows-authenticated SQL Server row for any other deployment passes.
        if (
            DeploymentLocationType.fromString(massRegDb.getParameter(DEPLOYMENT)) == DeploymentLocationType.GOOGLE
                && databaseType == DatabaseType.SQLSERVER
                && massRegDb.getBooleanParameter(MassRegField.SQL_SERVER_WINDOWS_AUTHENTICATION)
        ) {
            massRegDb.setRegistrationState(MassRegDbState.INVALID_INPUT,
                "Windows authentication is not supported for SQL Server deployed in Google Cloud.");
        }
    }
}
