/*
 * Reads the newest I/O snapshot of every data file, and one file's detail with a short latency
 * history, from per-database tables whose names carry the database ID. Both public methods fill
 * the ${dbId} tokens with StrSubstitutor, run the SQL through the inherited JdbcTemplate and map
 * rows into domain objects. For each mapped row they ask the injected thresholds service for a
 * threshold. The snapshot query picks its SQL text and argument list by repository database type,
 * because the MySQL text emulates window functions and full outer joins. Window length and sample
 * count come from JVM system properties read once when the class loads.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.data.dao.AbstractDataDao;
import com.zaltadex.iwc.iostats.domain.IOCurrentData;
import com.zaltadex.iwc.iostats.domain.IOCurrentDetail;
import com.zaltadex.iwc.iostats.domain.IOCurrentFile;
import com.zaltadex.iwc.iostats.service.IOThresholdsService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * DAO implementation to query current data tables
 */
public class IOCurrentDataDaoImpl extends AbstractDataDao implements IOCurrentDataDao {

    /** time span of history used for the top throughput averages, in milliseconds */
    private static final long includeHours;
    /** number of top throughput samples per file to average */
    private static final Integer rankNumber;

    static {
        // Defaults used when a property is absent or unparsable; rank is a percentage, so 10 means
        // ten percent.
        long hours = 12;
        float rank = 10;
        // An absent property makes the parse receive null and throw NumberFormatException; the
        // empty catch keeps the default, and the rank parse below behaves the same way.
        try {
            hours = Long.parseLong(System
                    .getProperty("com.zaltadex.iwc.io.current.include.hours"));
        }
        catch (Exception e) {

        }
        try {
            rank = Float.parseFloat(System
                    .getProperty("com.zaltadex.iwc.io.current.include.rank"));
        }
        catch (Exception e) {

        }
        // Converts hours to milliseconds in long arithmetic, since hours is long; the default 12
        // hours gives 43,200,000.
        includeHours = hours * 60 * 60 * 1000;
        // The sample count is rank percent of hours * 60, rounded; with defaults, 12 * 60 * 0.10 =
        // 72, so up to 72 samples per file are averaged.
        rankNumber = Math.round(hours * 60 * (rank / 100));

    }

    /**
     * Takes every row at the newest collection time D and adds file, drive and optional database
     * names. It then left-joins each file's averages of its ranked read and write throughput
     * within the window. The two averages are full-outer-joined and COALESCE keeps whichever file
     * ID exists, so a file with only reads or only writes still gets a row. Placeholders are
     * window start and rank count for reads, then the same pair for writes. A file mapped to
     * several drives yields one row per drive.
     */
    private static final String CURRENT_QUERY = "SELECT DTL.*, F.NAME FILENAME, D.ID DRIVEID, D.NAME DRIVENAME, DBS.NAME DBNAME, "
            + "TOPN.AVG_READ_THROUGHPUT AS TOP_AVG_RT, TOPN.AVG_WRITE_THROUGHPUT AS TOP_AVG_WT "
            + "FROM ( SELECT * FROM CON_IO_DETAIL_${dbId} WHERE D = (SELECT MAX(D) from CON_IO_DETAIL_${dbId}) ) DTL "
            + "INNER JOIN CONF_${dbId} F ON DTL.FILEID = F.ID "
            + "INNER JOIN CONF_DRIVE_MAP_${dbId} DM ON F.ID = DM.FILEID "
            + "INNER JOIN CONF_DRIVE_${dbId} D ON DM.DRIVEID = D.ID "
            + "LEFT OUTER JOIN CONO_${dbId} DBS ON DBS.ID = F.CONO_ID_DBID "
            /* get top N files based on read and write throughput */
            + "LEFT OUTER JOIN ( "
            + "SELECT AVG_READ_THROUGHPUT, AVG_WRITE_THROUGHPUT, COALESCE(RTFILEID, WTFILEID) AS FILEID FROM "
            + "( SELECT AVG(READ_THROUGHPUT) AVG_READ_THROUGHPUT, FILEID AS RTFILEID FROM "
            /* get the top n read throughput rows */
            + "( SELECT READ_THROUGHPUT , FILEID, ROW_NUMBER() OVER (PARTITION BY FILEID ORDER BY READ_THROUGHPUT DESC) AS RNK "
            + "FROM CON_IO_DETAIL_${dbId} WHERE D > ? AND READ_THROUGHPUT > 0 ) A WHERE A.RNK <= ? "
            + "GROUP BY FILEID ) RT "
            + "FULL OUTER JOIN "
            + "( SELECT AVG(WRITE_THROUGHPUT) AVG_WRITE_THROUGHPUT, FILEID AS WTFILEID FROM "
            /* get the top n write throughput rows */
            + "( SELECT WRITE_THROUGHPUT , FILEID, ROW_NUMBER() OVER (PARTITION BY FILEID ORDER BY WRITE_THROUGHPUT DESC) AS RNK "
            + "FROM CON_IO_DETAIL_${dbId} WHERE D > ? AND WRITE_THROUGHPUT > 0 ) A WHERE A.RNK <= ? "
            + "GROUP BY FILEID ) WT "
            + "ON RT.RTFILEID = WT.WTFILEID ) "
            + "TOPN "
            + "ON TOPN.FILEID = F.ID "
            + "ORDER BY READ_LATENCY_SCORE DESC, WRITE_LATENCY_SCORE DESC, READ_LATENCY DESC, READ_THROUGHPUT DESC, WRITE_THROUGHPUT DESC, WRITE_LATENCY DESC";

