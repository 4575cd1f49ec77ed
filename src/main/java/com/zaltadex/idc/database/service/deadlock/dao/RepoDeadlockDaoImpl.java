package com.zaltadex.idc.database.service.deadlock.dao;

import com.zaltadex.idc.database.dao.LookupDao;
import com.zaltadex.idc.database.dao.jdbc.AbstractDaoJdbc;
import com.zaltadex.idc.database.domain.Deadlock;
import com.zaltadex.idc.database.domain.DeadlockDatabase;
import com.zaltadex.idc.database.service.deadlock.DeadlockDimensionMapping;
import com.zaltadex.idc.util.sql.VarcharChunkingService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Deadlock repository DAO.
 */
public class RepoDeadlockDaoImpl extends AbstractDaoJdbc implements RepoDeadlockDao {

    private LookupDao lookupDao;

    private VarcharChunkingService varcharChunkingService;

    public void setLookupDao(LookupDao lookupDao) {
        this.lookupDao = lookupDao;
    }

    public void setVarcharChunkingService(VarcharChunkingService varcharChunkingService) {
        this.varcharChunkingService = varcharChunkingService;
    }

    //
    // CON_DEADLOCK_DIM row-oriented column indices
    //

    @VisibleForTesting
    static final int CON_DEADLOCK_DIM__DEADLOCK_ID_IDX = 0;
    /**
     * These indices must match the column order of the CON_DEADLOCK_DIM insert query and the
     * arrays built in insertDeadlockList.
     */
    @VisibleForTesting
    static final int CON_DEADLOCK_DIM__DIM_TYPE_IDX = 1;
    @VisibleForTesting
    static final int CON_DEADLOCK_DIM__DIM_ID_IDX = 2;
    @VisibleForTesting
    static final int CON_DEADLOCK_DIM__VICTIM_SUM_IDX = 3;
    @VisibleForTesting
    static final int CON_DEADLOCK_DIM__VENDOR_ID_IDX = 4;
    /**
     * Distinguishes duplicated rows by primary key
     */
    @VisibleForTesting
    static final Comparator<Object[]> CON_DEADLOCK_DIM__ROW_PK_COMPARATOR = new ConDeadlockDimRowPrimaryKeyComparator();

    /**
     * Gets upper bound of mandatory rows to be inserted into deadlock tables for single deadlock in repository database
     *
     * @param deadlock Deadlock
     * @return Upper bound of the required rows
     */
    @Override
    public int getUpperBoundOfRequiredRepoRows(Deadlock deadlock) {
        // The bound assumes at most two CON_DEADLOCK_DIM rows per unique key plus one CON_DEADLOCK
        // row. For example, 3 detail chunks, 2 databases and 1 user give 3 + 4 + 2 + 1 = 10.
        return varcharChunkingService.getChunkCount(deadlock.getDeadlockDetail())  // CON_DEADLOCK_DETAIL
            + 2 * deadlock.getUniqueDatabases().size()                            // CON_DEADLOCK_DIM
            + 2 * deadlock.getUniquePrograms().size()
            + 2 * deadlock.getUniqueMachines().size()
            + 2 * deadlock.getUniqueUsers().size()
            + 2 * deadlock.getUniqueDeadlockObjects().size()
            + 1;                                                                  // CON_DEADLOCK
    }

