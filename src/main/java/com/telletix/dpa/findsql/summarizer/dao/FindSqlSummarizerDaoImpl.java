package com.telletix.dpa.findsql.summarizer.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.utils.sql.DateTruncationType;
import com.telletix.dpa.common.data.DimensionsDao;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.findsql.domain.DimensionData;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.TextData;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Table names are built from the numeric dbId, so each monitored database has its own CONTT,
 * CONSW, CONST and CON_ORASQLID tables.
 */
public class FindSqlSummarizerDaoImpl extends AbstractRepositoryDao implements FindSqlSummarizerDao {
    // Number of sql hashes fetched per batch, overridable by a system property.
    private static final int FETCH_SQL_HASH_DATA_BATCH_SIZE =
            Integer.getInteger("com.telletix.dpa.findsql.summarizer.dao.fetchsqlhashdata.batchsize", 25);

    private DimensionsDao dimensionsDao;

    @Language("SQL")
    private static final String SQL_TEXT = "select H, ST, PNAME, SS, SE from CONST_${dbId} where H in (:sqlIds) "
            + "order by H, P";

    @Language("SQL")
    private static final String SQL_NAME = "select HASH, NAME from CON_SQL_NAME where HASH in (:sqlIds)";

    @Language("SQL")
    private static final String SQL_ORA_ID = "select HASH, SQLID from CON_ORASQLID_${dbId} where HASH in (:sqlIds)";

    /**
     * Setter for dimensionsDao
     *
     * @param dimensionsDao dependent service.
     */
    public void setDimensionsDao(DimensionsDao dimensionsDao) {
        this.dimensionsDao = dimensionsDao;
    }

    /**
     * Find the date limit for backfill. This will be minimum of date from latest 'maxDays' days in the warehouse.
     *
     * @param dbId      - the database id
     * @param maxDays   - the number of latest days to consider
     * @return date-time of the min( date ) used for find sql backfill
     */
    @Override
    public LocalDateTime getBackFillCutoff(int dbId, int maxDays) {

        // Truncating to DAY makes the distinct list one row per published day, so maxDays counts
        // days rather than rows.
        final String truncatePhrase = getSqlTranslator().getDateTruncationPhrase("IEDX", DateTruncationType.DAY);
        String limitCutoffSql = null;
        // The limit syntax differs per repository type; an unsupported type leaves the SQL null
        // and the query call fails.
        switch (getRepositoryDatabaseType()) {
            case AZURESQLDB:
            case SQLSERVER:
                limitCutoffSql = "select min(datetimelimit) from ( "
                        + "select distinct top (:maxDays) " + truncatePhrase + " as datetimelimit from CONTT_" + dbId
                        + " with (nolock) where PUB='Y' order by datetimelimit desc"
                        + ") a";
                break;
            case ORACLE:
                // ROWNUM is applied in an outer select because it is assigned before ORDER BY;
                // filtering in the same select would pick arbitrary days.
                limitCutoffSql = "select min(datetimelimit) from ( "
                        + "select * from ( select distinct " + truncatePhrase + " datetimelimit from CONTT_" + dbId
                        + " where PUB='Y' order by datetimelimit desc) "
                        + "where ROWNUM <= :maxDays) a";
                break;
            case MYSQL:
                limitCutoffSql = "select min(datetimelimit) from ( "
                        + "select distinct " + truncatePhrase + " as datetimelimit from CONTT_" + dbId
                        + " where PUB='Y' order by datetimelimit desc limit :maxDays) a";
                break;
            default:
                break;
        }

        // With maxDays 3 and published days 10, 11, 12 and 13, the inner query keeps 13, 12 and
        // 11, and the result is the start of day 11.
        return getNamedParameterJdbcTemplate().queryForObject(limitCutoffSql,
                Map.of("maxDays", maxDays),
                (rs, rowNum) -> JdbcUtils.getLocalDateTime(rs, 1));
    }