    /**
     * Same result shape for MySQL. User variables number consecutive rows, restarting at 1
     * whenever FILEID differs from the previous row, in place of ROW_NUMBER. A LEFT join UNIONed
     * with a RIGHT join stands in for FULL OUTER JOIN. Each half repeats both ranked subqueries,
     * so the statement holds four window-start and rank-count pairs.
     */
    private static final String CURRENT_QUERY_MYSQL = "SELECT DTL.*, F.NAME FILENAME, D.ID DRIVEID, D.NAME DRIVENAME, DBS.NAME DBNAME, "
            + "TOPN.AVG_READ_THROUGHPUT AS TOP_AVG_RT, TOPN.AVG_WRITE_THROUGHPUT AS TOP_AVG_WT "
            + "FROM ( SELECT * FROM CON_IO_DETAIL_${dbId} WHERE D = (SELECT MAX(D) from CON_IO_DETAIL_${dbId}) ) DTL "
            + "INNER JOIN CONF_${dbId} F ON DTL.FILEID = F.ID "
            + "INNER JOIN CONF_DRIVE_MAP_${dbId} DM ON F.ID = DM.FILEID "
            + "INNER JOIN CONF_DRIVE_${dbId} D ON DM.DRIVEID = D.ID "
            + "LEFT OUTER JOIN CONO_${dbId} DBS ON DBS.ID = F.CONO_ID_DBID "
            + "LEFT OUTER JOIN ( "
            + "SELECT AVG_READ_THROUGHPUT, AVG_WRITE_THROUGHPUT, FILEID "
            + "FROM ( "
            + "SELECT AVG_READ_THROUGHPUT, AVG_WRITE_THROUGHPUT, COALESCE(RTFILEID, WTFILEID) AS FILEID FROM "
            + "( SELECT AVG(READ_THROUGHPUT) AVG_READ_THROUGHPUT, FILEID AS RTFILEID FROM "
            /* get the top n read throughput rows */
            + "( SELECT READ_THROUGHPUT, FILEID, RNK "
            + "FROM ( SELECT READ_THROUGHPUT, @jprev := if(@iprev = fileid, @jprev+1, 1) AS RNK, @iprev := FILEID AS FILEID "
            + "FROM CON_IO_DETAIL_${dbId} WHERE D > ? AND READ_THROUGHPUT > 0 ) TMP ) A WHERE A.RNK <= ? "
            + "GROUP BY FILEID ) RT1 "
            + "LEFT OUTER JOIN "
            + "( SELECT AVG(WRITE_THROUGHPUT) AVG_WRITE_THROUGHPUT, FILEID AS WTFILEID FROM "
            /* get the top n write throughput rows */
            + "( SELECT WRITE_THROUGHPUT, FILEID, RNK "
            + "FROM ( SELECT WRITE_THROUGHPUT, @jprev := if(@iprev = fileid, @jprev+1, 1) AS RNK, @iprev := FILEID AS FILEID "
            + "FROM CON_IO_DETAIL_${dbId} WHERE D > ? AND WRITE_THROUGHPUT > 0 ) TMP ) A WHERE A.RNK <= ? GROUP BY FILEID ) WT1 "
            + "ON RT1.RTFILEID = WT1.WTFILEID UNION "
            + "SELECT AVG_READ_THROUGHPUT, AVG_WRITE_THROUGHPUT, COALESCE(RTFILEID, WTFILEID) AS FILEID "
            + "FROM ( "
            + "SELECT AVG(READ_THROUGHPUT) AVG_READ_THROUGHPUT, FILEID AS RTFILEID "
            + "FROM ( SELECT READ_THROUGHPUT, FILEID, RNK FROM "
            + "( SELECT READ_THROUGHPUT, @jprev := if(@iprev = fileid, @jprev+1, 1) AS RNK, @iprev := FILEID AS FILEID "
            + "FROM CON_IO_DETAIL_${dbId} WHERE D > ? AND READ_THROUGHPUT > 0 ) TMP ) A WHERE A.RNK <= ? "
            + "GROUP BY FILEID ) RT2 "
            + "RIGHT OUTER JOIN "
            + "( SELECT AVG(WRITE_THROUGHPUT) AVG_WRITE_THROUGHPUT, FILEID AS WTFILEID FROM "
            /* get the top n write throughput rows */
            + "( SELECT WRITE_THROUGHPUT, FILEID, RNK "
            + "FROM ( SELECT WRITE_THROUGHPUT, @jprev := if(@iprev = fileid, @jprev+1, 1) AS RNK, @iprev := FILEID AS FILEID FROM CON_IO_DETAIL_${dbId} WHERE D > ? AND WRITE_THROUGHPUT > 0 ) TMP ) A WHERE A.RNK <= ? "
            + "GROUP BY FILEID ) WT2 ON RT2.RTFILEID = WT2.WTFILEID "
            + ") TMP ) "
            + "TOPN ON TOPN.FILEID = F.ID "
            + "ORDER BY READ_LATENCY_SCORE DESC, "
            + "WRITE_LATENCY_SCORE DESC, "
            + "READ_LATENCY DESC, "
            + "READ_THROUGHPUT DESC, "
            + "WRITE_THROUGHPUT DESC, "
            + "WRITE_LATENCY DESC";