    /**
     * The suffix picks the target table set. Nothing is written until all rows are built. The
     * three tables are then filled in separate batches, in this order.
     */
    @Override
    public void insertDeadlockList(List<Deadlock> deadlockList, int suffix) {
        // the data
        List<Object[]> deadlockDataRows = new ArrayList<>();
        List<Object[]> deadlockDimRows = new ArrayList<>();
        List<Object[]> deadlockDetailRows = new ArrayList<>();

        for (Deadlock deadlock : deadlockList) {

            // One generated key is shared by the CON_DEADLOCK row, its dimension rows and its
            // detail rows. This ties the three tables together.
            Long deadlockId = getKeyGeneratorDao().generateKey("CON_DEADLOCK");

            // deadlock dimensions (database, program, machine, username and deadlock object)
            // no dimensions in collection will result in deadlock not having ANY dimension
            for (Map.Entry<DeadlockDatabase, Long> uniqueDatabase : deadlock.getUniqueDatabases().entrySet()) {
                // The database name is resolved with lookupOsUsername, not a database-specific
                // lookup. The dbid goes into VENDOR_ID, which only database rows fill.
                Long dimId = lookupDao.lookupOsUsername(uniqueDatabase.getKey().getDatabaseName());
                long dbid = uniqueDatabase.getKey().getDbid();
                Long victimSum = uniqueDatabase.getValue();
                deadlockDimRows.add(new Object[]{deadlockId, DeadlockDimensionMapping.DATABASE.getCode(), dimId, victimSum, dbid});
            }

            for (Map.Entry<String, Long> uniqueProgram : deadlock.getUniquePrograms().entrySet()) {
                Long dimId = lookupDao.lookupProgramName(uniqueProgram.getKey());
                Long victimSum = uniqueProgram.getValue();
                deadlockDimRows.add(new Object[]{deadlockId, DeadlockDimensionMapping.PROGRAM.getCode(), dimId, victimSum, null});
            }

            for (Map.Entry<String, Long> uniqueMachine : deadlock.getUniqueMachines().entrySet()) {
                Long dimId = lookupDao.lookupMachineName(uniqueMachine.getKey());
                Long victimSum = uniqueMachine.getValue();
                deadlockDimRows.add(new Object[]{deadlockId, DeadlockDimensionMapping.MACHINE.getCode(), dimId, victimSum, null});
            }

            for (Map.Entry<String, Long> uniqueUser : deadlock.getUniqueUsers().entrySet()) {
                Long dimId = lookupDao.lookupDbUsername(uniqueUser.getKey());
                Long victimSum = uniqueUser.getValue();
                deadlockDimRows.add(new Object[]{deadlockId, DeadlockDimensionMapping.USER.getCode(), dimId, victimSum, null});
            }

            for (Map.Entry<String, Long> uniqueDeadlockObject : deadlock.getUniqueDeadlockObjects().entrySet()) {
                String object = uniqueDeadlockObject.getKey();
                Long dimId = lookupDao.lookupDeadlockObject(object);
                Long victimSum = uniqueDeadlockObject.getValue();
                deadlockDimRows.add(new Object[]{deadlockId, DeadlockDimensionMapping.DEADLOCK_OBJECT.getCode(), dimId, victimSum, null});
            }

            // deadlock details (x1)
            int piece = 0;
            // PIECE numbers start at 0 for each deadlock and follow chunk order, so the detail
            // text can be put back together by ordering on PIECE.
            for (String deadlockDetailPiece : varcharChunkingService.getChunks(deadlock.getDeadlockDetail())) {
                deadlockDetailRows.add(new Object[]{deadlockId, piece++, deadlockDetailPiece});
            }

            // deadlock data (x1)
            deadlockDataRows.add(new Object[]{
                    deadlockId,
                    new Timestamp(deadlock.getDate()),
                    deadlock.getDate(),                             // date epoch in ms
                    deadlock.getSessionCount(),                     // session count
                    deadlock.getServerUtcOffsetMins(),              // server's utc offset
                    deadlock.getTotalVictimImpact()                 // aggregated victims' deadlock impact, in ms
            });
        }

        // dedupe dimension rows with colliding primary keys and sum victim session's deadlock durations
        List<Object[]> uniqueDeadlockDimUpdateRows = mergeDeadlockDimRowsWithCollidingPrimaryKeys(deadlockDimRows);

        // perform the inserts in batch
        getJdbcTemplate().batchUpdate(getConDeadlockInsertQuery(suffix), deadlockDataRows);
        // Dimension rows are inserted only after merging, so the suffixed table never receives two
        // rows with the same DEADLOCK_ID, DIM_TYPE and DIM_ID.
        getJdbcTemplate().batchUpdate(getConDeadlockDimInsertQuery(suffix), uniqueDeadlockDimUpdateRows);
        getJdbcTemplate().batchUpdate(getConDeadlockDetailInsertQuery(suffix), deadlockDetailRows);
    }

