/*
 * Stores SQL statement text in per-database tables, split into fixed-length parts, and records
 * which statement hashes have a SQL id. initDao builds every SQL string from the database id and
 * an optional insert hint, so it must run before any other method. Text inserts pass through
 * chunkSqlText into insertSQLTextBlockBatch, which streams the parts through
 * SQLTextBatchPreparedStatementSetter into one JDBC batch. On PostgreSQL the text is first cut to
 * a per-database maximum, and batch inserts first delete existing rows for the same hashes. SQL id
 * batches fall back to row-by-row inserts when a duplicate key stops the batch.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.SQLTextDao;
import com.zaltadex.idc.database.domain.SQLTextBlock;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SQLTextDaoJdbc extends AbstractDaoJdbc implements SQLTextDao {

    /**
     * Only POSTGRESQL changes behaviour here: it turns on truncation to the per-database maximum
     * and the delete-before-insert in insertSQLTextBatch; any other value, including null, skips
     * both.
     */
    private DatabaseType databaseType;
    private String selectSqlHash;
    private String selectSqlTextAndId;
    private String insertSqlText;
    private String insertSqlId;
    private String deleteSqlText;

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    @Override
    protected void initDao() throws Exception {
        selectSqlHash = "SELECT COUNT(1) FROM CONST_" + getDatabaseId() + " WHERE H = ?";
        // Both subqueries are aggregates without GROUP BY, so each yields exactly one row and
        // their cross join returns one row: T counts text parts, TRUNCATED is non-null if any part
        // carries the flag, and S counts SQL id rows for the same hash.
        selectSqlTextAndId =
                "select st.*, id.* from" +
                        " (select count(1) as T, max(TRUNCATED) as TRUNCATED from CONST_" + getDatabaseId() + " where H = ?)" +
                        " st," +
                        " (select count(1) as S from CON_ORASQLID_" + getDatabaseId() + " where HASH = ?)" +
                        " id";
        String constHint = "";
        String repoConstHint = "";
        // On an Oracle repository the hint goes between INSERT and INTO; on other repository types
        // it follows the table name. An empty hint leaves both pieces empty and the statement is
        // plain.
        String repoHint = getRepoHint(Parameter.CONST_INSERT_HINT);
        if (StringUtils.hasText(repoHint)) {
            if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
                constHint = " " + repoHint;
            } else {
                repoConstHint = " " + repoHint;
            }
        }
        insertSqlText = "INSERT" + constHint + " INTO CONST_" + getDatabaseId() + repoConstHint +
                " (H, P, ST, SS, SE, PNAME, LN, TRUNCATED, D) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insertSqlId = "INSERT INTO CON_ORASQLID_" + getDatabaseId() + " (HASH, SQLID) VALUES (?, ?)";
        // NamedParameterJdbcTemplate expands :sqlHashes into one placeholder per list element, so
        // the caller bounds the list size.
        deleteSqlText = "delete from CONST_" + getDatabaseId() + " where H in (:sqlHashes)";
    }

    @Override
    public void insertSqlText(final Long aHash, final SQLWaitEvent ws) {
        // The truncation is done in place on the caller's event, so the shortened text is visible
        // after the call; unlike insertSQLTextBatch, no existing rows are deleted first.
        if (databaseType == DatabaseType.POSTGRESQL) {
            final int max = getParameterService().getDatabaseParameterValue(getDatabaseId(), Parameter.SQLTEXT_MAX_TEXT_LENGTH).getInteger();
            if (ws.getSqlText().length() > max) {
                ws.setSqlText(ws.getSqlText().substring(0, max));
            }
        }
        insertSQLTextBlockBatch(chunkSqlText(aHash, ws));
    }

    @Override
    public boolean hasSqlText(final Long aHash) {
        // The hash is counted across all stored parts, so any part present makes this true.
        return 0 < SpringJdbcUtils.queryForInt(getJdbcTemplate(), selectSqlHash, new Object[]{aHash});
    }

    @Override
    public Set<SQLTextPollStatus> hasSqlTextAndSqlId(final Long aHash) {
        // The same hash is bound twice, once per subquery; if no row came back the set would stay
        // empty.
        return getJdbcTemplate().query(selectSqlTextAndId, new Object[]{aHash, aHash},
                (ResultSet rs) -> {
                    final Set<SQLTextPollStatus> statuses = EnumSet.noneOf(SQLTextPollStatus.class);
                    if (rs.next()) {
                        if (rs.getLong("T") > 0) {
                            statuses.add(SQLTextPollStatus.TEXT);
                        }
                        if (rs.getLong("S") > 0) {
                            statuses.add(SQLTextPollStatus.SQL_ID);
                        }
                        // The column holds "Y" or null, as written by
                        // SQLTextBatchPreparedStatementSetter, so max() is non-null only when some
                        // part was flagged.
                        if (rs.getString("TRUNCATED") != null) {
                            statuses.add(SQLTextPollStatus.TEXT_TRUNCATED);
                        }
                    }
                    return statuses;
                });
    }

    @Override
	public void insertSQLTextBatch(final Map<Long, SQLWaitEvent> batch) {
        // Integer.MAX_VALUE means text is never cut for non-PostgreSQL databases.
        int max = Integer.MAX_VALUE;
        if (databaseType == DatabaseType.POSTGRESQL) {
            // Old rows for these hashes are removed before the new parts are written, so
            // resubmitting a hash replaces its text instead of adding parts beside it.
            deleteObsoleteSqlTextRecords(batch.keySet());
            max = getParameterService().getDatabaseParameterValue(getDatabaseId(), Parameter.SQLTEXT_MAX_TEXT_LENGTH).getInteger();
        }
        final List<SQLTextBlock> list = new ArrayList<>();
        for (final Map.Entry<Long, SQLWaitEvent> entry : batch.entrySet()) {
            final Long key =  entry.getKey();
            final SQLWaitEvent value =  entry.getValue();
            if (databaseType == DatabaseType.POSTGRESQL && value.getSqlText().length() > max) {
                value.setSqlText(value.getSqlText().substring(0, max));
            }
            list.addAll(chunkSqlText(key, value));
        }
        insertSQLTextBlockBatch(list);
    }

    private void deleteObsoleteSqlTextRecords(final Set<Long> aSqlHashes) {
        // The counter advances once per hash and integer division by 500 forms the group key:
        // hashes 0–499 get key 0, 500–999 key 1. For example, 1,200 hashes give three deletes of
        // 500, 500 and 200, which keeps each IN list bounded; an empty set issues no delete.
        final AtomicInteger atomicInteger = new AtomicInteger();
        int maxRecords = 500;
        aSqlHashes.stream()
            .collect(Collectors.groupingBy(it -> atomicInteger.getAndIncrement() / maxRecords))
            .values()
            .forEach(superBatch -> {
                final MapSqlParameterSource parameters = new MapSqlParameterSource();
                parameters.addValue("sqlHashes", superBatch);
                new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource()).update(deleteSqlText, parameters);
            });
    }

    @Override
    public void insertSQLIdBatch(final Map<Long, String> batch) {
        Savepoint savepoint = null;
        // When a Spring transaction is active, DataSourceUtils returns the connection bound to it,
        // which the JdbcTemplate also uses, so the savepoint marks the state before the batch.
        final Connection conn = DataSourceUtils.getConnection(getDataSource());
        try {
            savepoint = conn.setSavepoint();
        } catch (final SQLException e) {
            // without a savepoint the fallback below simply skips the rollback
        }
        int total;
        try {
            final Iterator<Map.Entry<Long, String>> iterator = batch.entrySet().iterator();
            final SQLIdBatchPreparedStatementSetter setter = new SQLIdBatchPreparedStatementSetter(iterator);
            // The whole map goes out as one batch; the setter stops when the iterator is
            // exhausted.
            total = verifyBatchInsertResults(getJdbcTemplate().batchUpdate(insertSqlId, setter), batch.size());
            logger.trace("Inserted total sql ids this batch: {}", total);
        } catch (final DataIntegrityViolationException e) {
            // Fallback to insert each sql id separately.
            // Some databases (PostgreSQL) get into exceptional state (rollback only)
            // when got PK violation exception, some others don't. This is
            // why so complicated with savepoint handling here.
            if (!isDupKeyError(e, getRepositoryDatabaseType())) {
                throw e; // not expected exception
            }
            total = 0;
            if(savepoint != null) {
                try {
                    // Rolling back to the savepoint clears the aborted state on databases that
                    // need it, so the single inserts below can run.
                    conn.rollback(savepoint);
                } catch (final SQLException e1) {
                    // ignored, the single inserts below are attempted anyway
                }
            }
            // Each entry is retried as its own one-row batch, and duplicates are skipped. For
            // example, three entries where the second already exists end with total 2.
            for (final Map.Entry<Long, String> item : batch.entrySet()) {
                final List<Map.Entry<Long, String>> batchItem = Collections.singletonList(item);
                final SQLIdBatchPreparedStatementSetter setter = new SQLIdBatchPreparedStatementSetter(batchItem.iterator());
                try {
                    total += verifyBatchInsertResults(getJdbcTemplate().batchUpdate(insertSqlId, setter), 1);
                } catch (final DataIntegrityViolationException ee) {
                    // not expected exception
                    if (!isDupKeyError(ee, getRepositoryDatabaseType())) {
                        throw ee;
                    }
                }
            }
            logger.trace("PK Violation occurred. Successfully inserted {} sql ids out of {} in batch. Savepoint={}",
                    total, batch.size(), savepoint != null);
        } finally {
            // Releasing in finally returns the connection on every path; a transaction-bound
            // connection stays open for its transaction.
            DataSourceUtils.releaseConnection(conn, getDataSource());
        }
    }

    /**
     * Split sqlText into chunks that could be stored in RDBMS
     * 
     * @param aHash sql text hash value
     * @param aWaitEvent sql text wait event
     * @return List of SQLTextBlock values, each at most the configured chunk length
     */
    private List<SQLTextBlock> chunkSqlText(final Long aHash, final SQLWaitEvent aWaitEvent) {
        final List<SQLTextBlock> result = new ArrayList<>();
        Assert.notNull(aWaitEvent, "SQL wait event should not be null");

        final String sqltext = aWaitEvent.getSqlText();
        Assert.notNull(sqltext, "SQL text should not be null");

        final int length = sqltext.length();
        if (length > 0) {
            final int max = getMaxSqlTextLength();
            // i is the character offset and j the part number. With length 2,500 and max 1,000 the
            // parts are 0 = [0,1000), 1 = [1000,2000) and 2 = [2000,2500).
            for (int i = 0, j = 0; i < length; i += max, j++) {
                final int upperBound = Math.min(max + i, length);
                final String text = sqltext.substring(i, upperBound);
                logger.trace("{}({}, {}) = [{}], p = {}, len = {}, stmt_start = {}, stmt_end = {}, line_num = {}, proc_id = {}",
                        aHash, i, upperBound, text, j, text.length(), aWaitEvent.getStatementStartOffset(),
                        aWaitEvent.getStatementEndOffset(), aWaitEvent.getLineNumber(), aWaitEvent.getProcedureName());
                
                SQLTextBlock sqlTextBlock = null;
                // Only part 0 carries the truncated flag, statement offsets, procedure name and
                // line number; later parts hold text alone.
                if (j == 0) {
                    sqlTextBlock = new SQLTextBlock(aHash, j, text, aWaitEvent.isSqlTextTruncated(),
                            aWaitEvent.getStatementStartOffset(), aWaitEvent.getStatementEndOffset(),
                            aWaitEvent.getProcedureName(), aWaitEvent.getLineNumber());
                } else {
                    sqlTextBlock = new SQLTextBlock(aHash, j, text);
                }
                result.add(sqlTextBlock);
            }
        } else {
            // Empty text still yields one part 0 row, with truncated false, so the statement's
            // offsets and procedure data are stored.
            result.add(new SQLTextBlock(aHash, 0, sqltext, false,
                    aWaitEvent.getStatementStartOffset(), aWaitEvent.getStatementEndOffset(),
                    aWaitEvent.getProcedureName(), aWaitEvent.getLineNumber()));
        }
        return result;
    }

    /**
     * The part length comes from repository parameters and depends on whether the server uses
     * double-byte characters, so the same text may split differently between servers.
     */
    private int getMaxSqlTextLength() {
        if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
            return getParameterService().getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        } else {
            return getParameterService().getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        }
    }

    private void insertSQLTextBlockBatch(final List<SQLTextBlock> sqlTextBlocks) {
        // The timestamp is taken once, so every part in the batch gets the same D value.
        final Timestamp date = new Timestamp(System.currentTimeMillis());
        final int batchSize = sqlTextBlocks.size();
        final int total = verifyBatchInsertResults(getJdbcTemplate().batchUpdate(insertSqlText,
                new SQLTextBatchPreparedStatementSetter(sqlTextBlocks.iterator(), date)), batchSize);
        logger.trace("Inserted total sql text blocks this batch: {}", total);
    }

    /**
     * Insert sql text batch implementation
     * - from batch of SqlTextBlock objects, each at most the configured chunk length
     */
    private class SQLTextBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {

        /**
         * Spring's interruptible setter ends the batch when setValuesIfAvailable returns false.
         * The iterator is consumed once, so each setter instance serves a single batch.
         */
        private Iterator<SQLTextBlock> sqlTextBlockIterator;
        private Timestamp batchDate;

        public SQLTextBatchPreparedStatementSetter(final Iterator<SQLTextBlock> sqlTextBlockIterator, final Timestamp date) {
            this.sqlTextBlockIterator = sqlTextBlockIterator;
            this.batchDate = date;
        }

        @Override
        protected boolean setValuesIfAvailable(final PreparedStatement ps, final int i) throws SQLException {
            final boolean more = sqlTextBlockIterator.hasNext();
            if (more) {
                final SQLTextBlock sqlTextBlock = sqlTextBlockIterator.next();
                ps.setLong(1, sqlTextBlock.getHash());
                ps.setInt(2, sqlTextBlock.getPart());
                ps.setString(3, sqlTextBlock.getText());
                if (sqlTextBlock.getStatementStartOffset() != null) {
                    ps.setInt(4, sqlTextBlock.getStatementStartOffset());
                } else {
                    ps.setNull(4, Types.INTEGER);
                }
                if (sqlTextBlock.getStatementEndOffset() != null) {
                    ps.setInt(5, sqlTextBlock.getStatementEndOffset());
                } else {
                    ps.setNull(5, Types.INTEGER);
                }
                ps.setString(6, sqlTextBlock.getProcedureName());
                if (sqlTextBlock.getLineNumber() != null) {
                    ps.setInt(7, sqlTextBlock.getLineNumber());
                } else {
                    ps.setNull(7, Types.INTEGER);
                }
                // The flag is written as "Y" or NULL, which is what hasSqlTextAndSqlId tests with
                // a null check.
                ps.setString(8, sqlTextBlock.isTruncated() ? "Y" : null);
                ps.setTimestamp(9, batchDate);
            }
            return more;
        }
    }

    /**
     * Binds each map entry as (HASH, SQLID) with setObject, letting the driver pick the SQL types;
     * the batch ends when the iterator runs out.
     */
    private class SQLIdBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {

        private Iterator<Map.Entry<Long, String>> sqlIdMapIterator;

        public SQLIdBatchPreparedStatementSetter(final Iterator<Map.Entry<Long, String>> sqlIdMapIterator) {
            this.sqlIdMapIterator = sqlIdMapIterator;
        }

        @Override
        protected boolean setValuesIfAvailable(final PreparedStatement ps, final int i) throws SQLException {
            final boolean more = sqlIdMapIterator.hasNext();
            if (more) {
                final Map.Entry<Long, String> entry = sqlIdMapIterator.next();
                ps.setObject(1, entry.getKey());
                ps.setObject(2, entry.getValue());
            }
            return more;
        }
    }
    
    private String getRepoHint(final Parameter aDbParam) {
        // The repository parameter is read as text and trimmed, and only a hint that
        // SQLStatsDaoJdbc.isValidHint accepts for the repository type is returned; otherwise the
        // empty string tells initDao to use no hint.
        final String hint = getParameterService().getRepositoryParameterValue(aDbParam).toString();
        if (hint != null) {
            final String trimmed = hint.trim();
            if (SQLStatsDaoJdbc.isValidHint(getRepositoryDatabaseType(), trimmed)) {
                return trimmed;
            }
        }
        return "";
    }
}