    /**
     * Fetches one file's values at an exact collection time; the drive ID comes from the map table
     * alone, and a missing database name stays null.
     */
    private static final String CURRENT_DETAIL_QUERY = "SELECT "
            + "DTL.D, DTL.FILEID, F.NAME AS FILENAME, DBS.NAME AS DBNAME, DM.DRIVEID, "
            + "DTL.READ_LATENCY, DTL.WRITE_LATENCY, DTL.READ_THROUGHPUT, DTL.WRITE_THROUGHPUT "
            + "FROM CON_IO_DETAIL_${dbId} DTL "
            + "INNER JOIN CONF_${dbId} F ON F.ID = DTL.FILEID "
            + "INNER JOIN CONF_DRIVE_MAP_${dbId} DM ON DM.FILEID = DTL.FILEID "
            + "LEFT OUTER JOIN CONO_${dbId} DBS ON DBS.ID = F.CONO_ID_DBID "
            + "WHERE DTL.D = ? AND DTL.FILEID = ?";

    /**
     * The window excludes its lower bound and includes its upper bound, and rows come back oldest
     * first.
     */
    private static final String CURRENT_DETAIL_HISTORY_QUERY = "SELECT D, "
            + "READ_LATENCY, WRITE_LATENCY FROM CON_IO_DETAIL_${dbId} WHERE "
            + "D > ? AND D <= ? AND FILEID = ? ORDER BY D ASC";

