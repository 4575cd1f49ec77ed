/*
 * Reads index-analysis results for one monitored database from repository tables whose names end
 * in that database's id, and turns the rows into advisor, recommendation, plan and workload
 * objects. Each method builds its SQL by substituting ${...} placeholders (database id, an
 * optional Oracle SQL id subquery, dialect phrases from the SQL translator). It binds parameters
 * in the same order as the resulting '?' marks and maps rows through the inherited JDBC template.
 * In CON_INDEX_ANALYSIS rows, a non-negative STEP_NUMBER marks a high-I/O plan step, while a
 * negative one points to the CONSPA advice row whose ID is its negation. Methods keep no state
 * between calls; per-call lists and maps gather rows before they are returned.
 */
package com.zaltadex.iwc.data.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PredicateType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.indexanalysis.domain.HighIOPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvice;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvisor;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexObject;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerDay;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.InefficientSqlOnTable;
import com.zaltadex.iwc.data.indexanalysis.domain.PlanAdvice;
import com.zaltadex.iwc.data.indexanalysis.domain.PlanStep;
import com.zaltadex.iwc.data.indexanalysis.domain.RecommendedIndexForSQL;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlExecutionDetails;
import com.zaltadex.iwc.data.indexanalysis.exceptions.TableDoesNotExistException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.explainplans.parser.PlanAdviceParser;
import com.zaltadex.iwc.utils.sql.DateTruncationType;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Every query targets tables suffixed with the id passed in through MonitoredDatabase (or an int
 * dbId), so one instance serves any monitored database. The repository dialect comes from the
 * inherited getSqlTranslator() and the connection from getJdbcTemplate().
 */
public class IndexAnalysisDaoImpl extends AbstractRepositoryDao implements IndexAnalysisDao {

	/**
	 * Number of most recent analysis days returned per table.
	 */
	private static final int LAST_N_DAYS_OF_RECOMMENDATIONS = 30;

	/**
	 * Compute avg data churn per day, respectively number of inserts plus delete operations, percentage, respective to total count of table rows
	 */
	private static final int LAST_N_MONITORING_DAYS_FOR_DATA_CHURN = 30;

