/*
 * Reads blocking data from the per-database wait table CONSW_<dbId> over a time window that
 * includes its start and excludes its end. When unpublished data is excluded, the window is also
 * capped at the largest IEDX in CONTT_<dbId> with PUB='Y'. Each public method builds its own SQL
 * text, binds the window bounds as TIMESTAMP Calendars and runs it through the JdbcTemplate from
 * the base class. getLockingSessionRows streams rows into a size-limited collection,
 * getBlockingOverview aggregates counts and times in one query, and findMostRecentActivity finds
 * when a session was last sampled. Nothing is shared between calls; each call builds its own
 * handler and results.
 */
package com.zaltadex.iwc.locking.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.locking.BlockingOverview;
import com.zaltadex.iwc.locking.LastActivityMap;
import com.zaltadex.iwc.locking.LockingSessionRow;
import com.zaltadex.iwc.locking.LockingSessionRowCollection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class LockingDaoImpl extends AbstractRepositoryDao implements LockingDao {

	public LockingDaoImpl() {
	}

	/**
	 * Selects only rows where BLER or BLEE is set and returns QP divided by 100.0 as WAITTIME. The
	 * ordering by D matters: the capacity handling in getLockingSessionRows depends on rows
	 * arriving in timestamp order. The tab before "and" is the only separator between that clause
	 * and the previous one.
	 */
	private String getLockingQuery(Integer dbId, boolean includeUnpublished) {
		StringBuffer query = new StringBuffer();

		query.append(
				"select D,VDSI,XCUW,UDPW,PWMY,IZHO,HGOB,KEEQ,IXOY,DBML,RMAL,ORPH,CTFL,QP/100.0 WAITTIME,BLER,BLEE from CONSW_");
		query.append(dbId);
		query.append(" where D >= ? and D < ?");
		if (!includeUnpublished) {
			query.append(" and D <= (select max(IEDX) from CONTT_").append(dbId).append(" where PUB='Y')");
		}
		query.append("\tand ((BLER is not null) or (BLEE is not null)) order by D");

		return query.toString();
	}

	@Override
	public LockingSessionRowCollection getLockingSessionRows(MonitoredDatabase database, final long startTime,
			final long endTime, Map<DataDimension, String> dimensionaValues, boolean includeUnpublished) {
		// The database ID becomes part of the table names, so each monitored database reads its
		// own CONSW_ and CONTT_ tables.
		final String lockingQuery = getLockingQuery(database.getId(), includeUnpublished);

        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(startTime);
        
        Calendar end = new GregorianCalendar();
        end.setTimeInMillis(endTime);

		// The order matches the placeholders "D >= ?" and "D < ?", so startTime is inclusive and
		// endTime exclusive.
		Object[] queryArgs = { start, end };
		int[] queryArgTypes = { Types.TIMESTAMP, Types.TIMESTAMP };
		
		DatabaseType databaseType = database.getDatabaseType();

		// The collection is created with the database's row limit, which drives
		// isCollectionAtCapacity in the handler below.
		final LockingSessionRowCollection sessionRowCollection = new LockingSessionRowCollection(dimensionaValues, database.getMaximumNumberOfLockingRowsToProcess());
		
		getJdbcTemplate().query(lockingQuery, queryArgs, queryArgTypes, new RowCallbackHandler() {
			
			// These fields belong to this handler instance, so they persist across the rows of one
			// query and start fresh on every call.
			private boolean ignoreFurtherProcessing = false;
			private long lastTimestamp = 0; 

			@Override
			public void processRow(ResultSet rs) throws SQLException {
				if(ignoreFurtherProcessing) {
					sessionRowCollection.incrementIgnoredRowCount();
					return;
				}
				
				// Once at capacity, only accept further rows with the same timestamp
				if(sessionRowCollection.isCollectionAtCapacity()) {
					// Example with a limit of 3 and timestamps t1, t2, t3, t3, t3, t4: the fourth
					// row (t3) arrives at capacity, records t3 and is still added, and the fifth
					// row (t3) is added as well. The t4 row is later than t3, so it sets the flag,
					// marks the data truncated and is counted as ignored. Every later row then
					// returns at the first check. A timestamp is therefore never split across the
					// cut.
					if(lastTimestamp == 0) {
						// Capture the timestamp of the first record that exceeds
						// the capacity of this collection
						lastTimestamp = rs.getTimestamp("D").getTime();
					} else {
						if(rs.getTimestamp("D").getTime() > lastTimestamp) {
							// A later timestamp than the first record beyond the
							// collection capacity: ignore all records from this one
							ignoreFurtherProcessing = true;
							sessionRowCollection.markDataAsTruncated();
							sessionRowCollection.incrementIgnoredRowCount();
							return;
						}
					}
				}
				
				// BLER and BLEE go to the row as raw strings, and either of them may be null.
				LockingSessionRow row = new LockingSessionRow(rs.getString("BLER"), rs.getString("BLEE"));
				
				row.setDimensionId(DataDimension.SESSION, rs.getString("VDSI"));
				row.setDimensionId(DataDimension.DBUSER, rs.getString("XCUW"));
				row.setDimensionId(DataDimension.PROGRAM, rs.getString("UDPW"));
				row.setDimensionId(DataDimension.MACHINE, rs.getString("PWMY"));
				row.setDimensionId(DataDimension.SQL, rs.getString("IZHO"));
				row.setDimensionId(DataDimension.WAIT, rs.getString("KEEQ"));

				// The following map to different dimensions depending on database.
				
				switch(databaseType) {
				case ORACLE:
					row.setDimensionId(DataDimension.OSUSER, rs.getString("IXOY"));
					row.setDimensionId(DataDimension.MODULE, rs.getString("DBML"));
					row.setDimensionId(DataDimension.ACTION, rs.getString("RMAL"));
					row.setDimensionId(DataDimension.PLAN, rs.getString("ORPH"));
					row.setDimensionId(DataDimension.FILE, rs.getString("CTFL"));
					row.setDimensionId(DataDimension.OBJECT, rs.getString("HGOB"));
					break;
				case DB2:
					row.setDimensionId(DataDimension.PARTITION, rs.getString("IXOY"));
					row.setDimensionId(DataDimension.DATABASE, rs.getString("DBML"));
					break;
				case SYBASE:			
					row.setDimensionId(DataDimension.DATABASE, rs.getString("IXOY"));
					row.setDimensionId(DataDimension.PROCEDURE, rs.getString("DBML"));
					break;
				case SQLSERVER:
				case AZURESQLMI:
					row.setDimensionId(DataDimension.DATABASE, rs.getString("IXOY"));
					row.setDimensionId(DataDimension.FILE, rs.getString("CTFL"));
					row.setDimensionId(DataDimension.DRIVE, rs.getString("RMAL"));
					break;
				case AZURESQLDB:
					row.setDimensionId(DataDimension.FILE, rs.getString("CTFL"));
					break;
				case MYSQL:
					row.setDimensionId(DataDimension.DATABASE, rs.getString("IXOY"));
					row.setDimensionId(DataDimension.WAIT_INSTRUMENT, rs.getString("RMAL"));
					row.setDimensionId(DataDimension.OPERATION, rs.getString("DBML"));
					row.setDimensionId(DataDimension.FILE, rs.getString("CTFL"));
					break;
				default:
					break;
				}
				
				// WAITTIME is already QP/100.0 from the query.
				row.setWaitTime(rs.getFloat("WAITTIME"));
				sessionRowCollection.addLockingSessionRow(row);
			}
		});

		return sessionRowCollection;
	}
	
	/**
	 * Each CONSW row is classified in the first union branch. A row with BLER but no BLEE counts
	 * as a blocking session under its own ID, with QP as blocker time. A row with BLEE counts as a
	 * blocked session under its own ID, with QP as blocked time; if BLEE is negative it also names
	 * its blocker, so BLEE -57 yields blocking session 57. The second branch adds, per (BLEE, D)
	 * pair with negative BLEE, one blocker row with the minimum QP. The outer select counts
	 * distinct IDs and divides the summed times by 100.0.
	 */
	private String getBlockingOverviewQuery(Integer dbId, boolean includeUnpublished) {
		StringBuilder overViewQuery = new StringBuilder();
		
		// The part of VDSI from the '.' on is stripped before converting it to an integer
		
		String sessionIdToIntegerCast = getSqlTranslator().getConvertToInteger(getSqlTranslator().getSubstringUpToCharExclusive("SW1.VDSI", '.'));
		
		overViewQuery.append("select ");
		overViewQuery.append(" count(distinct SWUNION.BlockingSession) as BlockingSessionCount, ");
		overViewQuery.append(" sum(SWUNION.BlockerWaitTime)/100.0  as TotalTimeBlocking, ");
		overViewQuery.append(" count(distinct SWUNION.BlockedSession) as BlockedSessionCount, ");
		overViewQuery.append(" sum(SWUNION.BlockedWaitTime)/100.0 as TotalTimeBlocked ");
		overViewQuery.append("from (");
		overViewQuery.append(" select ");
		overViewQuery.append("  case ");
		overViewQuery.append("   when SW1.BLEE is null and SW1.BLER is not null ");
		overViewQuery.append("    then " + sessionIdToIntegerCast + " ");
		overViewQuery.append("   else ");
		overViewQuery.append("    case ");
		overViewQuery.append("     when SW1.BLEE < 0 ");
		overViewQuery.append("      then -SW1.BLEE ");
		overViewQuery.append("     else ");
		overViewQuery.append("      null ");
		overViewQuery.append("    end ");
		overViewQuery.append("  end as BlockingSession, ");
		overViewQuery.append("  case ");
		overViewQuery.append("   when SW1.BLEE is null and SW1.BLER is not null ");
		overViewQuery.append("    then SW1.QP ");
		overViewQuery.append("   else ");
		overViewQuery.append("    0.0 ");
		overViewQuery.append("  end as BlockerWaitTime, ");
		overViewQuery.append("  case ");
		overViewQuery.append("   when SW1.BLEE is not null ");
		overViewQuery.append("    then " + sessionIdToIntegerCast + " ");
		overViewQuery.append("   else ");
		overViewQuery.append("    null ");
		overViewQuery.append("  end as BlockedSession, ");
		overViewQuery.append("  case ");
		overViewQuery.append("   when SW1.BLEE is not null ");
		overViewQuery.append("    then SW1.QP ");
		overViewQuery.append("   else ");
		overViewQuery.append("    0.0 ");
		overViewQuery.append("   end as BlockedWaitTime ");
		overViewQuery.append(" from ");
		overViewQuery.append("  CONSW_").append(dbId).append(" SW1 ");
		overViewQuery.append(" where ");
		overViewQuery.append("  SW1.D >= ? and SW1.D < ? and (SW1.BLEE is not null or SW1.BLER is not null) ");
		if (!includeUnpublished) {
			overViewQuery.append(" and SW1.D <= (select max(IEDX) from CONTT_").append(dbId).append(" where PUB='Y') ");
		}
		// UNION ALL keeps duplicates, so each sample time of a blocker known only through BLEE
		// contributes its minimum QP once to the blocker total.
		overViewQuery.append(" UNION ALL ");
		overViewQuery.append(" select ");
		overViewQuery.append("  -SW2.BLEE as BlockingSession, ");
		overViewQuery.append("  min(SW2.QP) as BlockerWaitTime, ");
		overViewQuery.append("  null as BlockedSession, ");
		overViewQuery.append("  0 as BlockedWaitTime ");
		overViewQuery.append(" from ");
		overViewQuery.append("  CONSW_").append(dbId).append(" SW2 ");
		overViewQuery.append(" where ");
		overViewQuery.append("  SW2.D >= ? and SW2.D < ? and SW2.BLEE < 0 ");
		// The unpublished cap is repeated here because each union branch filters CONSW_
		// separately.
		if (!includeUnpublished) {
			overViewQuery.append(" and SW2.D <= (select max(IEDX) from CONTT_").append(dbId).append(" where PUB='Y') ");
		}
		overViewQuery.append(" group by ");
		overViewQuery.append("  SW2.BLEE, SW2.D ");
		overViewQuery.append(") SWUNION");

		return overViewQuery.toString();
	}

	
	@Override
	public BlockingOverview getBlockingOverview(Integer dbId, long startTime, long endTime, boolean includeUnpublishedData) {
		String overviewQuery = getBlockingOverviewQuery(dbId, includeUnpublishedData);

		// Final copies let the anonymous mapper report the requested window on the returned
		// overview.
		final long effectiveStart = startTime;
        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(startTime);
        
        final long effectiveEnd = endTime;
        Calendar end = new GregorianCalendar();
        end.setTimeInMillis(endTime);
        
		// Start and end appear twice because each union branch has its own "D >= ? and D < ?"
		// pair, in that order.
		Object[] queryArgs = { start, end, start, end };
		int[] queryArgTypes = { Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, };

		long waypoint = System.currentTimeMillis();

		// An aggregate select without GROUP BY yields exactly one row even when nothing matches.
		// In that case the counts are 0 and the sums are SQL NULL, which getLong reads as 0.
		BlockingOverview overview = getJdbcTemplate().queryForObject(overviewQuery,queryArgs, queryArgTypes, new RowMapper<BlockingOverview>() {
			@Override
			public BlockingOverview mapRow(ResultSet rs, int rowNum) throws SQLException {
				if (rowNum > 1) {
					// Should only ever encounter a single blocking overview record.
					throw new IllegalStateException("Expected to process single row");
				}

				BlockingOverview overview = new BlockingOverview(effectiveStart, effectiveEnd,
						rs.getInt("BlockingSessionCount"),rs.getLong("TotalTimeBlocking"),
						rs.getInt("BlockedSessionCount"), rs.getLong("TotalTimeBlocked"));
				return overview;
			}
		});

		long elapsedMillis = System.currentTimeMillis() - waypoint;

		logger.trace("Blocking overview execution took {} milliseconds", elapsedMillis);
		logger.trace("{}", overview);
		
		return overview;

	}
	
	/**
	 * Idle blockers are looked up by BLEE, other sessions by VDSI, each within the same
	 * start-inclusive, end-exclusive window. The ${dbId} placeholder is filled in by
	 * StrSubstitutor with the database ID.
	 */
	@Override
	public LastActivityMap findMostRecentActivity(final MonitoredDatabase database, final String sessionId, long startTime, long endTime, boolean idleBlocker) {
		
		// Idle blockers are looked up by BLEE, other sessions by VDSI
		
		final String lastActiveTimeForIdleBlockerQuery = "select MAX(D) as D from CONSW_${dbId} where BLEE = ? AND D >= ? AND D < ?";
		String lastActiveTimeForOtherSessionsQuery;
		
		final DatabaseType dbType = database.getDatabaseType();
		switch(dbType) {
		case ORACLE:
			// Oracle groups by VDSI and orders by latest D, so several VDSI variants of one
			// session can come back, newest first.
			lastActiveTimeForOtherSessionsQuery = "select MAX(D) as D, VDSI from CONSW_${dbId} where (VDSI = ? or VDSI LIKE ?) AND (D >= ? AND D < ?) group by VDSI order by D desc";
			break;
		default:
			lastActiveTimeForOtherSessionsQuery = "select MAX(D) as D from CONSW_${dbId} where VDSI = ? AND D >= ? AND D < ?";
			break;
		}
		
		String sessionIdForQuery = null;
		String sql = null;
		
		if (idleBlocker) {
			// Invert the session ID to the format used in BLEE
			sessionIdForQuery = "-" + sessionId;
			sql = StrSubstitutor.replace(lastActiveTimeForIdleBlockerQuery, Map.of("dbId", database.getId()));
		} else {
			// On Oracle, session IDs with a suffix are matched as well
			
			sessionIdForQuery = sessionId;
			
			if (dbType == DatabaseType.ORACLE) {
				// This is only the LIKE pattern; the exact session ID is bound separately for the
				// first placeholder below.
				sessionIdForQuery = sessionId + ".%";
			}
			
			sql = StrSubstitutor.replace(lastActiveTimeForOtherSessionsQuery, Map.of("dbId", database.getId()));
		}

        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(startTime);
        
        Calendar end = new GregorianCalendar();
        end.setTimeInMillis(endTime);

		Object[] queryArgs;
		int[] queryArgTypes;
		
		// The Oracle query has four placeholders (exact VDSI, LIKE pattern, start, end); the other
		// queries have three.
		if (!idleBlocker && dbType == DatabaseType.ORACLE) {
			queryArgs = new Object[] { sessionId, sessionIdForQuery, start, end };
			queryArgTypes = new int[] { Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP };
		} else {
			queryArgs = new Object[] { sessionIdForQuery, start, end };
			queryArgTypes = new int[]{ Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP };
		}
		
		final List<LastActivityMap> lastActivities = new ArrayList<>();
		
		try {
			getJdbcTemplate().query(sql, queryArgs, queryArgTypes, new RowCallbackHandler() {
	
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					LastActivityMap mapping = new LastActivityMap();
					
					// Only the Oracle query selects VDSI; in the other cases the caller's session
					// ID is used.
					if (!idleBlocker && dbType == DatabaseType.ORACLE)
					{
						mapping.setVdsi(rs.getString("VDSI"));					
					} else {
						mapping.setVdsi(sessionId);
					}
					
					Timestamp ts = rs.getTimestamp("D");

					// The ungrouped MAX(D) queries return one row with a null D when nothing
					// matches, so the last active time is left unset in that case.
					if (ts != null) {
						mapping.setLastActiveTime(ts.getTime());
					}
					
					lastActivities.add(mapping);
				}
				
			});
		} catch (Exception e) {
			logger.warn("Error looking for idle blocker for session {}.", sessionId, e);
		}
		
		// This branch is reached when the query failed, or when the grouped Oracle query matched
		// nothing, since that query returns no rows rather than a null row.
		if (lastActivities.isEmpty()) {
			// No history found for the session.
			// Return an injected activity map with the earliest timestamp
			// possible, so the session
			// is considered idle
			
			LastActivityMap mapping = new LastActivityMap();
			mapping.setLastActiveTime(-1);
			mapping.setVdsi(sessionId);
			
			lastActivities.add(mapping);
		}
		
		// For Oracle this is the VDSI with the most recent D; the other queries produce a single
		// row, and the fallback adds a single entry.
		return lastActivities.get(0);
	}

}