    /**
     * Get a distinct list of hourly intervals to backfill from a given cutoff
     *
     * @param dbId                     - the database id
     * @param backfillHourCutoff - the limit used to find distinct {@code selectedBackfillHours}
     * @return List of {@link LocalDateTime} hourly interval
     */
    @Override
    public List<LocalDateTime> getBackFillHours(int dbId, LocalDateTime backfillHourCutoff) {

        // Hours are returned newest first, and only hours with a positive count on published rows
        // are included.
        String selectedBackfillHours = "select distinct "
                + getSqlTranslator().getDateTruncationPhrase("IEDX", DateTruncationType.HOUR)
                + " as backfillHour from CONTT_" + dbId + " tt where tt.CNT > 0 and tt.PUB = 'Y' "
                + "and :dateCutoff <= tt.IEDX " + "order by backfillHour desc";

        return getNamedParameterJdbcTemplate().query(selectedBackfillHours,
                Map.of("dateCutoff", Timestamp.valueOf(backfillHourCutoff)),
                (rs, rowNum) -> JdbcUtils.getLocalDateTime(rs, 1));
    }

    /**
     * Run backfill for a given hour.
     *
     * @param dbId          - the database id
     * @param databaseType        - the database type
     * @param hour              - hourly interval for backfill
     * @param topSqlLimit       - compute find sql backfill for a top "limit" of sql hash
     * @param sqlDataConsumer   - consumer receiving the {@link DimensionData} of each row
     * @return set of hash for that hour which successfully backfilled
     */
    @Override
    public Set<Long> runBackFill(int dbId, DatabaseType databaseType, LocalDateTime hour, int topSqlLimit,
            Consumer<DimensionData> sqlDataConsumer) {
        // Collects every hash passed to the consumer so the caller learns which hashes this hour
        // produced.
        Set<Long> processedHashes = new HashSet<>();

        // Map structure FindSqlDimension -> normalized column name in DB
        Map<FindSqlDimension, String> fsDimensionToNormalizedColumnMapping = Arrays.stream(FindSqlDimension.values())
                .filter(dim -> dimensionsDao.normalizedDataDimension(dim).supportsDatabaseType(databaseType))
                .collect(Collectors.toUnmodifiableMap(
                        Function.identity(),
                        dim -> dimensionsDao.normalizedDataDimension(dim)
                                .getDataDimension().getDataColumn(databaseType)
                ));

        // The window is half open, [hour, hour + 1h), so adjacent hours never count the same row
        // twice.
        getNamedParameterJdbcTemplate().query(
                getConswQuery(dbId, fsDimensionToNormalizedColumnMapping.values()),
                Map.of(
                        "topSqlLimit", topSqlLimit,
                        "intervalStart", Timestamp.valueOf(hour),
                        "intervalEnd", Timestamp.valueOf(hour.plusHours(1))),
                rs -> {
                    // An EnumMap keeps the dimension ids in enum order regardless of the column
                    // mapping's iteration order.
                    EnumMap<FindSqlDimension, Long> dimensionIds = new EnumMap<>(FindSqlDimension.class);
                    for (Map.Entry<FindSqlDimension, String> dimensionAndNormalizedColumnName : fsDimensionToNormalizedColumnMapping.entrySet()) {
                        FindSqlDimension dimension = dimensionAndNormalizedColumnName.getKey();
                        String normalizedColumnName = dimensionAndNormalizedColumnName.getValue();
                        dimensionIds.put(dimension, rs.getLong(normalizedColumnName));
                    }

                    // A hash appears once per distinct dimension combination, so the consumer can
                    // receive several rows for the same hash; the returned set removes duplicates.
                    final long hash = rs.getLong("IZHO");
                    final long datehour = rs.getTimestamp("DATEHOUR").getTime();
                    final double waitTime = rs.getDouble("WT");
                    sqlDataConsumer.accept(new DimensionData(hash, datehour, waitTime, dimensionIds));
                    processedHashes.add(hash);
                });

        return processedHashes;
    }