	/**
	 * Per-SQL summary of one table on one analysis day. The inner query flags each row with a
	 * non-negative STEP_NUMBER as one high-I/O step, and the outer query sums those flags and
	 * SCORE per SQL hash, so advice rows also add to the score. ${fetchOracleSqlId} is either
	 * empty or FETCH_ORACLE_SQL_ID; binds are D then TABLE_ID.
	 */
	@Language("SQL") private static final String INEFFICIENT_SQL_ON_TABLE =
			"select t.SQLHASH as SQL_HASH, n.NAME as SQL_NAME, sum(t.HIGH_IO_STEP) as HIGH_IO_STEPS_COUNT, sum(t.SCORE) as SQL_SCORE ${fetchOracleSqlId} from (select ia.SQLHASH, case when ia.STEP_NUMBER >= 0 then 1 else 0 end as HIGH_IO_STEP, ia.SCORE as SCORE from CON_INDEX_ANALYSIS_${dbId} ia where ia.D = ? and ia.TABLE_ID = ? ) t left outer join CON_SQL_NAME n on n.HASH = t.SQLHASH group by t.SQLHASH, n.NAME";
	/**
	 * Scalar subquery appended to a select list. It refers to alias t, so callers whose query uses
	 * alias ia rewrite t.SQLHASH first. It must return at most one SQLID per hash for the
	 * surrounding query to run.
	 */
	@Language("SQL") private static final String FETCH_ORACLE_SQL_ID = ", (select SQLID as ORACLE_SQL_ID from CON_ORASQLID_${dbId} where HASH = t.SQLHASH) as ORACLE_SQL_ID";
	/**
	 * Number of distinct analysed SQLs per analysis day for one table, newest day first; the
	 * caller wraps it in a top-N filter.
	 */
	@Language("SQL") private static final String RECOMMENDATION_PER_DAY = "select ia.D as D, count(distinct SQLHASH) as QUERY_COUNT from CON_INDEX_ANALYSIS_${dbId} ia where ia.TABLE_ID = ? group by ia.D order by ia.D DESC";
	/**
	 * Looks up one fully qualified object by id and type code; the second bind selects the object
	 * type.
	 */
	@Language("SQL") private static final String FQ_TABLE_BY_ID = "select ID, ODATABASE, OSCHEMA, ONAME from CON_FQ_OBJECT_${dbId} fq where fq.ID = ? and fq.OTYPE = ?";
	/**
	 * Day totals for one SQL hash: reads are DREADS plus BGETS, and wait time is TIMESECS minus
	 * the matching blocking row's BLEETIMESECS (DIMENSIONTYPE 'S', same hour and period), with a
	 * missing blocking row counted as 0. ${truncDateTime} truncates DATEHOUR to its day before
	 * comparing with the bound timestamp, so all hourly rows of that day are summed together.
	 */
	@Language("SQL") private static final String SQL_EXECUTIONS_DETAILS = "select ss.SQLHASH, sum(ss.DREADS + ss.BGETS) ALL_READS, sum(ss.ROW_COUNT) ROW_COUNT, sum(ss.EXECS) EXECUTIONS, sum(ss.TIMESECS - coalesce(bs.BLEETIMESECS, 0)) as WAIT_TIME from CON_STATS_SUM_${dbId} ss left join CON_BLOCKING_SUM_${dbId} bs on bs.DATEHOUR = ss.DATEHOUR and bs.DIMENSIONID = ss.SQLHASH and bs.PERIOD = ss.PERIOD and bs.DIMENSIONTYPE = 'S' and bs.DIMENSIONID > 0 where ss.SQLHASH = ? and ${truncDateTime} = ? group by ss.SQLHASH";
	/**
	 * High-I/O steps (STEP_NUMBER >= 0) of one SQL on one table and day, ordered by plan then
	 * step. The left joins keep steps that have no predicate, index object or table summary.
	 * PERCENT_OF_TABLE_ROWS is null when the table row count is 0, which avoids a division by
	 * zero, and also null when no summary row matched.
	 */
	@Language("SQL") private static final String PLAN_STEPS =
			"select ia.PLANHASH, ia.STEP_NUMBER, ia.SCORE, ia.STEP_OPERATION, ia.STEP_OPTION, pp.PTYPE as PREDICATE_TYPE, pp.PTEXT as PREDICATE_TEXT, ia.STEP_ROWS, case when ts.TABLE_ROW_COUNT = 0 then null else ${percentOfTableRowsCast} end as PERCENT_OF_TABLE_ROWS, "
					+ "ia.PRED_WARNINGS_FLAG as F_PRED_WARN, ia.LOOKUP_FLAG as F_LOOKUP, ia.PARALLEL_FLAG as F_PARALLEL, ia.SPOOL_FLAG as F_SPOOL, fq.ODATABASE,fq.OSCHEMA, "
					+ "fq.ONAME,fq.OINDEX_TABLE from CON_INDEX_ANALYSIS_${dbId} ia left join CON_PLAN_PREDICATES_${dbId} pp on ia.PLANHASH = pp.PLANHASH and ia.STEP_NUMBER = pp.STEP_NUMBER "
					+ "left join CON_FQ_OBJECT_${dbId} fq on ia.INDEX_ID = fq.ID left join CON_IA_TABLE_SUMMARY_${dbId} ts on ia.TABLE_ID = ts.TABLE_ID and ia.D = ts.D where ia.SQLHASH = ? and ia.TABLE_ID = ? and ia.D = ? and "
					+ "ia.STEP_NUMBER >= 0 order by ia.PLANHASH, ia.STEP_NUMBER";
	/**
	 * One row per SQL hash and table that ran the plan, carrying its newest analysis day and
	 * summed score. ${timeRangeFilter} is either empty or adds two day bounds that are bound after
	 * the plan hash.
	 */
	@Language("SQL") private static final String LATEST_INDEX_RECOMMENDATION_BY_PLANHASH = "select max(ia.D) as ANALYSIS_DATE, ia.SQLHASH as SQL_HASH, (select NAME from CON_SQL_NAME where HASH = ia.SQLHASH) as SQL_NAME, sum(ia.SCORE) as SQL_SCORE, ia.TABLE_ID as TABLE_ID, fq.ODATABASE as TABLE_DATABASE, fq.OSCHEMA as TABLE_SCHEMA, fq.ONAME as TABLE_NAME${fetchOracleSqlId} from CON_INDEX_ANALYSIS_${dbId} ia left join CON_FQ_OBJECT_${dbId} fq on ia.TABLE_ID = fq.ID where ia.PLANHASH = ? ${timeRangeFilter} group by ia.SQLHASH, ia.TABLE_ID, fq.ODATABASE, fq.OSCHEMA, fq.ONAME";
	/**
	 * Other SQLs on the same table and day whose advice rows share the deduplication key of the
	 * reference advice, identified by plan hash and advice ID. Bind order as callers supply it: D,
	 * TABLE_ID, the excluded SQLHASH, one ':' for each ${adviceDeduplication} occurrence, then
	 * PLAN_HASH_VALUE and ID of the reference advice.
	 */
	@Language("SQL") private static final String SQL_PLANS_OTHER_SQLS =
			"select " +
					"    ia.SQLHASH as SQL_HASH, " +
					"    (select NAME from CON_SQL_NAME where HASH = ia.SQLHASH) as SQL_NAME, " +
					"    spa.ADVICE as ADVICE" +
					"	   ${fetchOracleSqlId} from CON_INDEX_ANALYSIS_${dbId} ia join CONSPA_${dbId} spa " +
					"on spa.PLAN_HASH_VALUE = ia.PLANHASH and spa.ID = (-1 * ia.STEP_NUMBER) " +
					"where ia.D = ? " +
					"  and ia.TABLE_ID = ? " +
					"  and ia.SQLHASH != ? " +
					"  and ia.STEP_NUMBER < 0 " +
					"  and ${adviceDeduplication} = (SELECT ${adviceDeduplication} from CONSPA_${dbId} where PLAN_HASH_VALUE = ? and ID = ?) " +
					"group by ADVICE, SQLHASH";
	/**
	 * Counts other SQLs per advice key. Grouping by key and SQLHASH leaves one row per pair, each
	 * with a count of 1, and the caller adds them up. The two ':' binds for the key expressions
	 * surround the three WHERE binds, following the textual order of the '?' marks.
	 */
	@Language("SQL") private static final String SQL_PLANS_OTHER_SQLS_COUNT =
			"select " +
					"    min(${adviceDeduplication}) as ADVICE, " +
					"    count(distinct ia.SQLHASH) as SQL_HASH_COUNT" +
					" from CON_INDEX_ANALYSIS_${dbId} ia join CONSPA_${dbId} spa " +
					"on spa.PLAN_HASH_VALUE = ia.PLANHASH and spa.ID = (-1 * ia.STEP_NUMBER) " +
					"where ia.D = ? " +
					"  and ia.TABLE_ID = ? " +
					"  and ia.SQLHASH != ? " +
					"  and ia.STEP_NUMBER < 0 " +
					"group by ${adviceDeduplication}, ia.SQLHASH";

	/**
	 * Keeps the most recent analysis days for the table. The inner query sorts days descending,
	 * and createTopNFilterQuery cuts it to LAST_N_DAYS_OF_RECOMMENDATIONS rows, so a table
	 * analysed on 45 days returns its latest 30. D is read as a timestamp and reduced to its local
	 * date.
	 */
	@Override
	public List<IndexRecommendationPerDay> getIndexRecommendationPerDay(MonitoredDatabase database, long tableFqId) {
		logger.trace("getIndexRecommendationPerDay: dbId={}, tableFqId={}", database.getId(), tableFqId);
		String sql = getSqlTranslator().createTopNFilterQuery(StrSubstitutor.replace(RECOMMENDATION_PER_DAY,
				Map.of("dbId", database.getId().toString())), LAST_N_DAYS_OF_RECOMMENDATIONS);

		return getJdbcTemplate().query(sql, new Object[] { tableFqId }, (rs, i) -> {
			return new IndexRecommendationPerDay(rs.getTimestamp("D").toLocalDateTime().toLocalDate(), rs.getInt("QUERY_COUNT"));
		});
	}