    /**
     * In case dimension lookups return the same dimension ID for multiple rows of one deadlock and dimension type,
     * all those values would be inserted into CON_DEADLOCK_DIM as a data-colliding collection of rows. To rectify
     * this primary key collision, we keep the first-compared row while the victim session duration of all of those
     * rows are summed.
     * This may result in the row's VENDOR_ID being different from the actual one, but it's still better to maintain
     * the CON_DEADLOCK_DIM contents under the normal primary key constraint.
     *
     * @param deadlockDimRows CON_DEADLOCK_DIM rows, sorted in place by primary key
     * @return rows with unique primary keys
     */
    @VisibleForTesting
    List<Object[]> mergeDeadlockDimRowsWithCollidingPrimaryKeys(List<Object[]> deadlockDimRows) {
        // The input list is sorted in place, so callers see their list reordered. The rows kept in
        // the result are copies, so summing victims never changes the caller's arrays.
        List<Object[]> result = new ArrayList<>(deadlockDimRows.size());
        // sort such colliding PK lines would end up adjacent
        deadlockDimRows.sort(CON_DEADLOCK_DIM__ROW_PK_COMPARATOR);

        Object[] prevRow = null;
        for (Object[] currentRow : deadlockDimRows) {
            // This relies on the sort above. Rows with an equal primary key are adjacent, so
            // comparing only with the last kept row finds every collision.
            if (prevRow != null && CON_DEADLOCK_DIM__ROW_PK_COMPARATOR.compare(prevRow, currentRow) == 0) {
                // accumulation among colliding sessions
                if (currentRow[CON_DEADLOCK_DIM__VICTIM_SUM_IDX] != null) {
                    // A null victim sum is treated as absent rather than zero. For example, null
                    // merged with 5 gives 5, while 5 merged with 7 gives 12.
                    if (prevRow[CON_DEADLOCK_DIM__VICTIM_SUM_IDX] != null) {
                        prevRow[CON_DEADLOCK_DIM__VICTIM_SUM_IDX] = (Long)prevRow[CON_DEADLOCK_DIM__VICTIM_SUM_IDX] + (Long)currentRow[CON_DEADLOCK_DIM__VICTIM_SUM_IDX];
                    } else {
                        prevRow[CON_DEADLOCK_DIM__VICTIM_SUM_IDX] =  currentRow[CON_DEADLOCK_DIM__VICTIM_SUM_IDX];
                    }
                }
                // log if there is a difference in colliding rows
                if (currentRow[CON_DEADLOCK_DIM__VENDOR_ID_IDX] != prevRow[CON_DEADLOCK_DIM__VENDOR_ID_IDX]) {
                    String loggingMessage = String.format("Merging CON_DEADLOCK_DIM rows for deadlock with ID %d in '%s' dimension. Victim sum %d of VENDOR_ID %d will be actually accounted to VENDOR_ID %d.",
                            currentRow[CON_DEADLOCK_DIM__DEADLOCK_ID_IDX], currentRow[CON_DEADLOCK_DIM__DIM_TYPE_IDX], currentRow[CON_DEADLOCK_DIM__VICTIM_SUM_IDX] ,currentRow[CON_DEADLOCK_DIM__VENDOR_ID_IDX], prevRow[CON_DEADLOCK_DIM__VENDOR_ID_IDX]);
                    logger.warn(loggingMessage);
                }

            } else {
                // Only the first row of each key group is kept. Its DIM_TYPE, DIM_ID and VENDOR_ID
                // stand for the whole group.
                prevRow = Arrays.copyOf(currentRow, currentRow.length);
                result.add(prevRow);
            }
        }

        return result;
    }

    private String getConDeadlockInsertQuery(int suffix) {
        StringBuilder buffer = new StringBuilder();
        // The suffix is joined straight into the table name, so each suffix targets its own set of
        // tables.
        buffer.append("INSERT INTO CON_DEADLOCK_").append(suffix)
                .append(" (ID, D, EVENT_DATE_UTC, SESSION_COUNT, SERVER_UTC_OFFSET, VICTIM_SUM_MS) VALUES (?,?,?,?,?,?)");
        return buffer.toString();
    }

    private String getConDeadlockDetailInsertQuery(int suffix) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("INSERT INTO CON_DEADLOCK_DETAIL_").append(suffix)
                .append(" (DEADLOCK_ID, PIECE, DETAIL) VALUES (?,?,?)");
        return buffer.toString();
    }

    private String getConDeadlockDimInsertQuery(int suffix) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("INSERT INTO CON_DEADLOCK_DIM_").append(suffix)
                .append(" (DEADLOCK_ID, DIM_TYPE, DIM_ID, VICTIM_SUM_MS, VENDOR_ID) VALUES (?,?,?,?,?)");
        return buffer.toString();
    }

    /**
     * This orders rows by DEADLOCK_ID, then DIM_TYPE as a String, then DIM_ID. A null in any of
     * these fields throws NullPointerException, and a non-String dimension code throws
     * ClassCastException.
     */
    private static class ConDeadlockDimRowPrimaryKeyComparator implements Comparator<Object[]> {

        @Override
        public int compare(Object[] o1, Object[] o2) {
            int result = ((Long) o1[CON_DEADLOCK_DIM__DEADLOCK_ID_IDX]).compareTo((Long) o2[CON_DEADLOCK_DIM__DEADLOCK_ID_IDX]);
            if (result != 0) {
                return result;
            }
            result = ((String) o1[CON_DEADLOCK_DIM__DIM_TYPE_IDX]).compareTo((String) o2[CON_DEADLOCK_DIM__DIM_TYPE_IDX]);
            if (result != 0) {
                return result;
            }
            return ((Long) o1[CON_DEADLOCK_DIM__DIM_ID_IDX]).compareTo((Long) o2[CON_DEADLOCK_DIM__DIM_ID_IDX]);
        }

    }

}
