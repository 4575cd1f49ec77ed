/*
 * Checks each SQL Server database taking part in mirroring as principal or mirror and records one
 * Boolean result per database, keyed by its name. runAlert runs a single query through the alert
 * DAO's JdbcTemplate. The row callback decides per row whether the mirroring state or the witness
 * state is abnormal and builds the detail text. Every row yields a result, including healthy ones,
 * which get false and empty details.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowCallbackHandler;

public class SqlServerAbnormalMirroringStatusAlert extends AbstractAlertTask {
    /**
     * The query skips rows whose mirroring state is null, empty or UNKNOWN. It rewrites a null or
     * empty witness state to 'UNKNOWN', so columns 4 and 5 are never null when processRow calls
     * equalsIgnoreCase on them.
     */
    private static final String SQL = "SELECT "
            + "d.name, "
            + "m.mirroring_role_desc, "
            + "m.mirroring_witness_name, "
            + "m.mirroring_state_desc, "
            + "'mirroring_witness_state_desc' = CASE WHEN m.mirroring_witness_state_desc IS NULL THEN 'UNKNOWN' WHEN m.mirroring_witness_state_desc = '' THEN 'UNKNOWN' ELSE m.mirroring_witness_state_desc END "
            + "FROM msdb.sys.database_mirroring m "
            + "JOIN sys.databases d WITH (NOLOCK) ON m.database_id = d.database_id "
            + "WHERE m.mirroring_role_desc IN ('PRINCIPAL','MIRROR') AND (m.mirroring_state_desc IS NOT NULL AND m.mirroring_state_desc NOT IN ('','UNKNOWN')) ";
    private static final String UNKNOWN_STR = "UNKNOWN";
    private static final String MIRRORING_ROLE_DESC_STR = "Mirroring Role: ";
    private static final String MIRRORING_STATE_STR = "Mirroring State: ";
    private static final String MIRRORING_WITNESS_STATE_STR = "Mirroring Witness State: ";
    private static final String MIRRORING_WITNESS_NAME_STR = "Mirroring Witness Name: ";
    /**
     * These constants are lower case but are only compared through equalsIgnoreCase, so upper-case
     * view values such as SYNCHRONIZED still match.
     */
    private static final String SYNCHRONIZED_STR = "synchronized";
    private static final String SYNCHRONIZING_STR = "synchronizing";
    private static final String CONNECTED_STR = "connected";

    @Override
    public AlertResultType getResultType()
    {
        return AlertResultType.BOOLEAN;
    }

    @Override
    public boolean containsMultipleResults()
    {
        return true;
    }

    @Override
    protected boolean supportsFiltering()
    {
        return true;
    }

    @Override
    public String getNoResultsReturnedMessage()
    {
        return "No databases found with an abnormal mirroring status.";
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType)
    {
        return databaseType == DatabaseType.SQLSERVER;
    }

    @Override
    protected void runAlert() throws Exception
    {
        getAlertDao(getDatabaseDataSource()).getJdbcTemplate().query(SQL, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException
            {
                boolean alertNeeded = false;
                StringBuffer details = new StringBuffer();

                String dbName = rs.getString(1);
                String mirroringRoleDesc = rs.getString(2);
                String witnessName = rs.getString(3);
                String mirroringStateDesc = rs.getString(4);
                String mirroringWitnessStateDesc = rs.getString(5);

                boolean witnessExists = false;

                // The witness state counts only when a witness name has text. A named witness
                // whose state is UNKNOWN or CONNECTED raises nothing, while one reporting
                // DISCONNECTED sets alertNeeded.
                if (StringUtils.hasText(witnessName))
                {
                    witnessExists = true;

                    if (!mirroringWitnessStateDesc.equalsIgnoreCase(UNKNOWN_STR) && !mirroringWitnessStateDesc.equalsIgnoreCase(CONNECTED_STR))
                    {
                        alertNeeded = true;
                    }
                }

                // This check runs whatever the witness outcome was. For example, a state of
                // SUSPENDED alerts even when the witness is CONNECTED.
                if (!mirroringStateDesc.equalsIgnoreCase(UNKNOWN_STR) && !mirroringStateDesc.equalsIgnoreCase(SYNCHRONIZED_STR) && !mirroringStateDesc.equalsIgnoreCase(SYNCHRONIZING_STR))
                {
                    alertNeeded = true;
                }

                // Details are filled only for alerting rows, for example "Mirroring Role:
                // PRINCIPAL, Mirroring State: SUSPENDED", followed by the witness name and state
                // when a witness exists.
                if (alertNeeded)
                {
                    details.append(MIRRORING_ROLE_DESC_STR + mirroringRoleDesc);
                    details.append(", ");
                    details.append(MIRRORING_STATE_STR + mirroringStateDesc);

                    if (witnessExists)
                    {
                        details.append(", ");
                        details.append(MIRRORING_WITNESS_NAME_STR + witnessName);
                        details.append(", ");
                        details.append(MIRRORING_WITNESS_STATE_STR + mirroringWitnessStateDesc);
                    }
                }

                // A result is added for every returned row; healthy databases are reported with
                // false and an empty detail string.
                BooleanAlertResultValue result = new BooleanAlertResultValue(alertNeeded, details.toString());

                addResultValue(dbName, result);
            }
        });
    }
}
