/*
 * Stores a Find SQL search request as a shared record and reads it back by database id and share
 * id. save takes a new key from the key generator, inserts one header row into CON_FIND_SQL_SHARE,
 * then turns each search dimension into its normalized dimension and batch-inserts one
 * CON_FIND_SQL_SHARE_DIM row per dimension and value id under that key. load reads the header row
 * and, only when it exists, reads the dimension rows and maps normalized dimensions back to search
 * dimensions to rebuild the request. dimensionsDao is injected by annotation, while
 * keyGeneratorDao must be set through its setter before save runs.
 */
package com.telletix.dpa.findsql.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.telletix.dpa.common.data.DimensionsDao;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.FindSqlSearchRequest;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;

import static com.zaltadex.ignite.common.utils.DateTimeUtils.toTimestamp;
import static com.zaltadex.ignite.common.utils.DateTimeUtils.zdtFromTimestamp;
import static com.telletix.dpa.findsql.domain.FindSqlSearchMode.fromCode;
import static java.sql.Statement.RETURN_GENERATED_KEYS;
import static java.sql.Types.BIGINT;
import static java.sql.Types.INTEGER;
import static java.sql.Types.VARCHAR;
import static java.util.Arrays.stream;

public class FindSqlShareDaoImpl extends AbstractRepositoryDao implements FindSqlShareDao {

    @Autowired
    private DimensionsDao dimensionsDao;

    private static final String SAVE_SEARCH = "insert into CON_FIND_SQL_SHARE (ID, DB_ID, START_TIME, END_TIME, SEARCH_MODE, ROW_LIMIT, QUERY) values (?,?,?,?,?,?,?)";

    private static final String SAVE_SEARCH_DIMENSIONS = "insert into CON_FIND_SQL_SHARE_DIM (SHARE_ID, DIM_ID, DIM_VALUE_ID) values (?,?,?)";

    private static final String LOAD_SEARCH = "select * from CON_FIND_SQL_SHARE where DB_ID = ? and ID = ?";

    private static final String LOAD_SEARCH_DIMENSIONS = "select DIM_ID, DIM_VALUE_ID from CON_FIND_SQL_SHARE_DIM where SHARE_ID = ?";

    /**
     * Not annotated for injection, so it stays null until setKeyGeneratorDao is called, and save
     * fails before writing anything.
     */
    private KeyGeneratorDao keyGeneratorDao;

    public void setKeyGeneratorDao(final KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @Override
    public long save(final FindSqlSearchRequest request) {
        // The key is taken before any insert so the same value can be written as ID in the header
        // and as SHARE_ID in every dimension row.
        final long shareId = keyGeneratorDao.generateKey("CON_FIND_SQL_SHARE", "ID");
        getJdbcTemplate().update(c -> {
            final PreparedStatement ps = c.prepareStatement(SAVE_SEARCH, RETURN_GENERATED_KEYS);
            ps.setLong(1, shareId);
            ps.setInt(2, request.getDbId());
            ps.setTimestamp(3, toTimestamp(request.getFrom()));
            ps.setTimestamp(4, toTimestamp(request.getTo()));
            ps.setString(5, request.getFindSqlSearchMode().getCode());
            ps.setInt(6, request.getLimit());
            // A missing search text is bound explicitly as a VARCHAR SQL NULL.
            if (request.getSearchText() == null) {
                ps.setNull(7, VARCHAR);
            } else {
                ps.setString(7, request.getSearchText());
            }
            return ps;
        });

        /*Set dimension values:*/
        final Map<NormalizedDataDimension, Set<Long>> dimensionValues = request.getDataDimensions()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(e -> dimensionsDao.normalizedDataDimension(e.getKey()), Map.Entry::getValue));
        // One row is written per value in each set, so a dimension with an empty set adds no rows;
        // for example {A:[1,2], B:[3]} gives three inserts sharing shareId. If two search
        // dimensions normalize to the same dimension, the toMap step above throws
        // IllegalStateException for the duplicate key.
        getJdbcTemplate()
                .batchUpdate(SAVE_SEARCH_DIMENSIONS, new FindSqlDimensionsBatchPreparedStatementSetter(shareId, dimensionValues));

        return shareId;
    }

