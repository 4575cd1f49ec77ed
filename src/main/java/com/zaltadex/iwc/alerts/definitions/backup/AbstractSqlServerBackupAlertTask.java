package com.zaltadex.iwc.alerts.definitions.backup;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.utils.BackupAdvancedOptionUtils;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Superclass for SQL Server backup alerts that report results per database.
 */
public abstract class AbstractSqlServerBackupAlertTask extends AbstractAlertTask {
    /**
     * Both on-premises SQL Server and Azure SQL Managed Instance expose msdb.dbo.backupset, so the
     * same queries serve both types.
     */
    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        return databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI;
    }

    @Override
    public boolean containsMultipleResults() {
        // Results are keyed by database name, so one run yields one value per database.
        return true;
    }

    /**
     * Gets a DB list subset query that can be embedded into SQL clauses.
     *
     * @return the subset query or an empty string.
     */
    protected String getDbListSubsetQuery() {
        Map<String, String> params = getAlertParameterMap();
        // With the per-database option, the subset comes from the stored TRACK_BACKUPS_FOR_DBS
        // parameter, not from DATABASES_LIST.
        if (isTrackBackupsForDbsSelected(params)) {
            return BackupAdvancedOptionUtils.getDbSubsetQueryFromOption(getParameterService()
                    .getDatabaseParameterValue(getDatabase().getId(), Parameter.TRACK_BACKUPS_FOR_DBS).getValue());
        } else {
            // A missing DATABASES_LIST becomes an empty string, so trim never sees null.
            List<String> dbs = BackupAdvancedOptionUtils.getListOfDbs(getDatabasesList(params).trim());
            return BackupAdvancedOptionUtils.getDbSubsetQueryFromPrefix(params.get("EVALUATION_OPTION"), dbs);
        }
    }

    /**
     * Gets a list of DBs to add to the results. Note that is only used for binding {@code IN} clauses in prepared
     * statements.
     *
     * @return the list of DB names
     */
    protected List<String> getDatabases() {
        Map<String, String> params = getAlertParameterMap();
        // The branches here must match getDbListSubsetQuery, because these names bind the ?
        // markers that clause produces.
        if (isTrackBackupsForDbsSelected(params)) {
            return BackupAdvancedOptionUtils.parseAdvancedOptionDbList(getParameterService()
                    .getDatabaseParameterValue(getDatabase().getId(), Parameter.TRACK_BACKUPS_FOR_DBS).getValue());
        } else if (isTrackAllDbsSelected(params)) {
            // the SQL query will pick all the DBs that we care about
            return Collections.emptyList();
        } else {
            return BackupAdvancedOptionUtils.getListOfDbs(getDatabasesList(params).trim());
        }
    }

    private String getDatabasesList(Map<String, String> params) {
        String dbsList = params.get("DATABASES_LIST");
        // A missing list is logged and treated as empty rather than failing the alert.
        if (dbsList == null) {
            logger.warn("The 'DATABASES_LIST' parameter is null");
            return "";
        }
        return dbsList;
    }

    /**
     * Translates a concatenated string of backup types into a list of types. Note that the list is <em>interpreted</em>
     * as characters irrespective of whether it is a string or a character array.
     * <p>
     * See {@link BackupType} for supported types, and where there's a mismatch between the SQL Server representation
     * and our friendly representation, the SQL Server code is defined as the enum value.
     *
     * @param types the backup types. A {@code null} value is not supported
     * @return the list of backup types
     */
    protected List<String> getBackupTypes(String types) {
        // Each character is looked up on its own, so "DIL" gives [D, I, L]; unknown characters are
        // dropped, and an empty string gives an empty list.
        return types.chars().mapToObj(c -> (char) c)
                .map(BackupType::fromCode).filter(Optional::isPresent).map(Optional::get)
                .map(BackupType::toString).collect(Collectors.toList());
    }

    private boolean isTrackBackupsForDbsSelected(Map<String, String> params) {
        String evaluationOption = params.get("EVALUATION_OPTION");
        // The comparison ignores case, and a null option compares unequal without throwing.
        return "TRACK_BACKUPS_FOR_DBS".equalsIgnoreCase(evaluationOption);
    }

    private boolean isTrackAllDbsSelected(Map<String, String> params) {
        return "ALL".equalsIgnoreCase(params.get("EVALUATION_OPTION"));
    }
}