	/**
	 * time is bound with equality against the stored analysis day D, so it must match that value
	 * exactly. ORACLE_SQL_ID is read only when its subquery was substituted in, because otherwise
	 * the column is absent from the result.
	 */
	@Override
	public List<InefficientSqlOnTable> getInefficientSqlsOnTable(MonitoredDatabase database, long tableFqId, ZonedDateTime time, boolean showOracleSqlId) {
		logger.trace("getInefficientSqlsOnTable: dbId={}, tableFqId={}, dateTime={}, showOracleSqlId={}", database.getId(), tableFqId, time, showOracleSqlId);
		String sql = StrSubstitutor.replace(INEFFICIENT_SQL_ON_TABLE, Map.of(
				"dbId", database.getId().toString(),
				"fetchOracleSqlId", showOracleSqlId ? FETCH_ORACLE_SQL_ID : ""));
		Timestamp timestamp = DateTimeUtils.zdtToTimestamp(time);
		List<InefficientSqlOnTable> singleTableSqls = getJdbcTemplate().query(sql, new Object[] { timestamp, tableFqId },
				(rs, rowNum) -> new InefficientSqlOnTable(
						rs.getLong("SQL_HASH"),
						showOracleSqlId ? rs.getString("ORACLE_SQL_ID") : null,
						rs.getString("SQL_NAME"),
						rs.getInt("HIGH_IO_STEPS_COUNT"),
						rs.getLong("SQL_SCORE")));
		// Sorts by score descending, then by Oracle SQL id case-insensitively with nulls last,
		// then by SQL hash ascending. When showOracleSqlId is false every id is null, so the hash
		// alone breaks score ties. Example: scores 90, 90 and 40 with hashes 7, 3 and 1 give the
		// order 3, 7, 1.
		singleTableSqls.sort(Comparator.comparing(InefficientSqlOnTable::getSqlScore).reversed()
				.thenComparing(InefficientSqlOnTable::getOracleSqlId, Comparator.nullsLast(String::compareToIgnoreCase))
				.thenComparing(InefficientSqlOnTable::getSqlHash));
		return singleTableSqls;
	}

	/**
	 * Reads a table name using the 'T' type code. A blank database name becomes null through
	 * trimToNull, while schema and name pass through unchanged; the fourth ObjectName part is
	 * always null.
	 */
	@Override
	public ObjectName getFqTableById(MonitoredDatabase database, long fqTableId) {
		logger.trace("getFqTableById: dbId={}, fqTableId={}", database, fqTableId);
		String sql = StrSubstitutor.replace(FQ_TABLE_BY_ID, Map.of("dbId", database.getId().toString()));
		RowMapper<ObjectName> rowMapper = (rs, rowNum) -> {
			String databaseName = rs.getString("ODATABASE");
			String schema = rs.getString("OSCHEMA");
			String tableName = rs.getString("ONAME");

			return new ObjectName(StringUtils.trimToNull(databaseName), schema, tableName, null);
		};

		try {
			return getJdbcTemplate().queryForObject(sql, new Object[] { fqTableId, "T" }, rowMapper);
		} catch (EmptyResultDataAccessException e) {
			throw new TableDoesNotExistException("Requested table object was not found in repository.");
		}
	}

	/**
	 * Always returns an object: a hash with no statistics on that day yields all-zero details
	 * instead of null, because the extractor reads at most the single grouped row.
	 */
	@Override
	public SqlExecutionDetails getSqlExecutionDetails(MonitoredDatabase database, ZonedDateTime time, long sqlHash) {
		logger.trace("getSqlExecutionDetails: dbId={}, dateTime={}, sqlHash={}", database.getId(), time, sqlHash);
		String sql = StrSubstitutor.replace(SQL_EXECUTIONS_DETAILS, Map.of(
				"dbId", database.getId().toString(),
				"truncDateTime", getSqlTranslator().getDateTruncationPhrase("ss.DATEHOUR", DateTruncationType.DAY)));
		Timestamp timestamp = DateTimeUtils.zdtToTimestamp(time);
		SqlExecutionDetails details = getJdbcTemplate().query(sql, new Object[] { sqlHash, timestamp },
				rs -> {
					return rs.next()
						? new SqlExecutionDetails(rs.getLong("EXECUTIONS"), rs.getLong("ALL_READS"), rs.getLong("ROW_COUNT"), rs.getLong("WAIT_TIME"))
						: new SqlExecutionDetails(0, 0, 0, 0);
				});

		return details;
	}

	/**
	 * The whole day is fetched sorted by TABLE_SCORE descending, and only the first 250 rows are
	 * kept in memory, so the result is the 250 highest-scoring tables.
	 */
	@Override
	public List<IndexAdvice> getTableAdvisorData(MonitoredDatabase database, ZonedDateTime time) {
		logger.trace("getTableAdvisorData: dbId={}, dateTime={}", database.getId(), time);
		String sql = StrSubstitutor.replace("select TABLE_ID, TABLE_SCORE, ALARMLEVEL, ODATABASE, OSCHEMA, ONAME from CON_FQ_OBJECT_${dbId} o join CON_IA_TABLE_SUMMARY_${dbId} ts " +
						"on ts.TABLE_ID = o.ID where D = ? order by TABLE_SCORE desc",
				Map.of("dbId", database.getId().toString()));
		Timestamp timestamp = DateTimeUtils.zdtToTimestamp(time);

		RowMapper<IndexAdvice> rowMapper = (rs, rowNum) -> {
			long tableId = rs.getLong("TABLE_ID");
			double tableScore = rs.getDouble("TABLE_SCORE");
			String alarmLevel = rs.getString("ALARMLEVEL");
			String databaseName = rs.getString("ODATABASE");
			String schema = rs.getString("OSCHEMA");
			String tableName = rs.getString("ONAME");

			return new IndexAdvice(tableId, databaseName, schema, tableName, tableScore, AlarmLevel.fromString(alarmLevel));
		};

		Object[] params = { timestamp };

		// The guard keeps the inlined SQL string, rendered for the repository dialect, from being
		// built when trace logging is off.
		if (logger.isTraceEnabled()) {
			logger.trace(SQLUtils.getSqlString(sql, params, this.getRepositoryDatabaseType()));
		}

		List<IndexAdvice> adviceList = getJdbcTemplate().query(sql, params, rowMapper);
		return adviceList.stream().limit(250).collect(Collectors.toList());
	}

