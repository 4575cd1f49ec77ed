/*
 * Turns each JDBC result row into a BlockingRow carrying blocker and blockee ids, the wait time in
 * seconds and numeric values for a chosen set of dimension types. The constructor used decides
 * which dimension columns are read: every enum value, a single type, or a caller-supplied list.
 * The rows come back as an unmodifiable list.
 */
package com.zaltadex.idc.database.blocking;

import com.zaltadex.idc.database.blocking.domain.BlockingRow;
import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class BlockerRowResultSetExtractor implements ResultSetExtractor<List<BlockingRow>> {

    public static final String WAIT_TIME_SECS_COL = "WAITTIMESECS";

    public static final String BLOCKEE_COL = "BLEE";

    public static final String BLOCKER_COL = "BLER";

    /**
     * The list-taking constructor stores the caller's list without copying, so later changes to
     * that list change what is read.
     */
    private List<BlockingDimensionType> blockingDimensionTypeList;

    public BlockerRowResultSetExtractor() {
        this.blockingDimensionTypeList = Arrays.asList(BlockingDimensionType.values());
    }

    public BlockerRowResultSetExtractor(BlockingDimensionType blockingDimensionType) {
        this.blockingDimensionTypeList = new ArrayList<>();
        this.blockingDimensionTypeList.add(blockingDimensionType);
    }

    public BlockerRowResultSetExtractor(List<BlockingDimensionType> blockingDimensionTypeList) {
        this.blockingDimensionTypeList = blockingDimensionTypeList;
    }

    @Override
    public List<BlockingRow> extractData(ResultSet rs) throws SQLException, DataAccessException {
        List<BlockingRow> rows = new ArrayList<>();

        while (rs.next()) {
            Map<BlockingDimensionType, Long> blockingDimensionValues = new HashMap<>();

            for (BlockingDimensionType blockingDimensionType : blockingDimensionTypeList) {
                // IDLE_BLOCKER is never read from a column even when listed, so it never appears
                // in the value map.
                if (BlockingDimensionType.IDLE_BLOCKER != blockingDimensionType) {
                    String rawValue = rs.getString(blockingDimensionType.getDataColumn());
                    // A NULL column leaves the type out of the map; a non-numeric string makes
                    // Long.valueOf throw NumberFormatException.
                    if (rawValue != null) {
                        blockingDimensionValues.put(blockingDimensionType, Long.valueOf(rawValue));
                    }
                }
            }

            // getDouble returns 0.0 for SQL NULL, so a missing wait time looks the same as zero.
            final double lockWaitTime = rs.getDouble(WAIT_TIME_SECS_COL);
            String strBlockeeId = rs.getString(BLOCKEE_COL);
            String strBlockerId = rs.getString(BLOCKER_COL);
            // Ids are read as strings so that SQL NULL becomes a null Long rather than 0; for
            // example, a NULL BLER column gives a null blockerId.
            Long blockerId = strBlockerId == null ? null : Long.valueOf(strBlockerId);
            Long blockeeId = strBlockeeId == null ? null : Long.valueOf(strBlockeeId);
            rows.add(new BlockingRow(blockerId, blockeeId, blockingDimensionValues, lockWaitTime));
        }
        // Callers get a read-only view, and adding to it throws UnsupportedOperationException.
        return Collections.unmodifiableList(rows);
    }
}
