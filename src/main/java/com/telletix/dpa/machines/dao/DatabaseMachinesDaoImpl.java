package com.telletix.dpa.machines.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.ResultSetExtractor;

public class DatabaseMachinesDaoImpl extends AbstractRepositoryDao implements DatabaseMachinesDao {

    /**
     * Both %s take the database id, so the table names are per database, e.g. id 7 gives
     * CON_MACHINE_SUM_7 and CONM_7.
     */
    @Language("SQL")
    private static final String SELECT_STATEMENT_FROM_SUM_DATA =
            "SELECT MACHINE.ID, MACHINE.NAME, MAX(MACHINESUM.DATEHOUR) "
                    + "FROM CON_MACHINE_SUM_%s MACHINESUM, CONM_%s MACHINE "
                    + "WHERE MACHINESUM.MACHINEID = MACHINE.ID "
                    + "AND MACHINESUM.DATEHOUR >= ? AND MACHINESUM.DATEHOUR <= ? "
                    + "GROUP BY MACHINE.ID, MACHINE.NAME";

    @Language("SQL")
    private static final String SELECT_STATEMENT_FROM_DETAILED_DATA =
            "SELECT CONM.ID, CONM.NAME, MAX(CONSW.D) "
                    + "FROM CONSW_%s CONSW, CONM_%s CONM "
                    + "WHERE CONSW.PWMY = CONM.ID AND CONSW.D >= ? AND CONSW.D <= ? "
                    + "GROUP BY CONM.ID, CONM.NAME";

    /**
     * The second %s receives the generated placeholder list; names are compared lowercase on the
     * table side only.
     */
    @Language("SQL")
    private static final String SELECT_STATEMENT = "SELECT CONM.ID, CONM.NAME FROM CONM_%s CONM WHERE LOWER(CONM.NAME) IN (%s)";

    /**
     * Returns a list of known for server monitoring machines for the specified period from SUM data sources
     * only. This operation is less accurate than the one searching in detailed tables only.
     *
     * @param databaseId Integer - Internal Database identifier
     * @param start      Start of fetching datetime interval in GMT TZ based on actual Database present time
     * @param end        End of fetching datetime interval in GMT TZ based on actual Database present time
     * @return A collection of Machines available for selected DB; Can be empty if there is no data for DB
     *         in the defined time window
     * @throws IllegalArgumentException if databaseId is less then 0
     */
    @Override
    public Set<Machine> getMachinesFromSumData(Integer databaseId, Instant start, Instant end) throws IllegalArgumentException {
        return getMachinesImpl(databaseId, start, end, SELECT_STATEMENT_FROM_SUM_DATA);
    }

    /**
     * Returns a list of known for server monitoring machines for the specified period from DETAILED data sources
     * only. This operation is more accurate than the one searching in sum tables only.
     *
     * @param databaseId Integer - Internal Database identifier
     * @param start      Start of fetching datetime interval in GMT TZ based on actual Database present time
     * @param end        End of fetching datetime interval in GMT TZ based on actual Database present time
     * @return A collection of Machines available for selected DB; Can be empty if there is no data for DB
     *         in the defined time window
     * @throws IllegalArgumentException if databaseId is less then 0
     */
    @Override
    public Set<Machine> getMachinesFromDetailedData(Integer databaseId, Instant start, Instant end) throws IllegalArgumentException {
        return getMachinesImpl(databaseId, start, end, SELECT_STATEMENT_FROM_DETAILED_DATA);
    }

    private Set<Machine> getMachinesImpl(Integer databaseId, Instant start, Instant end, String sql) {
        // A null databaseId fails with NullPointerException on unboxing, not
        // IllegalArgumentException.
        if (databaseId < 0) {
            throw new IllegalArgumentException("databaseId: " + databaseId);
        }
        String formattedSql = String.format(sql, databaseId, databaseId);

        // Both bounds are inclusive; a null start or end throws NullPointerException.
        Object[] params = new Object[] {new Timestamp(start.toEpochMilli()), new Timestamp(end.toEpochMilli())};
        int[] types = new int[] {Types.TIMESTAMP, Types.TIMESTAMP};

        return getJdbcTemplate().query(formattedSql, params, types, new ResultSetExtractor<Set<Machine>>() {
            @Override
            public Set<Machine> extractData(ResultSet resultSet) throws SQLException {
                Set<Machine> machines = new HashSet<Machine>();
                while (resultSet.next()) {
                    int machineId = resultSet.getInt(1);
                    String machineName = resultSet.getString(2);
                    // getDate drops the time of day, so the last-seen value carries only the date.
                    Date lastSeenDate = resultSet.getDate(3);
                    // Rows without a name or last-seen date are skipped; names are lowercased
                    // before storing.
                    if (machineName != null && lastSeenDate != null) {
                        machines.add(new MachineImpl(machineId, machineName.toLowerCase(), lastSeenDate));
                    }
                }
                return machines;
            }
        });
    }

    /**
     * Get a set of corresponding Machines objects by their monitoring machine names
     *
     * @param databaseId         Integer - Internal Database identifier
     * @param machineIdentifiers An actual list of monitoring machine names; never <b>null</b>
     * @return a set with Machine objects;
     * @throws IllegalArgumentException if databaseId is less then 0 or machineIdentifiers is null
     */
    @Override
    public Set<Machine> getMachines(Integer databaseId, Set<String> machineIdentifiers) {
        if (databaseId < 0) {
            throw new IllegalArgumentException("databaseId: " + databaseId);
        }
        if (machineIdentifiers == null) {
            throw new IllegalArgumentException("machineIdentifiers is null");
        }
        // one bound parameter per name; an empty set still yields a valid IN list
        String questions = machineIdentifiers.isEmpty()
                ? "LOWER('')"
                : StringUtils.repeat("LOWER(?)", ", ", machineIdentifiers.size());
        // Names are bound as parameters, never formatted into the SQL; "LOWER('')" keeps an empty
        // IN list valid while matching no real names.
        String formattedSql = String.format(SELECT_STATEMENT, databaseId, questions);

        // Set iteration order matches both the placeholder count and toArray, so each name binds
        // once; input names are not lowercased here, so mixed case input may not match.
        return getJdbcTemplate().query(formattedSql, machineIdentifiers.toArray(), new ResultSetExtractor<Set<Machine>>() {
            @Override
            public Set<Machine> extractData(ResultSet resultSet) throws SQLException {
                Set<Machine> machines = new HashSet<Machine>();
                while (resultSet.next()) {
                    int machineId = resultSet.getInt(1);
                    String machineName = resultSet.getString(2);
                    if (machineName != null) {
                        machines.add(new MachineImpl(machineId, machineName.toLowerCase(), null));
                    }
                }
                return machines;
            }
        });
    }


    /**
     * Constructor is private; instances only come from this DAO's result set mapping.
     */
    public static class MachineImpl implements Machine {
        final int machineId;
        final String machineName;
        final java.util.Date lastSeenDate;

        private MachineImpl(int machineId, String machineName, java.util.Date lastSeenDate) {
            this.machineId = machineId;
            this.machineName = machineName;
            this.lastSeenDate = lastSeenDate;
        }

        @Override
        public int getMachineId() {
            return machineId;
        }

        @Override
        public String getMachineName() {
            return machineName;
        }

        @Override
        public java.util.Date getLastSeenDate() {
            return lastSeenDate;
        }

        @Override
        public String toString() {
            return "MachineImpl [machineId=" + machineId + ", machineName=" + machineName
                    + ", lastSeenDate=" + lastSeenDate + "]";
        }
    }
}
