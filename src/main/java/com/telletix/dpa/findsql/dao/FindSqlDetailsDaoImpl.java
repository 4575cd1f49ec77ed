/*
 * Reads find-SQL details from the repository tables of one monitored database through
 * named-parameter JDBC, replacing the ${dbId} placeholder of each query with the database number
 * before running it. fetchSqlDetails and getDetailsForSingleSql run the same text and name
 * queries, plus the SQL id query for Oracle only, and write each row into a mutable builder as it
 * arrives. getSqlStatistics sums two tables over a half-open interval.
 * getAllDimensionsForTimeframe builds one lookup query per supported dimension from DimensionsDao
 * metadata, so setDimensionsDao must be called before that method, its only user.
 */
package com.telletix.dpa.findsql.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.telletix.dpa.common.data.DimensionsDao;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.FindSqlDimensionsResult;
import com.telletix.dpa.findsql.domain.FindSqlSearchResultItem;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsResult;
import com.telletix.dpa.findsql.domain.TextData;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Table names are built from the numeric dbId: the SQL texts (CONST), the wait time (CONSW) and
 * the statistics (CONSS) of each monitored database, with the names shared in CON_SQL_NAME.
 */
public class FindSqlDetailsDaoImpl extends AbstractRepositoryDao implements FindSqlDetailsDao {

    // Number of sql hashes read per query, so IN lists stay short on every repository type.
    private static final int SQL_HASH_BATCH_SIZE = 500;

    /**
     * Gives, per find-SQL dimension, the lookup table and columns; it stays null until
     * setDimensionsDao is called.
     */
    private DimensionsDao dimensionsDao;

    /**
     * One row per text piece; ordering by H and then P keeps the pieces of a hash together and in
     * sequence, which both text readers rely on when they append. SS and SE may be null.
     */
    @Language("SQL")
    private static final String SQL_TEXT = "select H, ST, PNAME, SS, SE from CONST_${dbId} where H in (:sqlIds) "
            + "order by H, P";

    /**
     * Names are kept in one shared table, so this query has no ${dbId} placeholder and runs
     * without substitution.
     */
    @Language("SQL")
    private static final String SQL_NAME = "select HASH, NAME from CON_SQL_NAME where HASH in (:sqlIds)";

    @Language("SQL")
    private static final String SQL_ORA_ID = "select HASH, SQLID from CON_ORASQLID_${dbId} where HASH in (:sqlIds)";

    /**
     * Both bounds are bound as Timestamps; D >= start and D < end make the interval half-open, so
     * two adjacent intervals never count the same row twice.
     */
    @Language("SQL")
    private static final String SQL_WAIT_TIME = "select SUM(QP)/100.0 from CONSW_${dbId} "
            + "where IZHO = :sqlHash and D >= :intervalStart and D < :intervalEnd";

    @Language("SQL")
    private static final String SQL_EXECUTIONS = "select SUM(EXECS) from CONSS_${dbId} "
            + "where H = :sqlHash and D >= :intervalStart and D < :intervalEnd";

    /**
     * The three names besides dbId are filled in by StrSubstitutor from dimension metadata, while
     * the interval stays bound as parameters; the subquery keeps only lookup ids that have
     * wait-time rows in the interval.
     */
    @Language("SQL")
    private static final String DIMENSION_VALUES = "select ${idColumn} as DIM_VALUE_ID, NAME as DIM_VALUE_NAME from ${lookupTable} "
            + "where ${idColumn} in (select ${dataColumn} from CONSW_${dbId} where D >= :intervalStart and D < :intervalEnd)";

    public void setDimensionsDao(DimensionsDao dimensionsDao) {
        this.dimensionsDao = dimensionsDao;
    }

