/*
 * Builds, in one pass over a blocking query's result, a map from time slice to the blocking rows
 * of that slice. For each row it collects the id of every listed blocking dimension whose column
 * is non-null, reads wait seconds, blocker and blockee ids and, when present, a session name, and
 * wraps them in a BlockingRow. The session column name depends on the database type and is checked
 * against the metadata once, before the loop. Slices keep their first-seen order, and the map is
 * returned unmodifiable while its lists are not wrapped.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.idc.database.blocking.domain.BlockingRow;
import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Used to extract blocking row data from the database into BlockingRow domain object and returning an unmodifiable
 * Map of List type, in result set order, with the Map's key being the SLICE value.
 */
public class RootBlockerRowResultSetExtractor implements ResultSetExtractor<Map<Long, List<BlockingRow>>> {
    /**
     * Column labels read by name on each row.
     */
    public static final String TIME_SLICE = "SLICE";
    public static final String WAIT_TIME_SECS_COL = "WAITTIMESECS";
    public static final String BLOCKEE_COL = "BLEE";
    public static final String BLOCKER_COL = "BLER";
    public static final String SESSION = "SESSION";

    /**
     * Decides which dimension columns are read per row; IDLE_BLOCKER entries are skipped.
     */
    private List<BlockingDimensionType> blockingDimensionTypeList;
    private DatabaseType databaseType;

    public RootBlockerRowResultSetExtractor(List<BlockingDimensionType> blockingDimensionTypeList, DatabaseType databaseType) {
        this.blockingDimensionTypeList = blockingDimensionTypeList;
        this.databaseType = databaseType;
    }

    @Override
    public Map<Long, List<BlockingRow>> extractData(ResultSet rs) throws SQLException, DataAccessException {
        Map<Long, List<BlockingRow>> timeSliceToBlockingRowListMap = new LinkedHashMap<Long, List<BlockingRow>>();

        String sessionColumn = DataDimension.SESSION.getDataColumn(databaseType);
        // Checked once because the metadata is the same for every row; reading an absent column by
        // name would throw SQLException.
        boolean containsSessionColumn = hasColumn(rs, sessionColumn);

        while (rs.next()) {

            // A fresh map per row, holding only the dimensions whose column was non-null.
            Map<BlockingDimensionType, Long> availableBlockingDimTypeAndIds = new HashMap<BlockingDimensionType, Long>();
            for (BlockingDimensionType b : blockingDimensionTypeList) {
                // IDLE_BLOCKER has no id column read here.
                if (BlockingDimensionType.IDLE_BLOCKER == b) {
                    continue;
                }
                String fieldId = rs.getString(b.getDataColumn());
                if (fieldId != null) {
                    // The id arrives as text and is parsed, so "42" becomes 42L; non-numeric text
                    // throws NumberFormatException.
                    availableBlockingDimTypeAndIds.put(b, Long.valueOf(fieldId));
                }
            }

            // getDouble and getLong return 0 for SQL NULL, so a missing wait time reads as 0.0 and
            // a missing slice groups under slice 0.
            double blockTosecs = rs.getDouble(WAIT_TIME_SECS_COL);
            String blockeeString = rs.getString(BLOCKEE_COL);
            String blockerString = rs.getString(BLOCKER_COL);
            long timeSlice = rs.getLong(TIME_SLICE);

            String sessionName = null;
            if (containsSessionColumn) {
                sessionName = rs.getString(sessionColumn);
            }

            // Read as strings so a NULL stays null instead of becoming the 0 that getLong would
            // give.
            Long blocker = (blockerString == null) ? null : Long.valueOf(blockerString);
            Long blockee = (blockeeString == null) ? null : Long.valueOf(blockeeString);

            Long sliceKey = Long.valueOf(timeSlice);
            // Rows of one slice need not be adjacent; each is appended to that slice's list in
            // result order.
            List<BlockingRow> blockingRowList = timeSliceToBlockingRowListMap.get(sliceKey);
            if (blockingRowList == null) {
                blockingRowList = new ArrayList<BlockingRow>();
                timeSliceToBlockingRowListMap.put(sliceKey, blockingRowList);
            }
            blockingRowList.add(new BlockingRow(blocker, blockee, availableBlockingDimTypeAndIds, blockTosecs, sessionName));
        }

        // Only the map is wrapped; the lists inside can still be changed by whoever holds them.
        return Collections.unmodifiableMap(timeSliceToBlockingRowListMap);
    }

    /**
     * Compares labels, so an AS alias counts, and the match is case-sensitive.
     */
    private boolean hasColumn(ResultSet rs, String reqdColName) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int cc = rsmd.getColumnCount();
        for (int i = 1; i <= cc; i++) {
            if (reqdColName.equals(rsmd.getColumnLabel(i))) {
                return true;
            }
        }
        return false;
    }
}
