/*
 * Maintains a per-database table of base time slices, CONTT_ plus the database id, keyed by the
 * IEDX timestamp. Each row holds a running count, a published flag and the QP and SP values copied
 * from COND. initDao must run first, because it builds every SQL string with the database id. The
 * Date/Integer update adds to a slice's count and inserts the row when the slice is new. The other
 * methods read the latest other slice, set the published flag, or read the slice's quick-poll
 * interval with a fallback to COND.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.BaseTimeSliceDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

public class BaseTimeSliceDaoJdbc extends AbstractDaoJdbc implements BaseTimeSliceDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseTimeSliceDaoJdbc.class);
    /*
     * Values of the published flag in the CONTT_ table.
     */
    private static final Character CHAR_Y = Character.valueOf('Y');
    private static final Character CHAR_N = Character.valueOf('N');

    /**
     * Each type array lines up with the placeholders of its SQL. Here the flag is bound as
     * VARCHAR, then IEDX as TIMESTAMP.
     */
    private static final int[] updateBaseTimeSlicePubSQLTypes = new int[] {Types.VARCHAR, Types.TIMESTAMP};
    private static final int[] selectPreviousBaseTimeSliceSQLTypes = new int[] {Types.TIMESTAMP};
    private static final int[] selectCurrentIntervalSQLTypes = new int[] {Types.TIMESTAMP};
    /**
     * The fallback interval query binds the database id as NUMERIC.
     */
    private static final int[] selectDefaultIntervalSQLTypes = new int[] {Types.NUMERIC};

    private String updateBaseTimeSliceCntSQL;
    private String updateBaseTimeSlicePubSQL;
    private String insertBaseTimeSliceSQL;
    private String selectPreviousBaseTimeSliceSQL;
    private String selectCurrentIntervalSQL;
    private String selectDefaultIntervalSQL;

    public BaseTimeSliceDaoJdbc() {
    }

    /**
     * All statement fields stay null until this runs, so any query method called earlier has no
     * SQL.
     */
    protected void initDao() throws Exception {
        StringBuffer buf = new StringBuffer();
        // A new slice takes its QP and SP from the COND row whose ID is this database id.
        buf.append("INSERT INTO CONTT_").append(getDatabaseId()).append(" (CNT, IEDX, QP, SP) ").append("SELECT ?, ?, QP, SP FROM COND WHERE ID = ?");
        insertBaseTimeSliceSQL = buf.toString();
        buf = new StringBuffer();
        buf.append("UPDATE CONTT_").append(getDatabaseId()).append(" SET CNT = CNT + ? WHERE IEDX = ?");
        updateBaseTimeSliceCntSQL = buf.toString();
        buf = new StringBuffer();
        buf.append("UPDATE CONTT_").append(getDatabaseId()).append(" SET PUB = ? WHERE IEDX = ?");
        updateBaseTimeSlicePubSQL = buf.toString();
        buf = new StringBuffer();
        buf.append("SELECT MAX(IEDX) FROM CONTT_").append(getDatabaseId()).append(" WHERE IEDX <> ?");
        selectPreviousBaseTimeSliceSQL = buf.toString();
        buf = new StringBuffer();
        buf.append("SELECT QP FROM CONTT_").append(getDatabaseId()).append(" WHERE IEDX = ?");
        selectCurrentIntervalSQL = buf.toString();
        buf = new StringBuffer();
        buf.append("SELECT QP FROM COND WHERE ID = ?");
        selectDefaultIntervalSQL = buf.toString();
    }

    /**
     * Update-then-insert: the method first adds count to an existing slice and inserts only if no
     * row matched. It is synchronized so two callers on this instance cannot both see zero rows
     * and both insert the same IEDX. For example, count 3 on a new slice inserts CNT 3, and a
     * later count of 2 raises it to 5.
     */
    public synchronized void updateBaseTimeSlice(final Date baseTimeSlice, final Integer count) {
        int updateCount =
            getJdbcTemplate().update(updateBaseTimeSliceCntSQL, new PreparedStatementSetter() {
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setInt(1, count.intValue());
                    ps.setTimestamp(2, new Timestamp(baseTimeSlice.getTime()));
                }
            });

        if (updateCount == 0) {
            getJdbcTemplate().update(insertBaseTimeSliceSQL, new PreparedStatementSetter() {
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setInt(1, count.intValue());
                    ps.setTimestamp(2, new Timestamp(baseTimeSlice.getTime()));
                    ps.setInt(3, getDatabaseId());
                }
            });
        }
    }

    /**
     * The method takes MAX over every IEDX except the given one, so the result can be later than
     * date if later slices exist. An aggregate yields one row even on an empty table, so that case
     * returns null.
     */
    public Date getPreviousBaseTimeSlice(Date date) {
        return getJdbcTemplate().queryForObject(selectPreviousBaseTimeSliceSQL,
                new Object[] {date}, selectPreviousBaseTimeSliceSQLTypes,
                new RowMapper<Timestamp>() {
            public Timestamp mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getTimestamp(1);
            }
        });
    }


    /**
     * A null slice skips the update and returns false. Otherwise 'Y' or 'N' is written, and false
     * plus a warning results when no row has that IEDX.
     */
    public boolean updateBaseTimeSlice(Date baseTimeSlice, boolean publish) {
        int updatedRows = 0;
        if (baseTimeSlice != null) {
            updatedRows = getJdbcTemplate().update(updateBaseTimeSlicePubSQL, new Object[] {publish ? CHAR_Y : CHAR_N, baseTimeSlice}, updateBaseTimeSlicePubSQLTypes);
            if (updatedRows == 0) {
                LOGGER.warn("Failed to update base time slice [{}] published flag to [{}].", baseTimeSlice, publish);
            }
        }
        return updatedRows != 0;
    }

    /**
     * The method reads QP in seconds for the given slice.
     */
    public int getQuickPollIntervalMillis(Date baseTimeSlice) {
        int quickPollIntervalInSeconds;

        try {
            quickPollIntervalInSeconds =
                SpringJdbcUtils.queryForInt(getJdbcTemplate(),
                    selectCurrentIntervalSQL, new Object[] {baseTimeSlice},
                    selectCurrentIntervalSQLTypes);
        } catch (IncorrectResultSizeDataAccessException e) {
            LOGGER.warn("current base time slice record: {}", e.getMessage(), e);

            // On an IncorrectResultSizeDataAccessException from the slice lookup, the interval
            // falls back to the default QP in COND for this database.
            quickPollIntervalInSeconds =
                SpringJdbcUtils.queryForInt(getJdbcTemplate(), selectDefaultIntervalSQL,
                    new Object[] {Integer.valueOf(getDatabaseId())}, selectDefaultIntervalSQLTypes);
        }

        // The stored QP value is in seconds, so a QP of 6 yields 6000 ms.
        return quickPollIntervalInSeconds * 1000;
    }
}