    @Override
    public void fetchSqlDetails(int dbId, DatabaseType databaseType, Map<Long, FindSqlSearchResultItem.Builder> items,
                                Consumer<FindSqlSearchResultItem.Builder> itemBuilderFunction) {
        // Each batch runs its own queries. For example, 1,201 hashes give batches of 500, 500 and
        // 201; an empty map gives no batch, so no query runs.
        for (List<Long> hashes : batches(items.keySet())) {
            // This one source binds the batch list to :sqlIds and serves all three queries of the
            // batch.
            MapSqlParameterSource paramSource = new MapSqlParameterSource("sqlIds", hashes);

            // Rows come in piece order, so the text pieces of one hash are appended in order.
            getNamedParameterJdbcTemplate().query(replaceDbId(SQL_TEXT, dbId), paramSource, rs -> {
                // Finds the builder by the row's hash; the hashes queried are the keys of items.
                final FindSqlSearchResultItem.Builder item = items.get(rs.getLong("H"));
                item.appendSqlText(rs.getString("ST"));
                final Integer statementStart = JdbcUtils.getInteger(rs, "SS");
                final Integer statementEnd = JdbcUtils.getInteger(rs, "SE");
                // Bounds are set only when at least one of them is present, so a piece without
                // bounds leaves earlier values untouched; when only one is present, the other is
                // passed as null.
                if (!(statementStart == null && statementEnd == null)) {
                    item.withStatementStart(statementStart);
                    item.withStatementEnd(statementEnd);
                }
                // A null procedure name leaves the builder as it was, so a later piece without a
                // name does not clear one set by an earlier piece.
                final String procedureName = rs.getString("PNAME");
                if (procedureName != null) {
                    item.withProcedure(procedureName);
                }
            });

            // An expression lambda fits both the RowCallbackHandler and the ResultSetExtractor
            // overloads of query, so the cast selects the one that returns nothing.
            getNamedParameterJdbcTemplate().query(SQL_NAME, paramSource,
                (RowCallbackHandler) rs -> items.get(rs.getLong("HASH")).withSqlName(rs.getString("NAME")));

            // Only Oracle databases have SQL ids.
            if (databaseType == DatabaseType.ORACLE) {
                getNamedParameterJdbcTemplate().query(replaceDbId(SQL_ORA_ID, dbId), paramSource,
                    (RowCallbackHandler) rs -> items.get(rs.getLong("HASH")).withOracleId(rs.getString("SQLID")));
            }
        }

        // Runs after all batches, so the function sees each builder with every detail filled in; a
        // null function is skipped.
        if (itemBuilderFunction != null) {
            items.values().forEach(itemBuilderFunction);
        }
    }

    @Override
    public FindSqlStatisticsResult getSqlStatistics(int dbId, long sqlHash, long from, long to) {
        // from and to are epoch milliseconds turned into Timestamps; both statistics queries share
        // this source.
        MapSqlParameterSource paramSource = new MapSqlParameterSource()
                .addValue("sqlHash", sqlHash)
                .addValue("intervalStart", new Timestamp(from))
                .addValue("intervalEnd", new Timestamp(to));

        // Sums are null when the interval has no row, which counts as no wait time and no
        // execution.
        Number waitTime = getNamedParameterJdbcTemplate().queryForObject(replaceDbId(SQL_WAIT_TIME, dbId), paramSource, Number.class);
        Number executions = getNamedParameterJdbcTemplate().queryForObject(replaceDbId(SQL_EXECUTIONS, dbId), paramSource, Number.class);

        // For example, an interval with no rows gives a total wait time of 0.0 and 0 executions.
        return FindSqlStatisticsResult.builder()
                .withTotalWaitTime(waitTime != null ? waitTime.doubleValue() : 0)
                .withExecutions(executions != null ? executions.longValue() : 0)
                .build();
    }