    /**
     * Builds the query summing wait time per hour and dimensions for the top sql hashes of the interval.
     *
     * @param dbId database Id
     * @param dimensionColumns columns storing id of the dimensions
     * @return single query as string instead of multiple querying.
     */
    @Language("SQL")
    private String getConswQuery(int dbId, Collection<String> dimensionColumns) {
        // Column order here must match the GROUP BY, which reuses the same joined string.
        final String dimensionColumnsStr = String.join(", ", dimensionColumns);

        final String dateHourTruncation = getSqlTranslator().getDateTruncationPhrase("D", DateTruncationType.HOUR);

        switch (getRepositoryDatabaseType()) {
            case AZURESQLDB:
            case SQLSERVER:
                // Wait time is SUM(QP)/100.0; a QP total of 250 gives 2.5. The divisor is a
                // decimal literal so integer sums are not truncated.
                return "select " + dateHourTruncation + " as DATEHOUR,"
                        + " SUM(QP)/100.0 as WT, "
                        + "IZHO, "
                        + dimensionColumnsStr
                        + " from CONSW_" + dbId + " SW with (nolock),"
                        + " (select top (:topSqlLimit) IZHO as SQL_HASH "
                        + " from CONSW_" + dbId + " with (nolock) "
                        + " where D >= :intervalStart and D < :intervalEnd "
                        + " group by IZHO "
                        + " order by sum(QP) desc ) as tophashes"
                        + " where D >= :intervalStart and D < :intervalEnd"
                        + " and SW.IZHO = tophashes.SQL_HASH"
                        + " group by " + dateHourTruncation + ", IZHO, " + dimensionColumnsStr
                        + " option (hash join)";
            case ORACLE:
                return "select " + dateHourTruncation + " DATEHOUR, SUM(QP)/100.0 as WT, IZHO, "
                        + dimensionColumnsStr
                        + " from CONSW_" + dbId + " SW, "
                        + "(select SQL_HASH "
                        + " from (   select IZHO SQL_HASH"
                        + "   from CONSW_" + dbId
                        + "   where D >= :intervalStart and D < :intervalEnd"
                        + "   group by IZHO"
                        + "   order by sum(QP) desc  ) hashes"
                        + "  where ROWNUM <= :topSqlLimit ) tophashes"
                        + " where D >= :intervalStart and D < :intervalEnd"
                        + " and SW.IZHO = tophashes.SQL_HASH"
                        + " group by " + dateHourTruncation + ", IZHO, " + dimensionColumnsStr;

            case MYSQL:
                return "select " + dateHourTruncation + " as DATEHOUR,"
                        + " sum(QP)/100.0 as WT,"
                        + " IZHO, " + dimensionColumnsStr
                        + " from CONSW_" + dbId + " SW,"
                        + " (select IZHO as SQL_HASH " + " from CONSW_" + dbId
                        + "  where D >= :intervalStart and D < :intervalEnd"
                        + "  group by SQL_HASH"
                        + "  order by sum(QP) desc"
                        + " limit :topSqlLimit ) as tophashes"
                        + " where D >= :intervalStart and D < :intervalEnd"
                        + " and SW.IZHO = tophashes.SQL_HASH"
                        + " group by DATEHOUR, IZHO, " + dimensionColumnsStr;
            // Unlike getBackFillCutoff, an unknown repository type fails here before any query
            // runs.
            default:
                throw new IllegalStateException("Unsupported repository type");
        }
    }

