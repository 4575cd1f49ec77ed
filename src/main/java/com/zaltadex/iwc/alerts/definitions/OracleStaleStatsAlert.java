/*
 * Lists Oracle objects that dbms_stats reports as having stale or empty statistics, with one
 * boolean true result per object. runAlert empties the work table ignite_temp_stats, creating it
 * on ORA-00942, and runs a PL/SQL block that fills it from gather_database_stats in LIST AUTO
 * mode. It then selects from the table with a schema filter built from the alert parameters, and
 * finally empties it again. The table lives in the monitoring user's schema and is shared across
 * runs, so the delete, fill, select, delete order matters.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * An implementation of the stale statistics alert for Oracle. Reports objects with stale or empty statistics.
 */
public class OracleStaleStatsAlert extends AbstractAlertTask {
    private static final String CREATE_TABLE_SQL =
        "create table ignite_temp_stats(obj_owner varchar2(128), obj_name varchar2(128), obj_type varchar2(19), obj_partition varchar2(128))";
    private static final String DELETE_TABLE_SQL = "delete from ignite_temp_stats";
    /**
     * The block copies every entry of the returned ObjList into the work table and commits on its
     * own.
     */
    private static final String RUN_PROCEDURE_SQL =
        "DECLARE ObjList dbms_stats.ObjectTab; BEGIN dbms_stats.gather_database_stats(objlist=>ObjList, options=>'LIST AUTO'); IF ObjList.COUNT > 0 THEN FOR i in ObjList.FIRST..ObjList.LAST LOOP INSERT INTO ignite_temp_stats (obj_owner, obj_name, obj_type, obj_partition) VALUES (ObjList(i).ownname, ObjList(i).ObjName, ObjList(i).ObjType, ObjList(i).partname); END LOOP; END IF; COMMIT; END;";
    /**
     * The concatenated text becomes each result key. Owner HR, name EMPLOYEES, type TABLE and no
     * partition give "HR.EMPLOYEES TABLE " with a trailing space. The trailing space after the
     * table name lets a WHERE clause be appended.
     */
    private static final String SELECT_SQL =
        "SELECT obj_owner || '.' || obj_name || ' ' || obj_type || ' ' || obj_partition FROM ignite_temp_stats ";
    private static final String ORDER_BY_SQL = " ORDER BY obj_owner, obj_name";

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    @Override
    public boolean containsMultipleResults() {
        return true;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        return "No tables were found that had stale or empty statistics.";
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType type) {
        return type == DatabaseType.ORACLE;
    }

    @Override
    protected void runAlert() throws Exception {
        AlertTaskDao dao = getAlertDao(getDatabaseDataSource());
        JdbcTemplate jdbcTemplate = dao.getJdbcTemplate();
        try {
            // The delete doubles as an existence check for the work table.
            jdbcTemplate.execute(DELETE_TABLE_SQL);
        } catch (DataAccessException e) {
            // Only a direct SQLException cause with code 942 leads to creating the table; a cause
            // that is not an SQLException is rethrown.
            if (e.getCause() != null && e.getCause() instanceof SQLException) {
                SQLException sqlException = (SQLException)e.getCause();
                if (sqlException.getErrorCode() == 942) {
                    // missing table or view exception
                    jdbcTemplate.execute(CREATE_TABLE_SQL);
                }
            } else {
                throw e;
            }
        }
        // populate temp table with data from dbms_stats.gather_database_stats procedure
        jdbcTemplate.execute(RUN_PROCEDURE_SQL);

        // query data to see what objects are stale or empty
        String sql = null;

        // process parameters
        Set<String> includedSchemas = new HashSet<String>();
        Set<String> excludedSchemas = new HashSet<String>();

        Map<String, String> parameterMap = getAlertParameterMap();

        // SCHEMA_INCLUSION takes precedence: when it has text, both exclusion parameters are
        // ignored. Blank entries between commas are skipped and names are trimmed.
        String directInputSchemaList = parameterMap.get("SCHEMA_INCLUSION");
        if (StringUtils.hasText(directInputSchemaList)) {
            String[] arr = directInputSchemaList.split(",");
            for (String schemaName : arr) {
                if (StringUtils.hasText(schemaName)) {
                    includedSchemas.add(schemaName.trim());
                }
            }
        } else {
            String exclude = parameterMap.get("EXCLUDE_SYSTEM_SCHEMAS");
            // System schemas are excluded when EXCLUDE_SYSTEM_SCHEMAS is empty or equals "true"
            // ignoring case; any other value keeps them.
            if (StringUtils.isEmpty(exclude) || "true".equalsIgnoreCase(exclude)) {
                String systemSchemaList = parameterMap.get("SYSTEM_SCHEMAS");
                if (StringUtils.hasText(systemSchemaList)) {
                    String[] arr = systemSchemaList.split(",");
                    for (String schemaName : arr) {
                        if (StringUtils.hasText(schemaName)) {
                            excludedSchemas.add(schemaName.trim());
                        }
                    }
                }
            }

            // Explicit exclusions are added whatever the system-schema flag says, and the set
            // drops duplicates.
            String explicitExcludedSchemaList = parameterMap.get("SCHEMA_EXCLUSION");
            if (StringUtils.hasText(explicitExcludedSchemaList)) {
                String[] arr = explicitExcludedSchemaList.split(",");
                for (String schemaName : arr) {
                    if (StringUtils.hasText(schemaName)) {
                        excludedSchemas.add(schemaName.trim());
                    }
                }
            }
        }

        StringBuilder stmtBuilder = new StringBuilder(SELECT_SQL);
        Object[] schemaArr = new Object[] {};
        // There are three cases. Inclusion gives an IN list. Exclusion gives a NOT IN list that
        // always starts with USER. Neither drops only the connected user's own objects. For
        // example, excluded {SYS, SYSTEM} gives "WHERE obj_owner not in (USER,?,?)".
        if (!includedSchemas.isEmpty()) {
            stmtBuilder.append(" WHERE obj_owner in (?");
            schemaArr = includedSchemas.toArray();
        } else if (!excludedSchemas.isEmpty()) {
            stmtBuilder.append(" WHERE obj_owner not in (USER,?");
            schemaArr = excludedSchemas.toArray();
        } else {
            stmtBuilder.append(" WHERE obj_owner <> USER");
        }

        if (schemaArr.length > 0) {
            // Starts at 1 because the first placeholder was appended with the opening parenthesis.
            for (int i = 1; i < schemaArr.length; i++) {
                stmtBuilder.append(",?");
            }
            stmtBuilder.append(")");
        }
        stmtBuilder.append(ORDER_BY_SQL);
        sql = stmtBuilder.toString();

        // The number of placeholders equals the length of schemaArr, and the schema names are
        // bound as parameters.
        List<String> results = jdbcTemplate.queryForList(sql, schemaArr, String.class);
        for (String result : results) {
            addResultValue(result, new BooleanAlertResultValue(true));
        }

        // Emptying the table again leaves it empty for the next run. A failure here is ignored, so
        // results already added are kept.
        try {
            jdbcTemplate.execute(DELETE_TABLE_SQL);
        } catch (DataAccessException e) {
            // cleanup failures are ignored
        }
    }
}
