/*
 * Reads per-file I/O counters from a monitored SQL Server, Azure SQL Managed Instance or Oracle
 * database and turns each row into an IOStats object; any other type yields an empty list and a
 * file count of zero. initDao creates two JdbcTemplates on one DataSource: one with the short
 * stats timeout and one with the longer file-id timeout. For Oracle, init must run before stats
 * are read, because it builds the SQL that offsets temp file numbers by db_files and it picks the
 * time multiplier. The first Oracle stats call then loads the block-size map and the orphaned-id
 * cache, and updateFileCacheIds refreshes that cache under a non-blocking lock.
 */
package com.zaltadex.idc.iostats.dao;

import com.zaltadex.idc.database.dao.jdbc.AbstractDaoJdbc;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.iostats.domain.IOStats;
import com.zaltadex.idc.iostats.domain.IOStatsOracle;
import com.zaltadex.idc.iostats.domain.IOStatsSQL;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Uses JDBC and SQL to get Disk Stats data
 *
 * This dao runs against the monitored database only
 */
public class IOStatsDaoJdbc extends AbstractDaoJdbc implements IOStatsDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(IOStatsDaoJdbc.class);

    /**
     * Applied to ioStatsTemplate only in initDao, so setQueryTimeout has an effect only if called
     * before initDao runs.
     */
    private int queryTimeout = 20;
    private JdbcTemplate ioStatsTemplate;
    //Separate, longer timeout for the file id queries
    private int fileIdQueryTimeout = 180;
    /**
     * Used for the max-id and existing-id queries that updateFileCacheIds runs, under
     * fileIdQueryTimeout.
     */
    private JdbcTemplate fileIdTemplate;
    /**
     * Value of db_block_size, used for Oracle 8 repositories and for any file id that has no entry
     * in blockSizes.
     */
    private Integer defaultBlockSize;
    /**
     * Maps file id, with temp ids already offset by db_files, to block size; null means not loaded
     * yet, and a load replaces the whole map.
     */
    private HashMap<Long, Integer> blockSizes;
    /**
     * -1 means no reload is pending; a positive value is the epoch millisecond after which
     * getBlockSize reloads blockSizes.
     */
    private long reloadBlocksizeAt = -1;
    private static final int RELOAD_BLOCK_INTERVAL = 600000;//600000ms = 10 minutes
    /**
     * Multiplies the raw Oracle read and write times; set by init through
     * getOracleStatsMultiplier.
     */
    private double conversionValue;

    /**
     * Bound as the upper limit for data file numbers in the stats queries.
     */
    private Long maxDataId = null;
    /**
     * Bound as the upper limit for temp file numbers, before the db_files offset is added.
     */
    private Long maxTempId = null;
    /**
     * Ids that the stats views report but the file lists do not; null means the cache is not
     * loaded, and then no row is filtered out.
     */
    private Set<Long> orphanedFileIds = null;
    /**
     * Used only with tryLock, so at most one thread refreshes the file caches and the others skip
     * the refresh.
     */
    private ReentrantLock threadLock = new ReentrantLock();

    //Start SQLServer SQL
    private static final String GET_STATS_SS = "SELECT a.database_id, a.file_id, b.name as fname, " +
            " db_name(a.database_id) AS dbname, a.num_of_reads, a.num_of_writes, " +
            " a.io_stall_read_ms as read_latency, a.io_stall_write_ms as write_latency, a.num_of_bytes_read, " +
            "a.num_of_bytes_written, UPPER(SUBSTRING(b.physical_name, 1, 2)) AS disk_location " +
            "FROM sys.dm_io_virtual_file_stats (NULL, NULL) a " +
            "JOIN sys.master_files b " +
            "ON a.file_id = b.file_id AND a.database_id = b.database_id ORDER BY a.database_id";

    private static final String GET_NUMBER_OF_FILES_SS = "SELECT COUNT(*) FROM sys.master_files";


    //Start Oracle SQL
    private static final String GET_NUMBER_OF_FILES_ORACLE = "SELECT SUM(cnt) FROM (SELECT COUNT(*) cnt FROM v$datafile_header UNION ALL " +
            "SELECT COUNT(*) cnt FROM v$tempfile) a";
    /**
     * Cross-joins two single-row subqueries, so it returns one row holding both maxima.
     */
    private static final String GET_MAX_FILE_IDS = "SELECT * FROM (SELECT MAX(file_id) MAX_DATA_ID FROM dba_data_files ) a," +
            "(SELECT MAX(file#) MAX_TEMP_ID FROM v$tempfile) b";

    private static final String GET_BLOCK_SIZE_ORACLE_DEFAULT = "SELECT value from v$parameter WHERE name = 'db_block_size'";

    /**
     * When the db_files query returns no row, 200 is used instead. The result offsets temp file
     * numbers so they cannot collide with data file ids: with 200, temp file 3 becomes id 203.
     */
    private int getMaxDataFiles() {
        int maxDataFiles;
        try {
            maxDataFiles = SpringJdbcUtils.queryForInt(getJdbcTemplate(), "SELECT value FROM v$parameter WHERE LOWER(name) = 'db_files'");
        } catch (EmptyResultDataAccessException ignored) {
            maxDataFiles = 200;
        }
        return maxDataFiles;
    }

    /**
     * Returns pairs of read time from the view and raw read time for the same file, keeping only
     * files where both are above zero.
     */
    private static final String GET_ORACLE_STAT_MULTIPLIER = "SELECT a.readtim VIEW_READ, b.kcfioprt RAW_READ "
            + "FROM v$filestat a INNER JOIN x$kcfio b ON a.FILE# = b.KCFIOFNO "
            + "WHERE a.readtim > 0 AND b.kcfioprt > 0";

    /**
     * These four statements are built in init rather than declared constant, because each embeds
     * the db_files value read at run time.
     */
    @Language("SQL")
    private String GET_STATS_ORACLE;
    @Language("SQL")
    private String GET_BLOCK_SIZE_ORACLE;
    @Language("SQL")
    private String EXSITING_FILE_IDS_ORACLE;
    @Language("SQL")
    private String EXSITING_STAT_FILE_IDS_ORACLE;

    /**
     * Does nothing for non-Oracle types. For Oracle it clears the caches, so the next stats call
     * reloads block sizes and orphaned ids with the new offset.
     */
    public void init() {
        DatabaseType databaseType = getMonitoredDatabaseType();
        if (databaseType == DatabaseType.ORACLE) {
            int maxDataFiles = getMaxDataFiles();
            // The two placeholders take maxDataId and maxTempId. Temp rows get the db_files
            // offset, so data and temp files share one id space.
            GET_STATS_ORACLE = "SELECT kcfiofno AS file_id, kcfiopyr as num_of_reads, kcfiopyw as num_of_writes, " +
                    "kcfiopbr as num_of_blocks_read, kcfiopbw as num_of_blocks_written, kcfioprt as readtime, " +
                    "kcfiopwt as writetime " +
                    "FROM x$kcfio WHERE kcfiofno <= ? UNION ALL SELECT kcftiofno + "+maxDataFiles+" AS file_id, " +
                    "kcftiopyr as num_of_reads, kcftiopyw as num_of_writes, " +
                    "kcftiopbr as num_of_blocks_read, kcftiopbw as num_of_blocks_written, kcftioprt as readtime, " +
                    "kcftiopwt as writetime " +
                    "FROM x$kcftio WHERE kcftiofno <= ?";
            // Applies the same offset as the stats query, so updateFileCacheIds can subtract these
            // ids from the stat ids directly.
            EXSITING_FILE_IDS_ORACLE = "SELECT FILE# FROM v$datafile_header UNION ALL SELECT FILE#+"+maxDataFiles+" FROM v$tempfile";
            EXSITING_STAT_FILE_IDS_ORACLE = "SELECT k.kcfiofno AS file_id FROM x$kcfio k WHERE kcfiofno <= ? " +
                    "UNION ALL SELECT t.kcftiofno + "+ maxDataFiles + " AS file_id FROM x$kcftio t WHERE kcftiofno <= ?";

            // UNION also drops duplicate file id and block size pairs.
            GET_BLOCK_SIZE_ORACLE = "SELECT a.file_id, b.block_size FROM dba_data_files a, dba_tablespaces b "
                    + "WHERE a.tablespace_name = b.tablespace_name "
                    + "UNION SELECT c.file_id + "+ maxDataFiles + " AS file_id, d.block_size "
                    + "FROM dba_temp_files c, dba_tablespaces d "
                    + "WHERE c.tablespace_name = d.tablespace_name";
            orphanedFileIds = null;
            blockSizes = null;
            conversionValue = getOracleStatsMultiplier();
            if (LOGGER.isDebugEnabled()) {
                String instanceName = getMonitoredDatabaseProperties().getInstanceName();
                String version = getMonitoredDatabaseProperties().getDatabaseVersion().getVersionString();
                LOGGER.debug("{} - Oracle {} using stat multiplier of {}", instanceName, version, conversionValue);
            }
        }
    }

    /**
     * Returns all disk stat data from the database instance
     * based on the DatabaseType
     */
    @Override
    public List<IOStats> getAllIoStats() {
        // Only the three supported types run SQL; every other type gets an empty list.
        switch(getMonitoredDatabaseType()) {
            case SQLSERVER:
            case AZURESQLMI:
                return getAllIoStatsSS();
            case ORACLE:
                return getAllIoStatsOracle();
            default:
                return Collections.emptyList();
        }
    }

    private List<IOStats> getAllIoStatsSS() {
        final List<IOStats> dataFiles = new ArrayList<>();
        long start = System.currentTimeMillis();
        // start is read once before the query runs, so every row of one collection gets the same
        // collection time and minute.
        ioStatsTemplate.query(GET_STATS_SS, new StatsRowCallbackHandler(start) {
            @Override
            public void processRow(ResultSet rs) throws SQLException {

                IOStatsSQL iOStatsSQL = new IOStatsSQL();
                iOStatsSQL.setCollectionTime(getQueryTime());
                iOStatsSQL.setCollectionMinute(getQueryMinute());
                iOStatsSQL.setDbId(rs.getLong("database_id"));
                iOStatsSQL.setFileId(rs.getLong("file_id"));
                iOStatsSQL.setDbName(rs.getString("dbname"));
                iOStatsSQL.setNumOfReads(rs.getLong("num_of_reads"));
                iOStatsSQL.setNumOfWrites(rs.getLong("num_of_writes"));
                iOStatsSQL.setReadTime(rs.getLong("read_latency"));
                iOStatsSQL.setWriteTime(rs.getLong("write_latency"));
                iOStatsSQL.setNumOfBytesRead(rs.getLong("num_of_bytes_read"));
                iOStatsSQL.setNumOfBytesWritten(rs.getLong("num_of_bytes_written"));
                dataFiles.add(iOStatsSQL);
            }
        });
        return dataFiles;
    }



    /**
     * Loads only the caches that are still null, so the load happens on the first call after init
     * or after a cache load failed.
     */
    private List<IOStats> getAllIoStatsOracle() {
        if (blockSizes == null || orphanedFileIds == null) {
            initialilzeOracle();
        }
        final List<IOStats> dataFiles = new ArrayList<>();
        long start = System.currentTimeMillis();
        // If updateFileCacheIds could not get the lock or failed, maxDataId and maxTempId may
        // still be null when bound here.
        ioStatsTemplate.query(GET_STATS_ORACLE, new Object[] {maxDataId, maxTempId}, new StatsRowCallbackHandler(start) {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Long fileId = rs.getLong("file_id");
                // Rows for orphaned ids are dropped; others are kept.
                if (notOrphaned(fileId)) {
                    IOStatsOracle iOStatsOracle = new IOStatsOracle();
                    iOStatsOracle.setCollectionTime(getQueryTime());
                    iOStatsOracle.setCollectionMinute(getQueryMinute());
                    iOStatsOracle.setFileId(fileId);
                    iOStatsOracle.setNumOfReads(rs.getLong("num_of_reads"));
                    iOStatsOracle.setNumOfWrites(rs.getLong("num_of_writes"));
                    iOStatsOracle.setNumOfBlocksRead(rs.getLong("num_of_blocks_read"));
                    iOStatsOracle.setNumOfBlocksWritten(rs.getLong("num_of_blocks_written"));
                    //scale the raw times by the Oracle stats conversion value
                    long readTime = rs.getLong("readtime");
                    long writeTime = rs.getLong("writetime");
                    // Math.round scales the time to a whole number: with a multiplier of 0.001, a
                    // raw time of 5600 becomes 6, and with 10 a raw time of 37 becomes 370.
                    iOStatsOracle.setReadTime(Math.round(readTime * conversionValue));
                    iOStatsOracle.setWriteTime(Math.round(writeTime * conversionValue));
                    // Looking up the block size can trigger a reload or schedule one; see
                    // getBlockSize.
                    iOStatsOracle.setBlockSize(getBlockSize(fileId));
                    dataFiles.add(iOStatsOracle);
                }
            }
        });
        return dataFiles;
    }

    /**
     * Returns true when the cache is not loaded, so no row is lost before the first refresh.
     */
    private boolean notOrphaned(Long fileId) {
        if (orphanedFileIds == null || !orphanedFileIds.contains(fileId)) {
            return true;
        }
        return false;
    }

    private void initialilzeOracle() {
        if (blockSizes == null) {
            loadOracleBlockSizes();
        }
        if (orphanedFileIds == null) {
            updateFileCacheIds();
        }
    }

    /**
     * If getMaxFileIds succeeds but a later query throws, the new max ids are kept while
     * orphanedFileIds keeps its previous value, which may be null.
     */
    public void updateFileCacheIds() {
        if (threadLock.tryLock()) {
            try {
                Long[] maxIds = getMaxFileIds();
                maxDataId = maxIds[0];
                maxTempId = maxIds[1];
                Set<Long> fileIds = getExistingFileIds();
                Set<Long> statIds = getExistingStatFileIds();
                // The ids left over have stats but no file: stat ids {1,2,3,201} minus file ids
                // {1,2,201} give orphaned ids {3}.
                statIds.removeAll(fileIds);
                orphanedFileIds = statIds;
                LOGGER.trace("Updated cached Ids:  [maxDataId: {}, maxTempId: {}, orphanedFileIds: {}]",
                        maxDataId, maxTempId, orphanedFileIds);
            } catch (Exception ex) {
                LOGGER.warn("An error occurred updating cache ids for DB: {}. {}", getDatabaseId(), ex.getMessage());
            } finally {
                threadLock.unlock();
            }
        } else {
            LOGGER.trace("Unable to obtain lock to update file cache ids for DB: {}," +
                    " another thread is currently updating them.", getDatabaseId());
        }
    }

    /**
     * Expects one row; with several rows the last one wins. JDBC getLong returns 0 for SQL NULL,
     * so when there are no temp files the max temp id is 0. On any exception both slots take the
     * db_files value.
     */
    private Long[] getMaxFileIds() {
        final Long[] tMaxIds = new Long[2];
        try {
            fileIdTemplate.query(GET_MAX_FILE_IDS, new RowCallbackHandler(){
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    tMaxIds[0] = rs.getLong("MAX_DATA_ID");
                    tMaxIds[1] = rs.getLong("MAX_TEMP_ID");
                }
            });
        } catch (Exception ex) {
            //fall back to the db_files parameter for the max file ids
            Long maxFiles = (long) getMaxDataFiles();
            tMaxIds[0] = maxFiles;
            tMaxIds[1] = maxFiles;
        }
        return tMaxIds;
    }

    /**
     * Starts with a default chosen by version (0.001 from 11.2 up, otherwise 10). The first row of
     * the multiplier query then overrides it, and a query failure is logged and keeps the default.
     */
    private double getOracleStatsMultiplier() {
        double conversionValue;
        DatabaseVersion version = getMonitoredDatabaseProperties().getDatabaseVersion();
        //oracle 11g r2 and higher has a different conversion rate than older versions
        if (version.equalsOrGreater(11, 2)) {
            conversionValue = 0.001;
        } else {
            conversionValue = 10f;
        }

        final List<String[]> values = new ArrayList<>();
        try {
            //Find a datafile I/O stat where there's at least one read
            getJdbcTemplate().query(GET_ORACLE_STAT_MULTIPLIER, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    Long viewRead = rs.getLong("VIEW_READ");
                    Long rawRead = rs.getLong("RAW_READ");
                    values.add(new String[]{viewRead.toString(), rawRead.toString()});
                }
            });
            // The loop breaks after the first row, so only that one pair decides the multiplier.
            for (Iterator<String[]> itr = values.iterator(); itr.hasNext();) {
                    String[] vals = itr.next();
                    String viewReadString = vals[0];
                    String rawReadString = vals[1];
                    //get diff in string length between read times
                    int length = Math.abs(rawReadString.length() - viewReadString.length());
                    if (length > 1) {
                        conversionValue = 0.001;
                    } else {
                        conversionValue = 10f;
                    }
                break;
            }
        } catch(Exception ex) {
            LOGGER.error("Error determining Oracle stats multiplier.", ex);
        }
        return conversionValue;
    }

    private Set<Long> getExistingFileIds() {
        final HashSet<Long> fileIds = new HashSet<>();
        fileIdTemplate.query(EXSITING_FILE_IDS_ORACLE, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Long fileId = rs.getLong("FILE#");
                fileIds.add(fileId);
            }
        });
        return fileIds;
    }

    /**
     * Binds maxDataId and maxTempId, so it must run after those fields are set, as
     * updateFileCacheIds does.
     */
    private Set<Long> getExistingStatFileIds() {
        final HashSet<Long> fileIds = new HashSet<>();
        fileIdTemplate.query(EXSITING_STAT_FILE_IDS_ORACLE, new Object[] {maxDataId, maxTempId}, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                long longVal = rs.getLong("FILE_ID");
                fileIds.add(longVal);
            }
        });
        return fileIds;
    }

    /**
     * Drops seconds and nanoseconds but keeps the zone: 10:15:42.7 becomes 10:15:00.
     */
    private java.sql.Timestamp roundToQueryMinute(ZonedDateTime zdt) {
        //round to minute granularity
        return Timestamp.from(zdt.withSecond(0).withNano(0).toInstant());
    }

    /**
     * On Oracle 8 repositories only the default is read and blockSizes is left as it is. Otherwise
     * a new map is filled and then assigned in one step.
     */
    private void loadOracleBlockSizes() {
        defaultBlockSize = SpringJdbcUtils.queryForInt(getJdbcTemplate(),GET_BLOCK_SIZE_ORACLE_DEFAULT);
        if (!isOracle8Repository()) {
            final HashMap<Long, Integer> newBlockSizes = new HashMap<>();
            getJdbcTemplate().query(GET_BLOCK_SIZE_ORACLE, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    Long fileId = rs.getLong("file_id");
                    Integer blockSize = rs.getInt("block_size");
                    newBlockSizes.put(fileId, blockSize);
                }
            });
            blockSizes = newBlockSizes;
        }
    }

    private Integer getBlockSize(Long fileId) {
        if (isOracle8Repository()) {
            return defaultBlockSize;
        }
        //check for reload
        if (!blockSizes.containsKey(fileId) || reloadBlocksizeAt > 0) {
            if (shouldReload()) {
                loadOracleBlockSizes();
                //reset reload value
                reloadBlocksizeAt = -1;
            }
        }
        Integer val = blockSizes.get(fileId);
        // The default is stored for the missing id, so later rows use it without another lookup. A
        // reload is scheduled 10 minutes ahead unless one is already pending: a miss at time T
        // reloads on the first lookup after T+600000 ms.
        if (val == null) {
            //this may be a temporary spike, but until we know for sure, we'll wait to reload just in case
            val = defaultBlockSize;
            blockSizes.put(fileId, defaultBlockSize);
            if (reloadBlocksizeAt < 0) {
                reloadBlocksizeAt = System.currentTimeMillis() + RELOAD_BLOCK_INTERVAL;
            }
            LOGGER.warn("Error determining block size for file id {}, using default value of {}", fileId, val);
        }
        return val;
    }

    /**
     * Returns false when no reload is scheduled, and true only once the scheduled time has passed.
     */
    private boolean shouldReload() {
        if (reloadBlocksizeAt > 0) {
            return reloadBlocksizeAt < System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Returns the total number of files monitored for:
     *  SQLServer:  Data and Log files
     *  Oracle:     Data and Temp files
     *
     * @return total all disk stat file counts
     */
    @Override
    public int getNumberOfFiles() {
        // Counts use ioStatsTemplate and its shorter timeout; unsupported types return 0 without a
        // query.
        switch(getMonitoredDatabaseType()) {
            case SQLSERVER:
            case AZURESQLMI:
                return getNumberOfFilesSS();
            case ORACLE:
                return getNumberOfFilesOracle();
            default:
                return 0;
        }
    }

    private int getNumberOfFilesSS() {
        return SpringJdbcUtils.queryForInt(ioStatsTemplate, GET_NUMBER_OF_FILES_SS);
    }

    private int getNumberOfFilesOracle() {
        return SpringJdbcUtils.queryForInt(ioStatsTemplate, GET_NUMBER_OF_FILES_ORACLE);
    }

    /**
     * Each query creates one handler, so every row it processes shares one queryTime and one
     * lazily computed queryMinute.
     */
    private abstract class StatsRowCallbackHandler implements RowCallbackHandler {
        private ZonedDateTime queryTime = null;
        private Timestamp queryMinute = null;
        public StatsRowCallbackHandler(long collectionTime){
            this.queryTime = DateTimeUtils.zdtFromMillis(collectionTime);
        }

        /**
         * Gets the query collection time
         * @return ZonedDateTime of the collection
         */
        protected ZonedDateTime getQueryTime() { return queryTime; }

        /**
         * Gets the query collection time in minute granularity
         * @return Timestamp of the collection at minute granularity
         */
        protected Timestamp getQueryMinute() {
            // The minute is computed on the first call and reused for all later rows of the same
            // query.
            if(queryMinute == null) {
                queryMinute = roundToQueryMinute(getQueryTime());
            }
            return queryMinute;
        }
    }

    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    /**
     * Like setQueryTimeout, this takes effect only if called before initDao creates
     * fileIdTemplate.
     */
    public void setFileIdQueryTimeout(int queryTimeout) {
        this.fileIdQueryTimeout = queryTimeout;
    }

    /**
     * After this method is called, the Dao instance should be ready to use.
     *
     * @throws Exception in case of initialization errors
     */
    @Override
    protected void initDao() throws Exception {
        // Both templates are created on the same DataSource and differ only in their query
        // timeouts.
        super.initDao();
        ioStatsTemplate = createJdbcTemplate(getDataSource());
        ioStatsTemplate.setQueryTimeout(queryTimeout);
        fileIdTemplate = createJdbcTemplate(getDataSource());
        fileIdTemplate.setQueryTimeout(fileIdQueryTimeout);
    }

    /**
     * Gets the type of the monitored database
     * @return DatabaseType of the monitored database, based on its DatabaseProperties
     */
    public DatabaseType getMonitoredDatabaseType() {
        DatabaseType type = getMonitoredDatabaseProperties().getDatabaseType();
        return type;
    }

}
