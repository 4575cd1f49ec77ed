/*
 * Holds SQL statistics timings and row summaries for one collection run, and analyze derives a
 * per-database analysis list that flags slow steps. analyze groups the raw timings by database id
 * and copies the total and query rows. It subtracts permit-wait times from the insert, prepare and
 * diff averages, sums the three permit waits into one row, and compares each row with per-database
 * thresholds from the parameter service. Step rows are flagged only when that database's total
 * passed its limit. analysis and the limited-row counts on StatsRow stay unset until analyze runs.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StatsInfo {
	private List<StatsTime> statsTimes;
	private List<StatsRow> statsRows;
	private List<StatsTime> analysis;
	private Timestamp startTime;
	private boolean repoUnderPowered = false;

	public StatsInfo(List<StatsTime> statsTimes, List<StatsRow> statsRows, Timestamp startTime) {
		this.statsTimes = statsTimes;
		this.statsRows = statsRows;
		this.startTime = startTime;
	}

	public List<StatsRow> getStatsRows() {
		return statsRows;
	}

	public List<StatsTime> getStatsTimes() {
		return statsTimes;
	}
	
	/**
	 * A null timing list gives an empty result instead of failing.
	 */
	public List<StatsTime> getStatsTimeByDbId(int dbId) {
		return Optional.ofNullable(statsTimes).orElse(new ArrayList<>()).stream().filter(s -> s.getDbId() == dbId).collect(Collectors.toList());
	}

	public List<StatsTime> getStatsAnalysis() {
		return analysis;
	}

	/**
	 * Before analyze runs, analysis is null, so this returns an empty list while getStatsAnalysis
	 * returns null.
	 */
	public List<StatsTime> getStatsAnalysisByDbId(int dbId) {
		return Optional.ofNullable(analysis).orElse(new ArrayList<>()).stream().filter(s -> s.getDbId() == dbId).collect(Collectors.toList());
	}

	public String getStartTime() {
		return DateFormatFactory.getMediumDayTimeFormat().format(startTime);
	}
	
	public boolean isRepoUnderPowered() {
		return repoUnderPowered;
	}

	public void analyze(IgniteParameterService parameterService) {
		analysis = new ArrayList<>();
		// statsTimes must be non-null here, unlike in the getters, or the stream call throws.
		Map<Integer, List<StatsTime>> map = statsTimes.stream().collect(Collectors.groupingBy(StatsTime::getDbId));
		// Unlike repotooBool, these step flags are not reset per database, so they build up over
		// all databases for the final check.
		boolean repotooBool = false, prepareBool = false, truncateBool = false, insertBool = false, diffBool = false, incompleteBool = false; // flags for 'repo too' cases, used at end
		boolean anyRepotooBool = false;
		for (Map.Entry<Integer, List<StatsTime>> entry : map.entrySet()) {
			Integer dbId = entry.getKey();
			repotooBool = false;
			// toMap throws IllegalStateException if one database has two timings with the same
			// event.
			Map<TimingEvent, StatsTime> timeMap = entry.getValue().stream().collect(Collectors.toMap(StatsTime::getEvent, Function.identity()));
			StatsTime total = timeMap.get(TimingEvent.SQLSTATS_TOTAL);
			StatsTime query = timeMap.get(TimingEvent.SQLSTATS_QUERY);
			StatsTime insert = timeMap.get(TimingEvent.SQLSTATS_INSERT);
			StatsTime prepare = timeMap.get(TimingEvent.SQLSTATS_PREPARE);
			StatsTime prepareWait = timeMap.get(TimingEvent.SQLSTATS_PREPARE_PWAIT);
			StatsTime insertWait = timeMap.get(TimingEvent.SQLSTATS_INSERT_PWAIT);
			StatsTime diffWait = timeMap.get(TimingEvent.SQLSTATS_DIFF_PWAIT);
			StatsTime diff = timeMap.get(TimingEvent.SQLSTATS_DIFF);
			StatsTime incompleteInsert = timeMap.get(TimingEvent.SQLSTATS_INCOMPLETE_INSERT);
			
			if (total != null) {
				StatsTime t = new StatsTime(TimingEvent.TOTAL, total.getDbId(), total.getDbName(), total.getExecs(), total.getTotalRows(), total.getTotalTime(), total.getAvgRows(), total.getAvgTime());
				analysis.add(t);
				// check for possible long-running database
				final int maxAverageStatsTimeSecs = getLongRunningStatsThreshold(parameterService, dbId);
				// The limit is the smaller of the fetch time limit and the total threshold. For
				// example, a limit of 120 and a threshold of 60 give 60, so an average of 75 is
				// flagged.
				if (t.getAvgTime() > maxAverageStatsTimeSecs) {
					t.setHasIssue(true);
					repotooBool = true;
					anyRepotooBool = true;
				}
			}
			if (query != null) {
				StatsTime t = new StatsTime(TimingEvent.QUERY, query.getDbId(), query.getDbName(), query.getExecs(), query.getTotalRows(), query.getTotalTime(), query.getAvgRows(), query.getAvgTime());
				// A flagged query row sets no step flag, so on its own it never marks the
				// repository underpowered.
				final int queryThresholdSecs = parameterService.getDatabaseParameterValue(dbId, Parameter.SQLSTATS_DIAGNOSTIC_QUERY_THRESHOLD).getInteger(); 
				// repotooBool is reset for each database, so only this database's total decides
				// whether its rows are flagged.
				if (repotooBool && t.getAvgTime() > queryThresholdSecs) {
					t.setHasIssue(true);
				}
				analysis.add(t);
			}
			if (insert != null) {
				// The net time is compared, not the raw one: an average of 12.5 s minus a permit
				// wait of 10 s gives 2.5 s. Execs, rows and total time are still copied from the
				// raw insert timing.
				double avgTime = insert.getAvgTime();
				if (insertWait != null) {
					avgTime -= insertWait.getAvgTime();
				}
				StatsTime t = new StatsTime(TimingEvent.INSERT_MINUS_PWAIT, insert.getDbId(), insert.getDbName(), insert.getExecs(), insert.getTotalRows(), insert.getTotalTime(), insert.getAvgRows(), avgTime);
				int thresholdSecs = parameterService.getDatabaseParameterValue(dbId, Parameter.SQLSTATS_DIAGNOSTIC_INSERT_THRESHOLD).getInteger(); 
				if (repotooBool && t.getAvgTime() > thresholdSecs) {
					t.setHasIssue(true);
					insertBool = true;
				}
				analysis.add(t);
			}
			if (prepare != null) {
				double avgTime = prepare.getAvgTime();
				if (prepareWait != null) {
					avgTime -= prepareWait.getAvgTime();
				}
				StatsTime t = new StatsTime(TimingEvent.PREPARE_MINUS_PWAIT, prepare.getDbId(), prepare.getDbName(), prepare.getExecs(), prepare.getTotalRows(), prepare.getTotalTime(), prepare.getAvgRows(), avgTime);
				int thresholdSecs = parameterService.getDatabaseParameterValue(dbId, Parameter.SQLSTATS_DIAGNOSTIC_PREPARE_THRESHOLD).getInteger(); 
				if (repotooBool && t.getAvgTime() > thresholdSecs) {
					t.setHasIssue(true);
					prepareBool = true;
				}
				analysis.add(t);
			}
			// The permit-wait row is always added, even when all three waits are missing; it then
			// holds zeros and a null database name.
			String dbName = null;
			int execs = 0;
			int rows = 0;
			double totalTime = 0;
			double avgRows = 0;
			double avgTime = 0;
			// Averages are added together, not averaged, so waits of 1.0, 2.0 and 0.5 s give 3.5
			// s.
			for (StatsTime time : new StatsTime[] {prepareWait, insertWait, diffWait}) {
				if (time != null) {
					execs += time.getExecs();
					rows += time.getTotalRows();
					totalTime += time.getTotalTime();
					avgRows += time.getAvgRows();
					avgTime += time.getAvgTime();
					if (dbName == null) {
						dbName = time.getDbName();
					}
				}
			}
			StatsTime t = new StatsTime(TimingEvent.ALL_PWAIT, dbId, dbName, execs, rows, totalTime, avgRows, avgTime);
			final int permitThresholdSecs = parameterService.getDatabaseParameterValue(dbId, Parameter.SQLSTATS_DIAGNOSTIC_PWAIT_THRESHOLD).getInteger(); 
			if (repotooBool && t.getAvgTime() > permitThresholdSecs) {
				t.setHasIssue(true);
				// The permit-wait check, not the prepare check, sets truncateBool.
				truncateBool = true;
			}
			analysis.add(t);
			
			if (diff != null) {
				// avgTime and t are reused here, and avgTime is overwritten with the diff's own
				// net value before the comparison.
				avgTime = diff.getAvgTime();
				if (diffWait != null) {
					avgTime -= diffWait.getAvgTime();
				}
				t = new StatsTime(TimingEvent.DIFF_MINUS_PWAIT, diff.getDbId(), diff.getDbName(), diff.getExecs(), diff.getTotalRows(), diff.getTotalTime(), diff.getAvgRows(), avgTime);
				final int diffThresholdSecs = parameterService.getDatabaseParameterValue(dbId, Parameter.SQLSTATS_DIAGNOSTIC_DIFF_THRESHOLD).getInteger(); 
				if (repotooBool && avgTime > diffThresholdSecs) {
					t.setHasIssue(true);
					diffBool = true;
				}
				analysis.add(t);
			}
			if (incompleteInsert != null) {
				t = new StatsTime(TimingEvent.INCOMPLETE_INSERT, incompleteInsert.getDbId(), incompleteInsert.getDbName(), incompleteInsert.getExecs(), incompleteInsert.getTotalRows(), incompleteInsert.getTotalTime(), incompleteInsert.getAvgRows(), incompleteInsert.getAvgTime());
				// Any non-zero average flags the row whatever the total threshold says. The final
				// underpowered check still needs some database's total to have passed its limit.
				if (incompleteInsert.getAvgRows() > 0) {
					t.setHasIssue(true);
					incompleteBool = true;
				}
				analysis.add(t);
			}
		}
		// The repository counts as underpowered only when some total passed its limit and at least
		// one step flag was raised in any database.
		if (anyRepotooBool && (prepareBool || truncateBool || insertBool || diffBool || incompleteBool)) {
			repoUnderPowered = true;
		}
		
		// statsRows must be non-null. Only rows marked as limited get the configured row count.
		for(StatsRow r : statsRows) {
			if (r.isLimitedStats()) {
				r.setLimitedStatsRows(parameterService.getDatabaseParameterValue(r.getDbId(), Parameter.SQLSTATS_LIMITED_ROWS).getInteger());
			}
		}
	}

	/**
	 * Returns the stricter, smaller of the two per-database limits.
	 */
	private int getLongRunningStatsThreshold(IgniteParameterService parameterService, Integer dbId) {
		int fetchTimeLimitSecs = parameterService.getDatabaseParameterValue(dbId,
				Parameter.SQLSTATS_FETCH_TIME_LIMIT_SECS).getInteger();
		int longRunningStatsThresholdSecs = parameterService.getDatabaseParameterValue(dbId,
				Parameter.SQLSTATS_DIAGNOSTIC_TOTAL_THRESHOLD).getInteger();
		int maxAverageStatsTimeSecs = Math.min(fetchTimeLimitSecs, longRunningStatsThresholdSecs);
		return maxAverageStatsTimeSecs;
	}
}