	/**
	 * date is turned into the start of that day in the JVM's default zone before binding, so it
	 * has to line up with how D is stored. Each advice's impact is parsed with the monitored
	 * database's type, not the repository's.
	 */
	@Override
	public List<RecommendedIndexForSQL> getRecommendedByOtherSqls(MonitoredDatabase database, long tableFqId, long sqlHash, long planHash, long stepNumber, LocalDate date, boolean showOracleSqlId) {
		String sql = StrSubstitutor.replace(SQL_PLANS_OTHER_SQLS, Map.of(
				"dbId", database.getId().toString(),
				"fetchOracleSqlId", showOracleSqlId ? FETCH_ORACLE_SQL_ID.replace("t.SQLHASH", "ia.SQLHASH") : "",
				"adviceDeduplication", getSqlTranslator().rightFrom("ADVICE")));
		Timestamp timestamp = DateTimeUtils.zdtToTimestamp(date.atStartOfDay(ZoneId.systemDefault()));
		List<RecommendedIndexForSQL> singleTableSqls = getJdbcTemplate().query(sql, new Object[] { timestamp, tableFqId, sqlHash, ":", ":", planHash, stepNumber },
				(rs, rowNum) -> new RecommendedIndexForSQL(
						rs.getLong("SQL_HASH"),
						rs.getString("SQL_NAME"),
						showOracleSqlId ? rs.getString("ORACLE_SQL_ID") : null,
						PlanAdviceParser.getIndexRecommendationFromAdvice(rs.getString("ADVICE"), database.getDatabaseType()).getImpact()));

		// reduce to one row per SQL_HASH
		Map<Long, RecommendedIndexForSQL> uniqueSqls = new HashMap<>();
		// Keeps, per SQL hash, the entry with the larger impact; on a tie the first one seen
		// stays. Example: hash 5 seen with impacts 20 and then 35 keeps 35. The returned list
		// follows HashMap order, not any sort.
		singleTableSqls.forEach(t -> uniqueSqls.merge(t.getSqlHash(), t,
				(RecommendedIndexForSQL t1, RecommendedIndexForSQL t2) -> (t2.getImpact() > t1.getImpact()) ? t2 : t1));

		return new ArrayList<>(uniqueSqls.values());
	}

	/**
	 * Returns advice key → number of distinct other SQLs recommending it. Example: key K seen for
	 * SQLs A and B yields rows (K, 1) and (K, 1), which merge into K → 2.
	 */
	@Override
	public Map<String, Integer> getRecommendedByOtherSqlsCount(MonitoredDatabase database, long tableFqId, long sqlHash, ZonedDateTime time) {
		String sql = StrSubstitutor.replace(SQL_PLANS_OTHER_SQLS_COUNT, Map.of(
				"dbId", database.getId().toString(),
				"adviceDeduplication", getSqlTranslator().rightFrom("ADVICE")));
		Timestamp timestamp = DateTimeUtils.zdtToTimestamp(time);
		Map<String, Integer> adviceCountMap = new HashMap<>();
		getJdbcTemplate().query(sql, new Object[] { ":", timestamp, tableFqId, sqlHash, ":"},
				(RowCallbackHandler) (rs) -> adviceCountMap.merge(
						rs.getString("ADVICE"),
						rs.getInt("SQL_HASH_COUNT"),
						(i1, i2) -> i1 + i2));

		return adviceCountMap;
	}

	@Override
	public List<IndexAdvisor> getTableAdvisorDataForSql(MonitoredDatabase database, ZonedInterval interval, long sqlHash) {
		logger.trace("getTableAdvisorDataForSql: dbId={}, sqlHash={}, interval={}", database.getId(), sqlHash, interval);
		String timeRange;
		// toDays() is 0 for any interval shorter than 24 hours. The short form takes every summary
		// day inside the interval. A longer interval uses only the newest analysis day in range on
		// which this SQL has rows. Example: 10:00–16:00 uses the range form, while a three-day
		// interval shows a single day.
		final boolean lessThanADay = Duration.between(interval.getStartTime(), interval.getEndTime()).toDays() == 0;
		if (lessThanADay) {
			timeRange = "ts.D >= ? and ts.D < ?";
		} else {
			timeRange = "ts.D = (select max(D) from CON_INDEX_ANALYSIS_${dbId} where D >= ? and D < ? and SQLHASH = ?)";
		}
		// The join to CON_INDEX_ANALYSIS limits tables to those this SQL touched on that day. The
		// group by collapses the many analysis rows per table into one.
		String sql = StrSubstitutor.replace("select ts.D, ts.TABLE_ID, o.ONAME, o.OSCHEMA, o.ODATABASE, ts.TABLE_SCORE, ts.ALARMLEVEL from CON_FQ_OBJECT_${dbId} o " +
						"join CON_IA_TABLE_SUMMARY_${dbId} ts on ts.TABLE_ID = o.ID join CON_INDEX_ANALYSIS_${dbId} ia on ia.TABLE_ID = ts.TABLE_ID and ts.D = ia.D " +
						"where ${timeRange} and ia.SQLHASH = ? group by ts.D, ts.TABLE_ID, o.ONAME, o.OSCHEMA, o.ODATABASE, ts.TABLE_SCORE, ts.ALARMLEVEL " +
						"order by ts.D desc, ts.TABLE_SCORE desc",
				Map.of(
						"timeRange", timeRange,
						"dbId", database.getId().toString()));

		// The short-range filter has only two date placeholders before ia.SQLHASH, so the spare
		// sqlHash is dropped there. The spare sqlHash is bound only when the subquery form
		// is used.
		Object[] params = {
				DateTimeUtils.zdtToTimestamp(interval.getStartTime()),
				DateTimeUtils.zdtToTimestamp(interval.getEndTime()),
				sqlHash, sqlHash
		};
		if (lessThanADay) {
			params = Arrays.copyOf(params, 3);
		}

		if (logger.isTraceEnabled()) {
			logger.trace(SQLUtils.getSqlString(sql, params, this.getRepositoryDatabaseType()));
		}

		// Group index advices per advisors run date (the same date on which table summary statistics was computed)
		Map<ZonedDateTime, List<IndexAdvice>> indexAdvisorsMap = new HashMap<>();

		// Rows are bucketed by D converted to ZonedDateTime, and each bucket becomes one
		// IndexAdvisor. Inside a bucket the SQL order (score descending) is kept because rows are
		// appended as read. The runs are then sorted newest first.
		getJdbcTemplate().query(sql, params, (rs) -> {
			IndexAdvice indexAdvice = new IndexAdvice(
					rs.getLong("TABLE_ID"),
					rs.getString("ODATABASE"),
					rs.getString("OSCHEMA"),
					rs.getString("ONAME"),
					rs.getDouble("TABLE_SCORE"),
					AlarmLevel.fromString(rs.getString("ALARMLEVEL")));

			List<IndexAdvice> indexAdviceList = indexAdvisorsMap.computeIfAbsent(
					DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("D")),
					time -> new ArrayList<>());
			indexAdviceList.add(indexAdvice);
		});

