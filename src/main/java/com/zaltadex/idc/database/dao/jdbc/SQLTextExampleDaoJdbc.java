/*
 * Stores and reads example SQL texts for statement hashes in the table CONST_EXAMPLE_<database
 * id>. insertSQLExampleBatch splits each example's text into parts via chunkSqlText, wraps each
 * part in a ChunkedSQLExample carrying its piece number, and writes all parts in one JDBC batch
 * through SQLExampleBatchPreparedStatementSetter. getExamplesForSqlHashes reads back only piece 0
 * rows, so each stored example is reported once per hash.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.SQLTextExampleDao;
import com.zaltadex.idc.database.service.sqlexample.SQLExample;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;

public class SQLTextExampleDaoJdbc extends AbstractDaoJdbc implements SQLTextExampleDao {

    @Override
    public Map<Long, Collection<Long>> getExamplesForSqlHashes(final List<Long> sqlHashes) {
        final Map<Long, Collection<Long>> result = new HashMap<>();
        // Hashes are queried in slices of 500 to bound the IN list. For example, 1,200 hashes run
        // three queries, over 500, 500 and 200 hashes; an empty list runs none and returns an
        // empty map.
        int chunkSize = 500;
        for (int i = 0; i < sqlHashes.size(); i += chunkSize) {
            final List<Long> chunk = sqlHashes.subList(i, Math.min(i + chunkSize, sqlHashes.size()));
            final String sql = "select SQLHASH, EXAMPLE_SQLHASH from CONST_EXAMPLE_" + getDatabaseId()
                    + " where SQLHASH in (:SQLHASHES) and PIECE = 0";
            final HashMap<String, List<Long>> paramValues = new HashMap<>();
            paramValues.put("SQLHASHES", chunk);
            new NamedParameterJdbcTemplate(getJdbcTemplate()).query(sql, paramValues, (RowCallbackHandler) rs -> {
                final Long sqlhash = rs.getLong(1);
                final Long exampleSqlhash = rs.getLong(2);
                // Results from every slice go into the same map, and a hash with several examples
                // collects all their example hashes in its list.
                result.computeIfAbsent(sqlhash, hash -> new ArrayList<>()).add(exampleSqlhash);
            });
        }
        return result;
    }

    @Override
    public void insertSQLExampleBatch(final List<SQLExample> batch) {
        // The capacity is only a starting size; texts longer than one part add more entries.
        final List<ChunkedSQLExample> chunkedSQLExamples = new ArrayList<>(batch.size());
        for (final SQLExample sqlExample : batch) {
            chunkedSQLExamples.addAll(chunkSqlText(sqlExample));
        }
        insertChunkedSQLExampleBatch(chunkedSQLExamples);
    }

    private int insertChunkedSQLExampleBatch(final List<ChunkedSQLExample> chunkedSQLExamples) {
        final Timestamp date = new Timestamp(System.currentTimeMillis());
        final int batchSize = chunkedSQLExamples.size();
        // The insert has no column list, so the seven values depend on the table's column order
        // and must match the setter's indexes 1 to 7.
        final String sqlTextExample = "insert into CONST_EXAMPLE_" + getDatabaseId() + " values (?,?,?,?,?,?,?)";
        final SQLExampleBatchPreparedStatementSetter pss = new SQLExampleBatchPreparedStatementSetter(chunkedSQLExamples.iterator(), date);
        final int total = verifyBatchInsertResults(getJdbcTemplate().batchUpdate(sqlTextExample, pss), batchSize);
        logger.trace("Inserted total sql text blocks this batch: {}", total);
        return total;
    }

    /**
     * Split sqlText into chunks that could be stored in RDBMS
     */
    private List<ChunkedSQLExample> chunkSqlText(final SQLExample sqlExample) {
        final List<ChunkedSQLExample> result = new ArrayList<>();
        final String sqltext = sqlExample.getExampleSqlText();
        final int length = sqltext.length();
        // Empty example text produces no parts, so such an example writes no row at all.
        if (length > 0) {
            final int max = getMaxSqlTextLength();
            // With length 2,500 and max 1,000 the pieces are 0 = [0,1000), 1 = [1000,2000) and 2 =
            // [2000,2500).
            for (int i = 0, j = 0; i < length; i += max, j++) {
                final int upperBound = Math.min(max + i, length);
                final String text = sqltext.substring(i, upperBound);
                logger.trace("{}({}, {}) = [{}], p = {}, len = {}", sqlExample.getSqlhash(), i, upperBound, text, j, text.length());
                result.add(new ChunkedSQLExample(sqlExample, text, j));
            }
        }
        return result;
    }

    private int getMaxSqlTextLength() {
        if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
            return getParameterService().getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        } else {
            return getParameterService().getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        }
    }

    /**
     * Insert sql text example batch implementation
     * - from batch of ChunkedSQLExample objects, each at most the configured chunk length
     */
    private class SQLExampleBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {

        private Iterator<ChunkedSQLExample> chunkedSQLExampleIterator;
        private Timestamp batchDate;

        public SQLExampleBatchPreparedStatementSetter(final Iterator<ChunkedSQLExample> chunkedSQLExampleIterator, final Timestamp date) {
            this.chunkedSQLExampleIterator = chunkedSQLExampleIterator;
            this.batchDate = date;
        }

        @Override
        protected boolean setValuesIfAvailable(final PreparedStatement ps, final int i) throws SQLException {
            final boolean more = chunkedSQLExampleIterator.hasNext();
            if (more) {
                final ChunkedSQLExample sqlTextExample = chunkedSQLExampleIterator.next();
                ps.setLong(1, sqlTextExample.getSqlhash());
                ps.setLong(2, sqlTextExample.getExampleSqlhash());
                ps.setInt(3, sqlTextExample.getPiece());
                ps.setInt(4, sqlTextExample.getRank());
                ps.setString(5, sqlTextExample.getExampleSqlText());
                // Only piece 0 stores the truncated flag as "Y"/"N" and the batch timestamp; later
                // pieces leave both NULL, so readers must take them from piece 0.
                if (sqlTextExample.getPiece() == 0) {
                    ps.setString(6, sqlTextExample.isTruncated() ? "Y" : "N");
                    ps.setTimestamp(7, batchDate);
                } else {
                    ps.setNull(6, Types.CHAR);
                    ps.setNull(7, Types.TIMESTAMP);
                }
            }
            return more;
        }

    }

    /**
     * Copies the hash, example hash, truncated flag and date from the source example, but holds
     * only one text part. The rank is set to 1, so every row written by this class has rank 1.
     */
    class ChunkedSQLExample extends SQLExample {

        int piece;

        ChunkedSQLExample(SQLExample sqlExample, String exampleText, int piece) {
            super(sqlExample.getSqlhash(), sqlExample.getExampleSqlhash(), exampleText, sqlExample.isTruncated());
            setRank(1);
            setPiece(piece);
            setDate(sqlExample.getDate());
        }

        public int getPiece() {
            return piece;
        }

        public void setPiece(int piece) {
            this.piece = piece;
        }

        @Override
        public String toString() {
            return "SqlExample [sqlhash=" + getSqlhash() + ", exampleSqlhash=" + getExampleSqlhash() + ", piece=" + getPiece() + ", rank=" + getRank()
                    + ", exampleSqlText=" + getExampleSqlText() + ", truncated=" + isTruncated() + ", date=" + getDate() + "]";
        }
    }

}