    @Override
    public FindSqlDimensionsResult getAllDimensionsForTimeframe(int dbId, DatabaseType databaseType, OffsetDateTime start,
                                                                OffsetDateTime end) {
        // Rows of every dimension are added to this one result, so a timeframe without wait time
        // gives an empty result, not null.
        FindSqlDimensionsResult result = new FindSqlDimensionsResult();
        MapSqlParameterSource paramSource = new MapSqlParameterSource()
                .addValue("intervalStart", Timestamp.from(start.toInstant()))
                .addValue("intervalEnd", Timestamp.from(end.toInstant()));

        for (FindSqlDimension dimension : FindSqlDimension.values()) {
            // Dimensions the database type does not collect, or that have no names, are left out.
            if (!dimensionsDao.normalizedDataDimension(dimension).supportsDatabaseType(databaseType)) {
                continue;
            }
            DataDimension dataDimension = dimensionsDao.normalizedDataDimension(dimension).getDataDimension();
            // The lookup table name depends on both the database number and the database type.
            String lookupTable = dataDimension.getLookupTable(Integer.toString(dbId), databaseType);
            if (lookupTable == null) {
                continue;
            }
            // Map.of throws on null values, so the id and data column names must be non-null; the
            // lookup table has been checked above.
            String sql = StrSubstitutor.replace(DIMENSION_VALUES, Map.of(
                    "idColumn", dataDimension.getLookupIdColumn(),
                    "lookupTable", lookupTable,
                    "dataColumn", dataDimension.getDataColumn(databaseType),
                    "dbId", dbId));
            getNamedParameterJdbcTemplate().query(sql, paramSource,
                (RowCallbackHandler) rs -> result.addSearchResult(dimension, rs.getLong("DIM_VALUE_ID"), rs.getString("DIM_VALUE_NAME")));
        }
        return result;
    }

    @Override
    public TextData getDetailsForSingleSql(int dbId, DatabaseType databaseType, long sqlHash) {
        // Unlike fetchSqlDetails, one builder collects every row, as only one hash is queried.
        final TextData.Builder textData = TextData.builder(sqlHash);
        // A one-element list lets the :sqlIds IN queries shared with fetchSqlDetails run
        // unchanged.
        MapSqlParameterSource paramSource = new MapSqlParameterSource("sqlIds", List.of(sqlHash));

        getNamedParameterJdbcTemplate().query(replaceDbId(SQL_TEXT, dbId), paramSource, rs -> {
            // As in the summarizer, a text read from the repository is complete.
            textData.withNumberOfTextUpdates(0);
            textData.appendSqlText(rs.getString("ST"));
            final Integer statementStart = JdbcUtils.getInteger(rs, "SS");
            final Integer statementEnd = JdbcUtils.getInteger(rs, "SE");
            // Same rule as in fetchSqlDetails: bounds are set only when at least one of them is
            // present.
            if (!(statementStart == null && statementEnd == null)) {
                textData.withStatementStart(statementStart);
                textData.withStatementEnd(statementEnd);
            }
            // Set from every row, null included, so the value of the last piece is the one kept.
            textData.withProcedureName(rs.getString("PNAME"));
        });

        // A block lambda without a return fits only RowCallbackHandler, so no cast is needed here.
        getNamedParameterJdbcTemplate().query(SQL_NAME, paramSource, rs -> {
            textData.withSqlName(rs.getString("NAME"));
        });

        if (databaseType == DatabaseType.ORACLE) {
            getNamedParameterJdbcTemplate().query(replaceDbId(SQL_ORA_ID, dbId), paramSource, rs -> {
                textData.withOracleId(rs.getString("SQLID"));
            });
        }
        return textData.build();
    }

    /**
     * Fills only ${dbId}, so any other placeholder stays as written; with dbId 7, CONST_${dbId}
     * becomes CONST_7.
     */
    private static String replaceDbId(String sql, int dbId) {
        return StrSubstitutor.replace(sql, Map.of("dbId", dbId));
    }

    /**
     * Splits the hashes, in set iteration order, into lists of SQL_HASH_BATCH_SIZE, with the last
     * list possibly shorter.
     */
    private static List<List<Long>> batches(Set<Long> hashes) {
        List<List<Long>> batches = new ArrayList<>();
        List<Long> batch = new ArrayList<>();
        for (Long hash : hashes) {
            batch.add(hash);
            if (batch.size() == SQL_HASH_BATCH_SIZE) {
                batches.add(batch);
                batch = new ArrayList<>();
            }
        }
        // Keeps the remainder; without this check, an exact multiple of 500 hashes would add an
        // empty last batch.
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }
}