    /**
     * Must be injected before either query runs, since both row handlers call it for every mapped
     * row.
     */
    private IOThresholdsService ioThresholdsService;

    public void setIoThresholdsService(IOThresholdsService ioThresholdsService) {
        this.ioThresholdsService = ioThresholdsService;
    }

    @Override
    public IOCurrentData getCurrentPerformanceData(Integer dbId) {
        // Filled by the row handler below and returned as is; with no rows it holds no files and
        // its max date is never set.
        final IOCurrentData rc = new IOCurrentData();

        // Start of the throughput window: only rows with D later than now minus includeHours feed
        // the top averages.
        Timestamp lastD = new Timestamp(System.currentTimeMillis() - includeHours);

        String sql = "";
        Object[] args = null;

        // Each argument array must match the placeholder count of its SQL text: eight for MySQL,
        // four otherwise.
        if (getRepositoryDatabaseType() == DatabaseType.MYSQL) {
            sql = CURRENT_QUERY_MYSQL;
            args = new Object[] { lastD, rankNumber, lastD, rankNumber, lastD, rankNumber, lastD,
                    rankNumber };
        }
        else {
            sql = CURRENT_QUERY;
            args = new Object[] { lastD, rankNumber, lastD, rankNumber };
        }

        Map<String, String> substitutions = new HashMap<String, String>();
        substitutions.put("dbId", dbId.toString());
        // Replaces every ${dbId} token with the numeric ID, so 7 turns CON_IO_DETAIL_${dbId} into
        // CON_IO_DETAIL_7; a null dbId fails one line earlier with NullPointerException.
        sql = StrSubstitutor.replace(sql, substitutions);

        // Rows arrive in the query's ORDER BY, highest latency scores first, and are added to the
        // result in that order.
        this.getJdbcTemplate().query(sql, args, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                IOCurrentFile file = new IOCurrentFile();
                Timestamp collectionTime = rs.getTimestamp("D");
                file.setCollectionTime(collectionTime);
                file.setFileId(rs.getLong("FILEID"));
                file.setDriveId(rs.getLong("DRIVEID"));
                file.setFileName(rs.getString("FILENAME"));
                file.setDriveName(rs.getString("DRIVENAME"));
                file.setDatabaseName(rs.getString("DBNAME"));
                file.setReadLatency(rs.getInt("READ_LATENCY"));
                file.setWriteLatency(rs.getInt("WRITE_LATENCY"));
                file.setReadThroughput(rs.getDouble("READ_THROUGHPUT"));
                file.setWriteThroughput(rs.getDouble("WRITE_THROUGHPUT"));
                file.setReadLatencyScore(rs.getDouble("READ_LATENCY_SCORE"));
                file.setWriteLatencyScore(rs.getDouble("WRITE_LATENCY_SCORE"));
                // JDBC getDouble returns 0 for SQL NULL, so a file with no ranked throughput in
                // the window gets 0 here, not null.
                file.setTopAvgReadThroughput(rs.getDouble("TOP_AVG_RT"));
                file.setTopAvgWriteThroughput(rs.getDouble("TOP_AVG_WT"));
                // One service call per row, keyed by database, drive and file.
                file.setThreshold(ioThresholdsService.determineThreshold(dbId,
                        file.getDriveId(), file.getFileId()));
                rc.addIoCurrentFile(file);
                // Called for every row; all rows share the MAX(D) time, so the value left is that
                // newest collection time.
                rc.setMaxDate(collectionTime);
            }

        });

        return rc;

    }

    @Override
    public IOCurrentDetail getCurrentDetail(Integer dbId, final Long fileId, long collectionTime) {
        // Must equal a stored D exactly, since the detail query matches the time with '='.
        Timestamp collectionTimestamp = new Timestamp(collectionTime);
        Map<String, String> substitutions = new HashMap<String, String>();
        substitutions.put("dbId", dbId.toString());

        String sql = StrSubstitutor.replace(CURRENT_DETAIL_QUERY, substitutions);
        // queryForObject demands exactly one row: Spring throws EmptyResultDataAccessException
        // when nothing matches and IncorrectResultSizeDataAccessException when several rows do, as
        // with a file mapped to two drives.
        final IOCurrentDetail details = this.getJdbcTemplate().queryForObject(sql,
                new Object[] { collectionTimestamp, fileId }, new RowMapper<IOCurrentDetail>() {

                    @Override
                    public IOCurrentDetail mapRow(ResultSet rs, int rowNum) throws SQLException {
                        IOCurrentDetail detail = new IOCurrentDetail();
                        detail.setFileName(rs.getString("FILENAME"));
                        detail.setDatabaseName(rs.getString("DBNAME"));
                        detail.setReadLatency(rs.getInt("READ_LATENCY"));
                        detail.setWriteLatency(rs.getInt("WRITE_LATENCY"));
                        detail.setReadThroughput(rs.getDouble("READ_THROUGHPUT"));
                        detail.setWriteThroughput(rs.getDouble("WRITE_THROUGHPUT"));

                        // Read as Object so a null drive ID can be detected; toString then turns
                        // whatever numeric type the driver returns into a Long. Without a drive ID
                        // the threshold stays unset.
                        Object driveId = rs.getObject("DRIVEID");
                        if (driveId != null) {
                            Long driveIdLong = Long.valueOf(driveId.toString());
                            detail.setThreshold(ioThresholdsService.determineThreshold(dbId,
                                    driveIdLong, fileId));
                        }
                        return detail;
                    }
                });

        if (details != null) {
            // History covers ten minutes before the collection time: for a reading at 12:00:00 the
            // query returns rows after 11:50:00 up to and including 12:00:00, which includes the
            // detail row itself.
            Timestamp collectionTimestampMinus10Minutes = new Timestamp(
                    collectionTime - (10 * 60 * 1000));
            // Reuses the substitution map built above, so both queries address the same database's
            // tables.
            sql = StrSubstitutor.replace(CURRENT_DETAIL_HISTORY_QUERY, substitutions);
            this.getJdbcTemplate().query(sql,
                    new Object[] { collectionTimestampMinus10Minutes, collectionTimestamp, fileId },
                    new RowCallbackHandler() {

                        @Override
                        public void processRow(ResultSet rs) throws SQLException {
                            Timestamp d = rs.getTimestamp("D");
                            Object readLatency = rs.getObject("READ_LATENCY");
                            Object writeLatency = rs.getObject("WRITE_LATENCY");

                            // -1 marks a missing latency in the series; getObject is used above so
                            // that SQL NULL can be told apart from a zero reading.
                            double readLatencyDouble = -1;
                            double writeLatencyDouble = -1;

                            if (readLatency != null) {
                                // Parsing the string form accepts any numeric type the driver
                                // returns.
                                readLatencyDouble = Double.parseDouble(readLatency.toString());
                            }
                            if (writeLatency != null) {
                                writeLatencyDouble = Double.parseDouble(writeLatency.toString());
                            }

                            TimeSeriesDataPoint readLatencyDataPoint = new TimeSeriesDataPoint(
                                    d.getTime(), readLatencyDouble);
                            TimeSeriesDataPoint writeLatencyDataPoint = new TimeSeriesDataPoint(
                                    d.getTime(), writeLatencyDouble);

                            // Each row adds one point to both series with the same timestamp,
                            // keeping the read and write lists equal in length and aligned.
                            details.addReadLatencyDataPoint(readLatencyDataPoint);
                            details.addWriteLatencyDataPoint(writeLatencyDataPoint);

                        }
                    });
        }

        // Returns the detail with its history points appended in ascending time order.
        return details;
    }

}