    /**
     * Method to fill sql data attributes like sql text, statement text, procedure names
     *
     * @param dbId          - the database id
     * @param sqlDataConsumer - receives the built text data of each batch
     * @param sqlHashesOfBackfill - builders keyed by the sql hash for which sql data needs to be fetched.
     */
    @Override
    public void fetchSqlHashData(int dbId, Consumer<List<TextData>> sqlDataConsumer,
            Map<Long, TextData.Builder> sqlHashesOfBackfill) {

        // Positions are numbered 0, 1, 2, and so on, and position / batch size picks the group;
        // with the default of 25, entries 0 to 24 form group 0 and entries 25 to 49 form group 1.
        // The counter relies on a sequential stream.
        final AtomicInteger counter = new AtomicInteger();
        sqlHashesOfBackfill.entrySet().stream()
                .collect(Collectors.groupingBy(entry -> counter.getAndIncrement() / FETCH_SQL_HASH_DATA_BATCH_SIZE,
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                )
                .values()
                .forEach(hashes -> {
                    // Text and procedure are fetched first; the name and Oracle id queries only
                    // set extra fields on the same builders.
                    fetchSqlTextAndProcedure(dbId, hashes);
                    fetchSqlName(dbId, hashes);
                    fetchSqlOracleId(dbId, hashes);
                    sqlDataConsumer.accept(hashes.values().stream()
                            .map(TextData.Builder::build)
                            .collect(Collectors.toList()));
                });
    }

    /**
     * Rows are ordered by H and P, so text pieces of one hash are appended in piece order.
     */
    private void fetchSqlTextAndProcedure(int dbId, Map<Long, TextData.Builder> sqlHashesOfBackfill) {
        final String sqlText = StrSubstitutor.replace(SQL_TEXT, Map.of(
                "dbId", dbId));

        final Set<Long> hashes = sqlHashesOfBackfill.keySet();

        MapSqlParameterSource paramSource = new MapSqlParameterSource();
        paramSource.addValue("sqlIds", hashes);

        getNamedParameterJdbcTemplate().query(sqlText, paramSource,
                rs -> {
                    // Every returned H is one of the requested keys, so the builder lookup finds
                    // an entry.
                    final TextData.Builder sqlData = sqlHashesOfBackfill.get(rs.getLong("H"));

                    // Reset the number of text updates
                    sqlData.withNumberOfTextUpdates(0);

                    // append sql text
                    sqlData.appendSqlText(rs.getString("ST"));

                    // Only set the statement bounds when at least one of them is present
                    final Integer statementStart = JdbcUtils.getInteger(rs, "SS");
                    final Integer statementEnd = JdbcUtils.getInteger(rs, "SE");
                    // When both bounds are null, bounds set by an earlier piece are kept;
                    // otherwise both are overwritten, even if one of them is null.
                    if (!(statementStart == null && statementEnd == null)) {
                        sqlData.withStatementStart(statementStart);
                        sqlData.withStatementEnd(statementEnd);
                    }

                    // set procedure name
                    final String pName = rs.getString("PNAME");
                    if (pName != null) {
                        sqlData.withProcedureName(pName);
                    }
                });
    }

    /**
     * SQL_NAME has no dbId placeholder, so the substitution leaves the text unchanged.
     */
    private void fetchSqlName(int dbId, final Map<Long, TextData.Builder> sqlHashesOfBackfill) {
        final String sqlName = StrSubstitutor.replace(SQL_NAME, Map.of(
                "dbId", dbId));

        final Set<Long> hashes = sqlHashesOfBackfill.keySet();

        MapSqlParameterSource paramSource = new MapSqlParameterSource();
        paramSource.addValue("sqlIds", hashes);

        getNamedParameterJdbcTemplate().query(sqlName, paramSource,
                rs -> {
                    // Get sql name
                    final TextData.Builder sqlData = sqlHashesOfBackfill.get(rs.getLong("HASH"));
                    sqlData.withSqlName(rs.getString("NAME"));
                });
    }

    private void fetchSqlOracleId(int dbId, final Map<Long, TextData.Builder> sqlHashesOfBackfill) {
        final String sqlOraId = StrSubstitutor.replace(SQL_ORA_ID, Map.of(
                "dbId", dbId));

        final Set<Long> hashes = sqlHashesOfBackfill.keySet();

        MapSqlParameterSource paramSource = new MapSqlParameterSource();
        paramSource.addValue("sqlIds", hashes);

        getNamedParameterJdbcTemplate().query(sqlOraId, paramSource,
                rs -> {
                    // Get oracle id
                    final TextData.Builder sqlData = sqlHashesOfBackfill.get(rs.getLong("HASH"));
                    sqlData.withOracleId(rs.getString("SQLID"));
                });
    }
}
