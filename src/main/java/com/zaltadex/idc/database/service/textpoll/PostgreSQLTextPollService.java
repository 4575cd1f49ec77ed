/*
 * Supplies PostgreSQL statement text by reading query texts from pg_stat_statements, normalizing
 * them and matching them to wait events by SQL hash. init() builds the text query once from
 * parameters: a replaceable FROM clause, optional grouping, and an optional top-N limit by total
 * execution time. Each doTP cycle first resets per-cycle state in initTP, maps the cycle's events
 * through fetchAndMatch and queues matched hashes to the digest service, then runs the inherited
 * poll and always ends in finalizeTP. Within a cycle the texts are loaded once and matches
 * accumulate in matchedSqls, so doMapping and later getSQLText calls share them.
 */
package com.zaltadex.idc.database.service.textpoll;

import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.service.digest.PostgreSqlDigestServiceImpl;
import com.zaltadex.idc.database.service.postgres.PostgreSQLText;
import com.zaltadex.idc.database.service.postgres.PostgreSQLTextMatcher;
import com.zaltadex.idc.database.service.postgres.PostgreSQLTextMatcherStatisticsLogger;
import com.zaltadex.idc.database.service.postgres.PostgreSQLTextNormalizer;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.PostgreSqlVersionUtils;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.logging.PeriodicLogger;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class PostgreSQLTextPollService extends AbstractTextPollService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLTextPollService.class);
	private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(LOGGER);

	private static final String TEXT_POLL_QUERY_BASE = "SELECT query ";
	/**
	 * The default source; a database parameter can replace it with another FROM clause in init.
	 */
	private static final String TEXT_POLL_QUERY_FROM_CLAUSE = "FROM pg_stat_statements"; //Name "fakes" are allowed
	private static final String TEXT_POLL_QUERY_GROUP_BY = " GROUP BY query";
	private static final int DEFAULT_MAX_MATCH_RESULT_CACHE_SIZE = 5000;
	private static final int DEFAULT_MIN_TRUNCATED_SQL_LENGTH = 64;
	/**
	 * Passed as the SQL id to the digest queue because this service reports isSqlIdSupported as
	 * false.
	 */
	public static final String SQL_ID_UNUSED = "0";

	private PostgreSqlDigestServiceImpl digestService;
	private PostgreSQLTextNormalizer sqlTextNormalizer;
	private PostgreSQLTextMatcher sqlTextMatcher;
	/**
	 * Matches accumulated during one poll cycle, keyed by SQL hash; recreated by initTP, so it is
	 * null until initTP has run once.
	 */
	private Map<Long, PostgreSQLText> matchedSqls;
	private Set<PostgreSQLText> normalizedSqlTexts;
	/**
	 * Read from a database parameter in initTP and handed to the matcher on each match call.
	 */
	private Integer quickPollQuerySize;
	/**
	 * Guards initTP so per-cycle state is built once per cycle; finalizeTP sets it back to false.
	 */
	private boolean initialized;
	private boolean sqlTextsLoadedAndNormalized;
	private String textPollQuery;
	private boolean limitedSqlText;
	private boolean advancedLoggingEnabled;


	public void setDigestService(PostgreSqlDigestServiceImpl digestService) {
		this.digestService = digestService;
	}

	public void setSqlTextNormalizer(PostgreSQLTextNormalizer sqlTextNormalizer) {
		this.sqlTextNormalizer = sqlTextNormalizer;
	}

	@Override
	public void init() throws Exception {
		super.init();

		advancedLoggingEnabled = parameterService.getRepositoryParameterValue(Parameter.POSTGRESQL_SQL_MATCHER_LOGGING).getBoolean();

		sqlTextMatcher = new PostgreSQLTextMatcher(
				SystemPropertiesUtils.getIntProperty(
						"com.zaltadex.idc.database.service.postgres.maxMatchResultsCacheSize",
							  DEFAULT_MAX_MATCH_RESULT_CACHE_SIZE),
				SystemPropertiesUtils.getIntProperty(
						"com.zaltadex.idc.database.service.postgres.minTruncatedSqlLength",
							  DEFAULT_MIN_TRUNCATED_SQL_LENGTH),
				sqlTextNormalizer,
				advancedLoggingEnabled);

		final StringBuilder sqlSb = new StringBuilder();
		sqlSb.append(TEXT_POLL_QUERY_BASE);


		String fakeFromClause = parameterService.getDatabaseParameterValue(monitoredDatabaseProperties.getId(),
				Parameter.SQLTEXT_POSTGRESQL_FAKE_FROM_CLAUSE).getString();
		if (StringUtils.hasText(fakeFromClause)) {
			// A clause not starting with FROM, case-insensitive after trimming, gets "FROM "
			// prepended: "my_view" yields "SELECT query FROM my_view".
			sqlSb.append(fakeFromClause.trim().toUpperCase().startsWith("FROM") ? "" : "FROM ");
			sqlSb.append(fakeFromClause);
		} else {
			sqlSb.append(TEXT_POLL_QUERY_FROM_CLAUSE);
		}


		if (aggregateSqlTextOnInstance()) {
			sqlSb.append(TEXT_POLL_QUERY_GROUP_BY);
		}

		limitedSqlText = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLSTATS_LIMITED).getBoolean();
		// With grouping and a limit the query ends "GROUP BY query ORDER BY  SUM(col)  DESC LIMIT
		// ?"; grouping requires the aggregate because the ordering column is not grouped. The
		// placeholder is bound in getSqlTexts.
		if (limitedSqlText) {
			final String totalExecTimeColumn = PostgreSqlVersionUtils.getPgStatStatementsTotalExecTimeColumn(monitoredDatabaseProperties.getDatabaseVersion());
			sqlSb.append(" ORDER BY ");
			if (aggregateSqlTextOnInstance()){
				sqlSb.append(" SUM(").append(totalExecTimeColumn).append(") ");
			} else {
				sqlSb.append(totalExecTimeColumn);
			}
			sqlSb.append(" DESC LIMIT ?");
		}


		textPollQuery = sqlSb.toString();
	}


	@Override
	public synchronized long doTP() {
		try {
			// Returning before initTP means the finally block runs finalizeTP against state that
			// was never set up, which only resets flags.
			if (!isPgStatStatementsEnabled()) {
				return 0;
			}
			initTP();
			// Runs before the inherited poll so matched hashes are already queued to the digest
			// service and cached in matchedSqls.
			doMapping(sqlHashMap);

			return super.doTP();
		} finally {
			finalizeTP();
		}
	}

	@Override
	protected boolean isPartialTextPollSupported() {
		return true;
	}

	@Override
	protected boolean isIgnored(SQLWaitEvent se) {
		return false;
	}

	@Override
	public Map<Long, String> getSQLIds(List<SQLWaitEvent> sqlWaitEvents) {
		return Collections.emptyMap();
	}

	@Override
	public boolean isSqlIdSupported() {
		return false;
	}

	@Override
	public Map<Long, SQLWaitEvent> getSQLText(final List<SQLWaitEvent> sqlWaitEvents) {
		LOGGER.trace("Number of queries missing sql text: {}", sqlWaitEvents.size());
		// Collectors.toMap throws if two events share a hash, so callers must pass distinct
		// hashes.
		final Map<Long, SQLWaitEvent> sqlWaitEventsBySqlHash = sqlWaitEvents.stream()
				.collect(Collectors.toMap(SQLWaitEvent::getSqlHash, se -> se));
		final Map<Long, PostgreSQLText> matchedSqlTexts;
		if (!sqlWaitEvents.isEmpty()) {
			matchedSqlTexts = fetchAndMatch(sqlWaitEventsBySqlHash);

			final Map<Long, SQLWaitEvent> result = new HashMap<>();
			matchedSqlTexts.forEach((sqlHash, matchedSqlText) -> {
				try {
					LOGGER.trace("Found missing sql text for sqlHash [{}].", sqlHash);
					// A clone receives the text, leaving the caller's event untouched; a failed
					// clone drops that hash from the result and is only logged.
					SQLWaitEvent sqlWaitEvent = (SQLWaitEvent) sqlWaitEventsBySqlHash.get(sqlHash).clone();
					sqlWaitEvent.setSqlText(matchedSqlText.getSqlTextUserFriendly());
					sqlWaitEvent.setSqlTextTruncated(false);
					result.put(sqlHash, sqlWaitEvent);
				} catch (CloneNotSupportedException e) {
					PERIODIC_LOGGER.atError()
							.atInterval(3600000L)
							.withArguments(new Object[] { e })
							.log("SqlWaitEvent not implementing Cloneable.");
				}
			});
			return result;
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Fetches the normalized sql texts from the monitored database, matches them to the
	 * passed sql waits and injects the sql hash and sql text to digest service queue.
	 *
	 * @param sqlWaitEvents sql waits to process
	 * @return a map between sql hash and the matching sql text
	 */
	@VisibleForTesting
	Map<Long, PostgreSQLText> doMapping(final Map<Long, SQLWaitEvent> sqlWaitEvents) {
		// Unlike getSQLText, this returns the matched texts themselves rather than events, and
		// queues each match under a hash computed from its normalized text.
		Map<Long, PostgreSQLText> matchedSqlTexts = new HashMap<>();
		if (!sqlWaitEvents.isEmpty()) {
			matchedSqlTexts = fetchAndMatch(sqlWaitEvents);

			matchedSqlTexts.forEach((sqlHash, matchedSqlText) -> {
				digestService.addToQueue(sqlHash, SQL_ID_UNUSED, SQLHashUtils.getSQLHashForPostgreSQL(matchedSqlText.getSqlTextForSqlHash()));
			});
		}
		return matchedSqlTexts;
	}

	/**
	 * Gets sql texts and normalizes them, if they were not fetched and matched yet (lazy loading).
	 * Then matches them to the passed sql waits and returns the matched ones as intersection between
	 * sql texts (and previously matched sql waits) and the passed ones.
	 *
	 * @param sqlWaitEvents the input sql waits (e.g. sql waits with full sql text missing)
	 * @return the successfully matched sql texts
	 */
	private Map<Long, PostgreSQLText> fetchAndMatch(final Map<Long, SQLWaitEvent> sqlWaitEvents) {
		// The flag is set even when loading returned an empty set, so a failed or disabled fetch
		// is not retried until initTP resets it next cycle.
		if (!sqlTextsLoadedAndNormalized) {
			LOGGER.trace("Getting and normalizing the sql texts.");

			// fetch and normalize the texts
			normalizedSqlTexts = getSqlTexts();
		}
		sqlTextsLoadedAndNormalized = true;

		// perform matching
		final Map<Long, SQLWaitEvent> notYetMatchedSqls = sqlWaitEvents.entrySet().stream()
				.filter(entry -> !matchedSqls.containsKey(entry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

		LOGGER.trace("Finding matches for {} events.", notYetMatchedSqls.size());
		if (!notYetMatchedSqls.isEmpty()) {
			final Map<Long, PostgreSQLText> newMatches = sqlTextMatcher.findMatching(notYetMatchedSqls, normalizedSqlTexts, quickPollQuerySize, monitoredDatabaseProperties.getId());
			LOGGER.trace("Number of new matches found: {}", newMatches.size());
			// add new matches to matched sqls
			matchedSqls.putAll(newMatches);
		}

		// return those passed sqls, for which matching has been provided
		return matchedSqls.entrySet().stream()
				.filter(entry -> sqlWaitEvents.containsKey(entry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}


	/**
	 * Gets the sql texts from the performance monitored database.
	 *
	 * @return the normalized sql texts from the performance monitored database
	 */
	@VisibleForTesting
	Set<PostgreSQLText> getSqlTexts() {
		// Also checked here because this method can be called directly, outside doTP.
		if (!isPgStatStatementsEnabled()) {
			return Set.of();
		}
		try {
			final HashSet<PostgreSQLText> result = new HashSet<>();
			final RowCallbackHandler callbackHandler = rs -> {
				// Rows with a null query column are skipped; each text is normalized with the
				// monitored database id.
				if (rs.getString("query") != null) {
					result.add(sqlTextNormalizer.normalize(rs.getString("query"), this.getMonitoredDatabaseProperties().getId()));
				}
			};
			
			// Defaults to 0, which lets the driver use its own fetch size; the shared template's
			// fetch size is reset to 0 after the query.
			int fetchSize = Integer.parseInt(System.getProperty("com.zaltadex.idc.database.service.statspoll.postgres.fetchsize", "0"));
			logger.debug("In System.getProperty com.zaltadex.idc.database.service.statspoll.postgres.fetchsize [{}] ", fetchSize);

			getJdbcTemplate().setFetchSize(fetchSize);

			if (limitedSqlText) {
				int limitRows = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLSTATS_LIMITED_ROWS).getInteger();
				// Binds the row limit to the LIMIT placeholder that init appends only when
				// limitedSqlText is true, keeping query and parameters consistent.
				getJdbcTemplate().query(textPollQuery, callbackHandler, new Object[] { limitRows });
			} else {
				getJdbcTemplate().query(textPollQuery, callbackHandler);
			}
			getJdbcTemplate().setFetchSize(0);

			return result;
		} catch (final DataAccessException e) {
			// A missing pg_stat_statements relation is logged at info level and any other failure
			// at error level; either way an empty set is returned.
			if (doIgnore(e)) {
				LOGGER.info("pg_stat_statements disabled.");
			} else {
				LOGGER.error("Error getting data from pg_stat_statements.", e);
			}

			return Set.of();
		}
	}

	private boolean isPgStatStatementsEnabled() {
		return parameterService.getDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.POSTGRESQL_STAT_STATEMENTS_ENABLED).getBoolean();
	}

	private boolean doIgnore(final Exception e) {
		final SQLException sqlEx = ExceptionUtils.getRootSQLException(e);
		if (sqlEx != null) {
			final int errorCode = sqlEx.getErrorCode();
			// SQLState 42P01 is PostgreSQL's undefined_table; the extra checks on error code and
			// message restrict this to the pg_stat_statements relation.
			return "42P01".equals(sqlEx.getSQLState()) && errorCode == 0 && sqlEx.getMessage().contains("pg_stat_statements");
		} else {
			return false;
		}
	}


	@VisibleForTesting
	void initTP() {
		if (!this.initialized) {
			LOGGER.trace("Initializing stats poll for database id [{}]", this.monitoredDatabaseProperties.getId());

			// Fresh collections each cycle, so texts and matches from the previous cycle are never
			// reused.
			this.matchedSqls = new HashMap<>();
			this.normalizedSqlTexts = new HashSet<>();
			this.sqlTextsLoadedAndNormalized = false;

			this.quickPollQuerySize = this.parameterService.getDatabaseParameterValue(this.monitoredDatabaseProperties.getId(),
					Parameter.POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE).getInteger();

			this.initialized = true;
		}
	}

	private void finalizeTP() {
		if (advancedLoggingEnabled) {
			try {
				// Runs after each doTP, including early returns, when advanced matcher logging is
				// enabled; logging failures are caught so they cannot escape doTP.
				PostgreSQLTextMatcherStatisticsLogger.logMatchingStatistics();
			} catch (Exception e) {
				LOGGER.error("Can't log statistics", e);
			}
		}

		if (initialized) {
			// Clearing the flag makes the next cycle's initTP reload texts and discard old
			// matches.
			initialized = false;
		}
	}

	@VisibleForTesting
	void setSqlTextMatcher(PostgreSQLTextMatcher sqlTextMatcher) {
		this.sqlTextMatcher = sqlTextMatcher;
	}


	private boolean aggregateSqlTextOnInstance() {
		return parameterService.getDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.POSTGRESQL_AGGREGATE_SQLTEXT_ON_INSTANCE).getBoolean();
	}
}