    @Override
    public FindSqlSearchRequest load(final int dbId, final long shareId) {
        // Reverse lookup built on each call from every search dimension; if two of them normalize
        // to the same dimension, the one later in values() order wins.
        final Map<NormalizedDataDimension, FindSqlDimension> dimensionFromNormalized = new EnumMap<>(NormalizedDataDimension.class);
        stream(FindSqlDimension.values())
                .forEach(findSqlDimension ->
                        dimensionFromNormalized.put(dimensionsDao.normalizedDataDimension(findSqlDimension), findSqlDimension));

        //noinspection ConstantConditions
        return getJdbcTemplate().query(LOAD_SEARCH,
                new Object[]{
                        dbId,
                        shareId
                },
                new int[]{
                        INTEGER,
                        BIGINT
                },
                (ResultSetExtractor<FindSqlSearchRequest>) rs -> {
                    // Only the first matching header row is used, and the dimension query runs
                    // only once a header row is found.
                    if (rs.next()) {
                        final Map<FindSqlDimension, Set<Long>> dimensionValues = new EnumMap<>(FindSqlDimension.class);
                        // Rows are grouped into one set per search dimension, created on first
                        // use, so a repeated value id for the same dimension is kept once. A
                        // DIM_ID with no matching search dimension yields a null key, which
                        // EnumMap rejects with a NullPointerException.
                        getJdbcTemplate()
                                .query(LOAD_SEARCH_DIMENSIONS,
                                        new Object[]{shareId},
                                        (RowCallbackHandler) resultSet ->
                                                dimensionValues
                                                        .computeIfAbsent(
                                                                dimensionFromNormalized.get(NormalizedDataDimension.fromId(resultSet.getInt("DIM_ID"))),
                                                                findSqlDimension -> new HashSet<>()
                                                        )
                                                        .add(resultSet.getLong("DIM_VALUE_ID")));
                        // The stored times go through a zoned date-time to become offset
                        // date-times.
                        return new FindSqlSearchRequest(
                                rs.getInt("DB_ID"),
                                0,
                                rs.getInt("ROW_LIMIT"),
                                zdtFromTimestamp(rs.getTimestamp("START_TIME")).toOffsetDateTime(),
                                zdtFromTimestamp(rs.getTimestamp("END_TIME")).toOffsetDateTime(),
                                fromCode(rs.getString("SEARCH_MODE")),
                                rs.getString("QUERY"),
                                dimensionValues
                        );
                    } else {
                        // No share with that id under the given database yields null rather than
                        // an exception, so callers must check for it.
                        return null;
                    }
                });
    }

    /**
     * Flattens the dimension map into a fixed list of dimension and value pairs so the JDBC batch
     * can reach each row by index.
     */
    private static class FindSqlDimensionsBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private final long searchId;
        private final List<Map.Entry<NormalizedDataDimension, Long>> entries;

        FindSqlDimensionsBatchPreparedStatementSetter(final long searchId,
                                                      final Map<NormalizedDataDimension, Set<Long>> dimensionValues) {
            this.searchId = searchId;
            this.entries = dimensionValues
                    .entrySet()
                    .stream()
                    .flatMap(entry -> entry
                            .getValue()
                            .stream()
                            .map(value -> Map.entry(entry.getKey(), value)))
                    .collect(Collectors.toUnmodifiableList());
        }

        @Override
        public int getBatchSize() {
            // Zero when no dimension has any value, giving an empty batch.
            return entries.size();
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            // Spring calls this once for each index from 0 to getBatchSize() minus one, so i
            // always lies inside the list.
            final NormalizedDataDimension normalizedDataDimension = entries.get(i).getKey();
            final Long dimensionValueId = entries.get(i).getValue();
            ps.setLong(1, searchId);
            ps.setInt(2, normalizedDataDimension.getId());
            ps.setLong(3, dimensionValueId);
        }
    }
}