		return indexAdvisorsMap.entrySet().stream()
				.map(kv -> {
					IndexAdvisor indexAdvisorRun = new IndexAdvisor(kv.getKey());
					indexAdvisorRun.addIndexAdviceList(kv.getValue());
					return indexAdvisorRun;
				})
				.sorted(Comparator.comparing(IndexAdvisor::getAdvisorsRunDate).reversed())
				.collect(Collectors.toList());
	}

	/**
	 * Lists the raw advice strings of one SQL on one table and day, in whatever order the database
	 * returns them. The query's distinct removes repeats of the same (advice, plan hash, ID)
	 * triple.
	 */
	@Override
	public List<String> getAdvicesForSql(MonitoredDatabase database, long tableFqId, ZonedDateTime time, long sqlHash) {
		logger.trace("getAdvicesForSql: dbId={}, dbType={}, tableFqId={}, dateTime={}, sqlHash={}", database.getId().toString(), database.getDatabaseType(), tableFqId, time, sqlHash);

		String sql = buildAdvicesQuery(database, tableFqId, sqlHash);

		// Bind order must follow the placeholders built by buildAdvicesQuery: D, then TABLE_ID,
		// then SQLHASH.
		Object[] params = new Object[] { DateTimeUtils.zdtToTimestamp(time), tableFqId, sqlHash };
		if (logger.isTraceEnabled()) {
			logger.trace(SQLUtils.getSqlString(sql, params, this.getRepositoryDatabaseType()));
		}

		List<String> significantIndexDefinitionList = new ArrayList<>();

		getJdbcTemplate().query(sql, params, (RowCallbackHandler) rs -> significantIndexDefinitionList.add(rs.getString("ADVICE")));

		return significantIndexDefinitionList;
	}

	/**
	 * Groups advice by plan hash. Each PlanAdvice keeps the CONSPA ID as its plan hash id, so one
	 * plan can carry several advice entries.
	 */
	@Override
	public Map<Long, List<PlanAdvice>> getAdviceForSqlPerPlanHash(MonitoredDatabase database, long tableFqId, ZonedDateTime time, long sqlHash) {
		logger.trace("getAdviceForSqlPerPlanhash: dbId={}, dbType={}, tableFqId={}, dateTime={}, sqlHash={}", database.getId().toString(), database.getDatabaseType(), tableFqId, time, sqlHash);

		String sql = buildAdvicesQuery(database, tableFqId, sqlHash);

		Object[] params = new Object[] { DateTimeUtils.zdtToTimestamp(time), tableFqId, sqlHash };
		if (logger.isTraceEnabled()) {
			logger.trace(SQLUtils.getSqlString(sql, params, this.getRepositoryDatabaseType()));
		}

		Map<Long, List<PlanAdvice>> adviceListPerPlanHash = new HashMap<>();  // key: planHash

		getJdbcTemplate().query(sql, params, rs -> {
			Long planHashValue = rs.getLong("PLAN_HASH_VALUE");
			PlanAdvice planAdvice = new PlanAdvice(planHashValue, rs.getInt("PLAN_HASH_ID"), rs.getString("ADVICE"));
			List<PlanAdvice> adviceList = adviceListPerPlanHash.computeIfAbsent(planHashValue, key -> new ArrayList<>());
			adviceList.add(planAdvice);
		});
		return adviceListPerPlanHash;
	}

	/**
	 * With a null sqlHash the query adds SQLHASH to the select list and sorts by it, and rows are
	 * gathered into one advice list per SQL.
	 */
	@Override
	public Map<Long, List<String>> getAdvicesPerSql(MonitoredDatabase database, long tableFqId, ZonedDateTime time) {
		logger.trace("getAdvicesPerSql: dbId={}, dbType={}, tableFqId={}, dateTime={}", database.getId().toString(), database.getDatabaseType(), tableFqId, time);

		String sql = buildAdvicesQuery(database, tableFqId, null);

		Object[] params = new Object[] { DateTimeUtils.zdtToTimestamp(time), tableFqId };
		if (logger.isTraceEnabled()) {
			logger.trace(SQLUtils.getSqlString(sql, params, this.getRepositoryDatabaseType()));
		}

		Map<Long, List<String>> adviceListPerSqlHash = new HashMap<>(); // key: sqlHash

		getJdbcTemplate().query(sql, params, rs -> {
			Long sqlHash = rs.getLong("SQLHASH");
			String adviceString = rs.getString("ADVICE");
			List<String> adviceList = adviceListPerSqlHash.computeIfAbsent(sqlHash, key -> new ArrayList<>());
			adviceList.add(adviceString);
		});
		return adviceListPerSqlHash;
	}

	/**
	 * Passing both filters as null selects the per-table form. Only D is bound, and advice strings
	 * are grouped by TABLE_ID across the whole monitored database.
	 */
	@Override
	public Map<Long, List<String>> getAdvicesPerTable(MonitoredDatabase database, ZonedDateTime time) {
		logger.trace("getAdvicesPerTable: dbId={}, dateTime={}", database.getId().toString(), time);

		String sql = buildAdvicesQuery(database, null, null);

		Object[] params = new Object[] { DateTimeUtils.zdtToTimestamp(time) };
		if (logger.isTraceEnabled()) {
			logger.trace(SQLUtils.getSqlString(sql, params, this.getRepositoryDatabaseType()));
		}

		Map<Long, List<String>> adviceListPerTableFqId = new HashMap<>(); // key: tableFqId

		getJdbcTemplate().query(sql, params, rs -> {
			Long tableFqId = rs.getLong("TABLE_ID");
			String adviceString = rs.getString("ADVICE");
			List<String> adviceList = adviceListPerTableFqId.computeIfAbsent(tableFqId, key -> new ArrayList<>());
			adviceList.add(adviceString);
		});
		return adviceListPerTableFqId;
	}

	/**
	 * Builds one of three query shapes. A null tableFqId gives the per-table form, which adds
	 * TABLE_ID and orders by it. A tableFqId with a null sqlHash gives the per-SQL form, which
	 * adds SQLHASH and orders by it. When both are set the query covers one SQL, with no extra
	 * column or order. Placeholders appear as D, TABLE_ID, SQLHASH, and each null filter drops its
	 * placeholder, so callers bind only the non-null values. Advice rows are those with
	 * STEP_NUMBER < 0, joined to CONSPA by ID = -STEP_NUMBER (step -3 → ID 3).
	 */
	private String buildAdvicesQuery(MonitoredDatabase database, Long tableFqId, Long sqlHash) {
		String dbId = database.getId().toString();

		boolean reportPerTable = tableFqId == null;
		boolean reportPerSql = tableFqId != null && sqlHash == null;

		String sql = "select distinct " +
				(reportPerTable ? "a.TABLE_ID, " : "") +
				(reportPerSql ? "a.SQLHASH, " : "") +
				"spa.ADVICE, " +
				"spa.PLAN_HASH_VALUE, " +
				"spa.ID as PLAN_HASH_ID" +
				" from CON_INDEX_ANALYSIS_" + dbId + " a " +
				"join CONSPA_" + dbId + " spa " +
				"on spa.PLAN_HASH_VALUE = a.PLANHASH and spa.ID = (-1 * a.STEP_NUMBER) " +
				"where a.D = ? " +
				(tableFqId == null ? "" : "\tand a.TABLE_ID = ? ") +
				(sqlHash == null ? "" : "\tand a.SQLHASH = ? ") +
				"\tand a.STEP_NUMBER < 0 " +
				(reportPerTable ? "order by TABLE_ID" : "") +
				(reportPerSql ? "order by SQLHASH" : "");
		return sql;
	}

	/**
	 * Counts distinct SQL hashes per table on the day, over both step and advice rows. Tables with
	 * no rows that day are absent from the map rather than mapped to 0.
	 */
	@Override
	public Map<Long, Integer> getInefficientQueriesCounts(MonitoredDatabase database, ZonedDateTime time) {
		final String dbId = database.getId().toString();
		logger.trace("getInefficientQueries: dbId={}, dateTime={}", dbId, time);

		final String sql = "select TABLE_ID, count(distinct SQLHASH) INEFFICIENT_QUERY_COUNT from CON_INDEX_ANALYSIS_" + dbId + " where D = ? group by TABLE_ID";

		final Timestamp timestamp = DateTimeUtils.zdtToTimestamp(time);

		Object[] params = new Object[] { timestamp };
		if (logger.isTraceEnabled()) {
			logger.trace(SQLUtils.getSqlString(sql, params, this.getRepositoryDatabaseType()));
		}

		Map<Long, Integer> queriesCountMap = new HashMap<>();

		RowCallbackHandler callbackHandler = rs -> {
			long tableId = rs.getLong("TABLE_ID");
			int queriesCount = rs.getInt("INEFFICIENT_QUERY_COUNT");
			queriesCountMap.put(tableId, queriesCount);
		};

		getJdbcTemplate().query(sql, params, callbackHandler);
		return queriesCountMap;
	}

	/**
	 * Sums wait time per table for the SQLs analysed on that day. The first bind selects the
	 * analysed (TABLE_ID, SQLHASH) pairs, and the next two limit hourly stats to [time, start of
	 * next day). Hourly wait is TIMESECS minus BLEETIMESECS, with 0 when no blocking row exists;
	 * for example, 120 s with 20 s blocked adds 100 s. A SQL analysed on two tables adds its wait
	 * to both.
	 */
	@Override
	public Map<Long, Double> getWaitTime(MonitoredDatabase database, ZonedDateTime time) {
		final String dbId = database.getId().toString();
		logger.trace("getWaitTime: dbId={}, dateTime={}", dbId, time);

		final String sql = "select TABLE_ID, sum(WAIT_TIME) TOTAL_WAIT_TIME from (" +
				"select TABLE_ID, (TIMESECS - coalesce(BLEETIMESECS, 0)) WAIT_TIME from " +
				"CON_STATS_SUM_" + dbId + " ss join (" +
				" select distinct TABLE_ID, SQLHASH from CON_INDEX_ANALYSIS_" + dbId + " where D = ? ) ast " +
				"on ss.SQLHASH = ast.SQLHASH " +
				"left outer join CON_BLOCKING_SUM_" + dbId + " bs on " +
				"ss.DATEHOUR = bs.DATEHOUR and " +
				"ss.SQLHASH = bs.DIMENSIONID and " +
				"ss.PERIOD = bs.PERIOD and " +
				"bs.DIMENSIONTYPE = 'S' where ss.DATEHOUR >= ? and ss.DATEHOUR < ?" +
				" ) twt " +
				"group by TABLE_ID";
		final Timestamp timestamp = DateTimeUtils.zdtToTimestamp(time);
		// next day to collect wait time metrics for queries run on "time" date
		ZonedDateTime nextDay = DateTimeUtils.roundToBeginningOfNextDay(time);
		final Timestamp nextDayTimestamp = DateTimeUtils.zdtToTimestamp(nextDay);

		// The analysis-day filter on D and the lower DATEHOUR bound share the same timestamp.
		Object[] params = new Object[] { timestamp, timestamp, nextDayTimestamp };
		if (logger.isTraceEnabled()) {
			logger.trace(SQLUtils.getSqlString(sql, params, this.getRepositoryDatabaseType()));
		}

		Map<Long, Double> waitTimeMap = new HashMap<>();
		RowCallbackHandler callbackHandler = rs -> {
			long tableId = rs.getLong("TABLE_ID");
			double waitTime = rs.getDouble("TOTAL_WAIT_TIME");
			waitTimeMap.put(tableId, waitTime);
		};

		getJdbcTemplate().query(sql, params, callbackHandler);
		return waitTimeMap;
	}

	/**
	 * A null interval searches all days. Otherwise both ends are truncated to midnight and
	 * compared inclusively, so day 3 at 15:00 through day 5 at 09:00 covers days 3, 4 and 5. The
	 * plan hash is bound first because its placeholder comes before ${timeRangeFilter}.
	 */
	@Override
	public List<IndexRecommendationPerPlan> getLatestRecommendationsByPlan(MonitoredDatabase database, long planHash, ZonedInterval interval, boolean showOracleSqlId) {
		logger.trace("getLatestRecommendationsByPlan(monitoredDatabase = {}, planHash = {}, interval = {})", database, planHash, interval);

		String timeRangeFilter;
		Object[] params;
		if (interval != null) {
			timeRangeFilter = "and ia.D >= ? and ia.D <= ?";
			params = new Object[] {
					planHash,
					DateTimeUtils.zdtToTimestamp(interval.getStartTime().truncatedTo(ChronoUnit.DAYS)),
					DateTimeUtils.zdtToTimestamp(interval.getEndTime().truncatedTo(ChronoUnit.DAYS))};
		} else {
			timeRangeFilter = "";
			params = new Object[] { planHash };
		}

		// FETCH_ORACLE_SQL_ID is rewritten to reference ia, the only alias this query defines.
		String sql = StrSubstitutor.replace(LATEST_INDEX_RECOMMENDATION_BY_PLANHASH, Map.of(
				"dbId", database.getId().toString(),
				"fetchOracleSqlId", showOracleSqlId ? FETCH_ORACLE_SQL_ID.replace("t.SQLHASH", "ia.SQLHASH") : "",
				"timeRangeFilter", timeRangeFilter));

		List<IndexRecommendationPerPlan> recommendations = getJdbcTemplate().query(sql, params, (rs, rowNum) -> {
			IndexRecommendationPerPlan plan = new IndexRecommendationPerPlan()
					.setDbId(database.getId())
					.setDate(rs.getDate("ANALYSIS_DATE").toLocalDate())
					.setSqlHash(rs.getLong("SQL_HASH"))
					.setSqlName(rs.getString("SQL_NAME"))
					.setPlanHash(planHash)
					.setSqlScore(rs.getLong("SQL_SCORE"))
					.setFqTableId(rs.getLong("TABLE_ID"))
					.setDatabaseName(rs.getString("TABLE_DATABASE"))
					.setSchemaName(rs.getString("TABLE_SCHEMA"))
					.setTableName(rs.getString("TABLE_NAME"));
			if (showOracleSqlId) {
				plan.setOracleSqlId(rs.getString("ORACLE_SQL_ID"));
			}
			return plan;
		});

		// reversed() applies to the combined date-then-score comparator, giving the newest day
		// first and the higher score first within a day. The later keys stay ascending, with null
		// names and null Oracle ids placed last.
		recommendations.sort(
				Comparator.comparing(IndexRecommendationPerPlan::getDate)
						.thenComparing(IndexRecommendationPerPlan::getSqlScore).reversed()
						.thenComparing(IndexRecommendationPerPlan::getSqlName, Comparator.nullsLast(Comparator.naturalOrder()))
						.thenComparing(IndexRecommendationPerPlan::getOracleSqlId, Comparator.nullsLast(Comparator.naturalOrder()))
						.thenComparing(IndexRecommendationPerPlan::getSqlHash));
		return recommendations;
	}

	/**
	 * Builds one HighIOPlan per plan hash from the step rows. Every row produces a new PlanStep
	 * that is passed to addStep with that row's SCORE, so a step with several predicates arrives
	 * once per predicate row.
	 */
	@Override
	public List<HighIOPlan> getHighIOPlans(MonitoredDatabase database, long tableFqId, long sqlHash, ZonedDateTime time) {
		logger.trace("getHighIOPlans(dbId=[{}], tableFqId=[{}], sqlHash=[{}], dateTime=[{}])", database.getId(), tableFqId, sqlHash, time);
		String sql = StrSubstitutor.replace(PLAN_STEPS, Map.of(
				"dbId", database.getId().toString(),
				"percentOfTableRowsCast", getSqlTranslator().getConvertToDecimal("(100.0 * ia.STEP_ROWS) / ts.TABLE_ROW_COUNT", 38, 2)));
		Timestamp timestamp = DateTimeUtils.zdtToTimestamp(time);
		Map<Long, HighIOPlan> plans = new HashMap<>();
		getJdbcTemplate().query(sql, new Object[] { sqlHash, tableFqId, timestamp },
				(rs) -> {
					HighIOPlan plan = plans.computeIfAbsent(rs.getLong("PLANHASH"), HighIOPlan::new);
					// The percentage arrives already converted by the dialect to a decimal with
					// precision 38 and scale 2, and stays null wherever the SQL produced null.
					// Example: 250 step rows against 1000 table rows gives 25.00.
					BigDecimal percentOfTableRows = (BigDecimal) rs.getObject("PERCENT_OF_TABLE_ROWS");
					PlanStep step = new PlanStep(rs.getLong("STEP_NUMBER"), rs.getString("STEP_OPERATION"), rs.getString("STEP_OPTION"), rs.getLong("STEP_ROWS"), this.hasFlag(rs.getString("F_PRED_WARN")),
							this.hasFlag(rs.getString("F_LOOKUP")), this.hasFlag(rs.getString("F_PARALLEL")), this.hasFlag(rs.getString("F_SPOOL")), 
							new IndexObject(rs.getString("ODATABASE"), rs.getString("OSCHEMA"), rs.getString("ONAME"), rs.getString("OINDEX_TABLE")));
					step.setPercentOfTableRows(percentOfTableRows != null ? percentOfTableRows.doubleValue() : null);
					// Rows without a predicate type, which the left join produces, are still kept
					// as steps, just without a predicate.
					PredicateType type = PredicateType.fromString(rs.getString("PREDICATE_TYPE"));
					if (type != null) {
						step.addPredicate(type, rs.getString("PREDICATE_TEXT"));
					}
					// Each flag column must hold 'Y' or 'N'; hasFlag fails on any other value,
					// which stops the whole query.
					plan.addStep(step, rs.getDouble("SCORE"));
				});
		return new ArrayList<>(plans.values());
	}

	/**
	 * Each churn row gives inserts plus deletes, plus updates when includeUpdates is set, as a
	 * percentage of ROW_COUNT, or 0 when ROW_COUNT is 0. For example, 50 inserts and 30 deletes on
	 * 1000 rows give 8.0. The newest rows in [start, end) are averaged; with no rows, avg yields
	 * SQL null and the method returns null.
	 */
	@Override
	public Double getAverageDataChurn(MonitoredDatabase database, long tableFqId, ZonedInterval interval, boolean includeUpdates) {
		logger.trace("getAverageDataChurn(monitoredDatabase = {}, tableFqId = {}, interval = {}, includeUpdates = {})", database, tableFqId, interval, includeUpdates);
		//@formatter:off
		String innerQuery = "select ${truncationPhrase} as D, " +
				"\t\tcase when ROW_COUNT = 0 then 0 else (${updateDelta} INSERT_DELTA + DELETE_DELTA) * 1.0 / ROW_COUNT * 100.0 end as PERCENTAGE_OF_DELTAS  " +
				"\tfrom CON_TABLE_CHURN_${dbId}" +
				"\t\twhere OBJID = ? and D >= ? and D < ?" +
				"\t \torder by D desc";

		// The "* 1.0" in the expression keeps integer deltas from going through integer division.
		// For example, 80 / 1000 would otherwise truncate to 0.
		innerQuery = StrSubstitutor.replace(innerQuery,
				Map.of(
						"truncationPhrase", getSqlTranslator().getDateTruncationPhrase("D", TimeSliceInterval.ONE_DAY),
						"updateDelta", includeUpdates ? "UPDATE_DELTA +" : "",
						"dbId", database.getId().toString()));

		// The top-N filter counts rows ordered by the day-truncated D, not distinct days.
		String topQuery = getSqlTranslator().createTopNFilterQuery(
				innerQuery,
				LAST_N_MONITORING_DAYS_FOR_DATA_CHURN);
		//@formatter:on

		String sql = "select avg(PERCENTAGE_OF_DELTAS) from (" + topQuery + ") t";

		Object[] params = new Object[] { tableFqId, DateTimeUtils.zdtToTimestamp(interval.getStartTime()), DateTimeUtils.zdtToTimestamp(interval.getEndTime()) };
		return this.getJdbcTemplate().queryForObject(sql, params, Double.class);
	}

	/**
	 * Returns the most severe alarm level among the day's table summaries. The rank maps Critical
	 * to 1, Warning to 2 and anything else to 3, and the top-1 filter keeps the lowest rank. No
	 * rows for that day gives AlarmLevel.UNKNOWN. time is truncated to midnight in its own zone
	 * before it is converted to an instant.
	 */
	@Override
	public AlarmLevel getIaAlarmLevel(int dbId, ZonedDateTime time) {
		Timestamp timestamp = Timestamp.from(time.truncatedTo(ChronoUnit.DAYS).toInstant());
		//@formatter:off
		String sql = getSqlTranslator().createTopNFilterQuery("select ALARMLEVEL, case " +
				"when ALARMLEVEL = 'Critical' then 1 " +
				"when ALARMLEVEL = 'Warning' then 2 " +
				"when ALARMLEVEL = 'Normal' then 3 " +
				"else 3 " +
				"end " +
				"ALARM_RANK from CON_IA_TABLE_SUMMARY_" + dbId + " where D = ? order by ALARM_RANK ASC", 1);
		//@formatter:on
		Object[] params = new Object[] { timestamp };
		SqlRowSet set = getJdbcTemplate().queryForRowSet(sql, params);
		if (set != null && set.next()) {
			return AlarmLevel.fromString(set.getString("ALARMLEVEL"));
		}
		return AlarmLevel.UNKNOWN;
	}
	
	/**
	 * Maps each plan hash to the date of its stored plan, choosing the plan table prefix and the
	 * zero-row condition by database type. Any type other than Oracle, PostgreSQL and MySQL falls
	 * through to the default table. A null or empty list returns early, which also keeps an empty
	 * IN () out of the SQL.
	 */
	@Override
	public Map<Long, LocalDate> getPlanFetchDate(MonitoredDatabase database, List<Long> planHashValues) {
		if (planHashValues == null || planHashValues.isEmpty()) {
			return Collections.emptyMap();
		}
		boolean isOracle = database.getDatabaseType() == DatabaseType.ORACLE;
		String dbSpecificTableSuffix = "";
		String nodeColumnName = "";
		DatabaseType dbType = database.getDatabaseType();
		switch (dbType) {
		case ORACLE:
			dbSpecificTableSuffix = "CONPT_";
			nodeColumnName = "ID = 0";
			break;
		case POSTGRESQL:
			dbSpecificTableSuffix = "CONPPT_";
			nodeColumnName = "NODE_ID = 0";
			break;
		case MYSQL:
			dbSpecificTableSuffix = "CONMPT_";
			nodeColumnName = "NODE_ID = 0";
			break;
		default:
			dbSpecificTableSuffix = "CONSPT_";
			nodeColumnName = "PIECE = 0";
			break;
		}
		Integer dbId = database.getId();
		StringBuffer buffer = new StringBuffer();
		buffer.append("select ");
		buffer.append("PLAN_HASH_VALUE, TIMESTAMP");
		buffer.append(" from ");
		buffer.append(dbSpecificTableSuffix);
		buffer.append(dbId);

		buffer.append(" where PLAN_HASH_VALUE in (");
		// Hash values are Long numbers joined into the IN list as text rather than bound; for
		// example, [11, 42] gives "in (11,42)".
		buffer.append(planHashValues.stream().map(String::valueOf).collect(Collectors.joining(",")));
		buffer.append(") and ").append(nodeColumnName);

		String sql = buffer.toString();

		Map<Long,LocalDate> planHashWithDateMap = new HashMap<>();
		// When several rows share a plan hash, the last row read overwrites the earlier date.
		getJdbcTemplate().query(sql, (rs) ->  {
			planHashWithDateMap.put(rs.getLong("PLAN_HASH_VALUE"),rs.getTimestamp("TIMESTAMP").toLocalDateTime().toLocalDate());
		});
		return planHashWithDateMap;
	}

	/**
	 * Maps 'Y' and 'N', in either case, to true and false. Any other text throws
	 * IllegalArgumentException, and a null flag throws NullPointerException from toUpperCase.
	 */
	private boolean hasFlag(String flag) {
		switch (flag.toUpperCase()) {
			case "Y":
				return true;
			case "N":
				return false;
			default:
				throw new IllegalArgumentException("No such value is supported!");
		}
	}
}
