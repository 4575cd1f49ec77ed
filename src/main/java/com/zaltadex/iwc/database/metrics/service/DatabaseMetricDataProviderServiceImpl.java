/*
 * Serves metric time series, 90-day baselines, per-database-type lists of resource and dashboard
 * metrics, and rolled-up alarm levels for monitored databases. Metric instances are looked up
 * through the injected DatabaseMetricInstanceService, and stored data is read through the injected
 * MetricsDataDao. Time-series points are copied into a MetricDataResult series, with a separator
 * wherever two neighbouring points are further apart than the result's heartbeat. Alarm levels are
 * judged from each metric's latest value, held in a per-database concurrent cache that
 * setLatestValue fills and that lookups fill lazily from the DAO on a miss, with a shared sentinel
 * marking "no data found". All collaborators arrive through setters and must be wired before any
 * query method is called.
 */
package com.zaltadex.iwc.database.metrics.service;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.DateUtil;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.metrics.dao.MetricsDataDao;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricBaselineHourCalculation;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.NullMetricDataPoint;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Collaborators come in through setters, not the constructor, so metricsDataDao,
 * metricInstanceService and parameterService are null until wired; only the latest-value cache
 * exists from construction.
 */
public class DatabaseMetricDataProviderServiceImpl extends AbstractRepositoryService implements DatabaseMetricDataProviderService {
	
	/**
	 * The parameter service is read only by getMetricBaselineDataResult, which takes the baseline
	 * hour calculation and percentile for the database from it.
	 */
	@Override
	public void setIgniteParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

    /**
     * One shared sentinel stored in the cache when the DAO finds nothing for a metric, so later
     * lookups hit the cache instead of querying again; getLatestValue turns it back into null
     * before returning.
     */
    private static final NullMetricDataPoint NULL_METRIC_DATA_POINT = new NullMetricDataPoint();

	private MetricsDataDao getMetricsDataDao() {
		return metricsDataDao;
	}

	private MetricsDataDao metricsDataDao;
	private DatabaseMetricInstanceService metricInstanceService;
	private IgniteParameterService parameterService;
	/**
	 * Maps database id to a map of metric id to that metric's latest point. Inner maps are created
	 * only through getLatestValuesMap with createIfMissing set, and no code in this class removes
	 * entries, so a cached point or sentinel stays until setLatestValue replaces it.
	 */
	private final Map<Integer, Map<Long, MetricDataPoint>> databaseMetricsResultCache = new ConcurrentHashMap<>();

	public void setMetricsDataDao(MetricsDataDao metricsDataDao) {
		this.metricsDataDao = metricsDataDao;
	}

	public void setMetricsInstanceService(DatabaseMetricInstanceService metricInstanceService) {
		this.metricInstanceService = metricInstanceService;
	}

	public DatabaseMetricInstanceService getMetricsInstanceService() {
		return metricInstanceService;
	}

	@Override
	public MetricInstance getMetricInstanceByName(MonitoredDatabase monitoredDatabase, MetricName metricName) {
		return metricInstanceService.getMetricInstanceByName(monitoredDatabase, metricName);
	}

	@Override
	public MetricInstance getMetricInstanceByHash(MonitoredDatabase monitoredDatabase, Long metricHash) {
		return metricInstanceService.getMetricInstanceByHash(monitoredDatabase, metricHash);
	}

	@Override
	public MetricInstance getDefaultMetricInstanceByHash(MonitoredDatabase monitoredDatabase, Long metricHash) {
		return metricInstanceService.getDefaultMetricInstanceByHash(monitoredDatabase, metricHash);
	}

	/**
	 * Passes a null resolution through, so the resolution actually used is whatever
	 * MetricDataResult reports when built without one.
	 */
	@Override
	public MetricDataResult getMetricDataResult(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance,
			long fromTime, long toTime, boolean fetchLatest) {
		return getMetricDataResult(monitoredDatabase, metricInstance, null, fromTime, toTime, fetchLatest);
	}

	/**
	 * Builds a result with a single series named after the database, fills it from the table that
	 * matches the resolution, then optionally adds the latest stored value. When the instance has
	 * no metric id, the result comes back with an empty series and no DAO call is made.
	 */
	@Override
	public MetricDataResult getMetricDataResult(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance,
			MetricResolution metricResolution, long fromTime, long toTime, boolean fetchLatest) {
		final MetricDataResult metricDataResult = new MetricDataResult(metricInstance, metricResolution, fromTime, toTime);
		final Integer seriesId = metricDataResult.addSeries(monitoredDatabase.getName());

		MetricDataPoint[] metricDataPoints = null;

    	final Long metricId = metricInstance.getMetricId();
		if (metricId != null) {
	    	// The switch reads the resolution back from the result rather than from the argument,
	    	// which the shorter overload passes as null. Only DETAIL and DAILY ignore fetchLatest;
	    	// the ten-minute and hourly reads receive it.
	    	switch (metricDataResult.getMetricResolution()) {
		    	case DETAIL:
		    		metricDataPoints = metricsDataDao.getMetricsDetailData(monitoredDatabase, metricId, fromTime, toTime);
					break;
		    	case TEN_MINUTE:
		    		metricDataPoints = metricsDataDao.getMetricsTenMinuteData(monitoredDatabase, metricId, fromTime, toTime, fetchLatest);
					break;
		    	case HOURLY:
		    		metricDataPoints = metricsDataDao.getMetricsHourlyData(monitoredDatabase, metricId, fromTime, toTime, fetchLatest);
					break;
		    	case DAILY:
		    		metricDataPoints = metricsDataDao.getMetricsDailyData(monitoredDatabase, metricId, fromTime, toTime);
					break;
				default:
					break;
	    	}

		    // A null array from the DAO leaves the series empty; the latest-value step below can
		    // still add a point.
		    if (metricDataPoints != null) {
		    	setDataPoints(metricDataResult, seriesId, metricDataPoints);
		    }

			// The latest value is read for the same window and appended only when it is strictly
			// newer than the newest point already in the result. For example, with the series
			// ending at 10:50 and the latest value stamped 10:58, the 10:58 point is added; a
			// 10:50 latest value is dropped as a duplicate.
			if(fetchLatest) {
				metricDataPoints = metricsDataDao.getLatestValue(monitoredDatabase.getId(), metricId, fromTime, toTime);
		    	if(metricDataPoints.length > 0) {
		    		MetricDataPoint latestMetricsDataPoint = metricDataResult.getLatestMetricsDataPoint();
		    		if (latestMetricsDataPoint == null || metricDataPoints[0].getTimestamp() > latestMetricsDataPoint.getTimestamp()) {
		    			// setDataPoints starts fresh on this array, so no separator is placed
		    			// between the series' old last point and the appended latest point,
		    			// whatever the gap.
		    			setDataPoints(metricDataResult, seriesId, metricDataPoints);
		    		}
		    	}
			}
		}

		return metricDataResult;
	}

	/**
	 * Lookup keys for the resource and dashboard lists. They are resolved by name through
	 * metricInstanceService, so each string has to match the name that service holds exactly,
	 * including spacing and punctuation.
	 */
	private static final MetricName METRIC_NAME_BPHR = new MetricName("Buffer Pool Hit Ratio");
	private static final MetricName METRIC_NAME_CPU_BY_DB = new MetricName("CPU Utilization By Database");
	private static final MetricName METRIC_NAME_DB_COMMIT_TIME = new MetricName("Disk Read Time - Commits");
	/**
	 * Spelled "IO" and used for DB2 and Sybase; the Oracle list below uses the separate "I/O"
	 * spelling.
	 */
	private static final MetricName METRIC_NAME_PHYSICAL_IO_SYBASE = new MetricName("Physical IO Rate");
	private static final MetricName METRIC_NAME_PCHR= new MetricName("Procedure Cache Hit Ratio");
	private static final MetricName METRIC_NAME_BCHR = new MetricName("Buffer Cache Hit Ratio");
	private static final MetricName METRIC_NAME_TXN_RATE = new MetricName("Transaction Rate");
	private static final MetricName METRIC_NAME_DISK_QUEUE = new MetricName("Disk Queue Length");
	private static final MetricName METRIC_NAME_CPU_ORACLE = new MetricName("CPU Utilization By Oracle");
	private static final MetricName METRIC_NAME_SINGLE_BLOCK_READ = new MetricName("Disk Read Time - Single Block");
	private static final MetricName METRIC_NAME_MULTI_BLOCK_READ = new MetricName("Disk Read Time - Multi Block");
	private static final MetricName METRIC_NAME_PHYSICAL_IO = new MetricName("Physical I/O Rate");
	private static final MetricName METRIC_NAME_LOGICAL_IO = new MetricName("Logical I/O Rate");
	private static final MetricName METRIC_NAME_CPU = new MetricName("CPU Utilization");
	private static final MetricName METRIC_NAME_RESPONSE_TIME = new MetricName("Round-trip Time (ms)");
	private static final MetricName METRIC_NAME_INNODB_READS = new MetricName("InnoDB Data Reads");
	private static final MetricName METRIC_NAME_INNODB_WRITES = new MetricName("InnoDB Data Writes");
	private static final MetricName METRIC_NAME_QUESTIONS = new MetricName("Questions");
	private static final MetricName METRIC_NAME_PAGE_LIFE_EXPECTANCY = new MetricName("Page Life Expectancy");
    private static final MetricName METRIC_NAME_SQLDB_DTU_PERCENT = new MetricName("SQLDB Percent Max DTU");
    private static final MetricName METRIC_NAME_SQLDB_CPU_PERCENT = new MetricName("SQLDB CPU Percent");
    private static final MetricName METRIC_NAME_SQLDB_DATA_IO_PERCENT = new MetricName("SQLDB Data I/O Percent");
    private static final MetricName METRIC_NAME_DISK_WRITE_LATENCY = new MetricName("SQL Disk Write Latency");
    private static final MetricName METRIC_NAME_DISK_READ_LATENCY = new MetricName("SQL Disk Read Latency");
    private static final MetricName METRIC_NAME_INSTANCE_CPU = new MetricName("Instance CPU Utilization");
    private static final MetricName METRIC_NAME_MEMORY_UTILIZATION = new MetricName("Memory Utilization");
    private static final MetricName METRIC_NAME_ACTIVE_SESSIONS = new MetricName("Active Sessions");

    /**
     * The database's getMaxConswTime(true) value is passed as the time-slice start against which
     * each metric's latest point is judged stale; the same holds for every overload here that has
     * no explicit time range.
     */
    @Override
	public AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase) {
		return getMetricAlarmLevel(monitoredDatabase, getMetricInstances(monitoredDatabase), monitoredDatabase.getMaxConswTime(true));
	}

    /**
     * Works as a set difference, so it depends on MetricInstance equality; the HashSet loses the
     * original order, which changes only the order in which metrics are checked, not the rolled-up
     * level.
     */
    @Override
	public AlarmLevel getMetricAlarmLevelExcludingDashboard(MonitoredDatabase monitoredDatabase) {
    	final Set<MetricInstance> metrics = new HashSet<>(getMetricInstances(monitoredDatabase));
    	metrics.removeAll(getDashboardMetricInstances(monitoredDatabase));
		return getMetricAlarmLevel(monitoredDatabase, new ArrayList<>(metrics), monitoredDatabase.getMaxConswTime(true));
	}

    @Override
	public AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, String categoryName) {
		return getMetricAlarmLevel(monitoredDatabase, getMetricInstances(monitoredDatabase, categoryName), monitoredDatabase.getMaxConswTime(true));
	}

    /**
     * With an explicit range this takes the detail path, which reads the DAO directly for every
     * metric and bypasses the latest-value cache and the staleness rules.
     */
    @Override
	public AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, String categoryName, long fromTime, long toTime) {
		return getMetricAlarmLevel(monitoredDatabase, getMetricInstances(monitoredDatabase, categoryName), fromTime, toTime);
	}

    @Override
	public AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance) {
		return getMetricAlarmLevel(monitoredDatabase, Collections.singletonList(metricInstance), monitoredDatabase.getMaxConswTime(true));
	}

	@Override
	public AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, List<MetricInstance> metricInstances) {
		return getMetricAlarmLevel(monitoredDatabase, metricInstances, monitoredDatabase.getMaxConswTime(true));
	}

	/**
	 * Picks a fixed, ordered set of headline metrics per database type and version. Unlike
	 * getMetricInstances, lookups are not filtered for null, so whatever getMetricInstanceByName
	 * returns is added as is. Types not listed fall to the default and produce an empty list.
	 */
	@Override
	public List<MetricInstance> getResourceMetricInstances(MonitoredDatabase monitoredDatabase) {
		final List<MetricInstance> metricInstances = new ArrayList<>();
		switch (monitoredDatabase.getDatabaseType()) {
		case AZURESQLDB:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SQLDB_DTU_PERCENT));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SQLDB_CPU_PERCENT));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SQLDB_DATA_IO_PERCENT));
			break;
		case AZURESQLMI:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SQLDB_CPU_PERCENT));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PAGE_LIFE_EXPECTANCY));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_MEMORY_UTILIZATION));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_WRITE_LATENCY));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_READ_LATENCY));
			break;
		case DB2:
			final DatabaseVersion databaseVersion = monitoredDatabase.getDatabaseVersion();
			// A null version is treated like an older release, so a DB2 database whose version is
			// unknown gets the transaction-rate list.
			if (databaseVersion != null && databaseVersion.equalsOrGreater(9,5,0)) {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BPHR));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PHYSICAL_IO_SYBASE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			} else {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_TXN_RATE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BPHR));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PHYSICAL_IO_SYBASE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			}
			break;
		case SYBASE:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU_BY_DB));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PCHR));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PHYSICAL_IO_SYBASE));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			break;
		case SQLSERVER:
			final DatabaseVersion sqlserverDatabaseVersion = monitoredDatabase.getDatabaseVersion();
			DeploymentLocationType deployment = monitoredDatabase.getDeployment();
			// Here deployment on AMAZON or GOOGLE is checked before the version, so such servers
			// get the instance-CPU set whatever their version; the dashboard list below checks the
			// version first instead.
			if (deployment == DeploymentLocationType.AMAZON || deployment == DeploymentLocationType.GOOGLE) {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_INSTANCE_CPU));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PAGE_LIFE_EXPECTANCY));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_WRITE_LATENCY));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_READ_LATENCY));
			} else if (sqlserverDatabaseVersion != null && sqlserverDatabaseVersion.equalsOrGreater(10, 0, 0)) {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_INSTANCE_CPU));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PAGE_LIFE_EXPECTANCY));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_MEMORY_UTILIZATION));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_WRITE_LATENCY));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_READ_LATENCY));
			} else {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
				// Older on-premises servers get the CPU, page life and disk queue metrics only
				// when supportsOleAutomationProcedures allows it; otherwise they get the
				// ratio-based set.
				if (supportsOleAutomationProcedures(monitoredDatabase)) {
					metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU));
					metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PAGE_LIFE_EXPECTANCY));
					metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_QUEUE));
				} else {
					metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_TXN_RATE));
					metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BCHR));
					metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PCHR));
				}
			}
			break;
		case ORACLE:
			final DatabaseVersion alarmLevelDatabaseVersion = monitoredDatabase.getDatabaseVersion();
			// A null version again selects the older list, which swaps the commit and block-read
			// timings for logical and physical I/O rates.
			if (alarmLevelDatabaseVersion != null && alarmLevelDatabaseVersion.equalsOrGreater(10, 2, 0)) {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU_ORACLE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BCHR));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DB_COMMIT_TIME));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SINGLE_BLOCK_READ));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_MULTI_BLOCK_READ));
			} else {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU_ORACLE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_LOGICAL_IO));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PHYSICAL_IO));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			}
			break;
		case MYSQL:
		case MARIADB:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_INNODB_READS));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_INNODB_WRITES));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_QUESTIONS));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			break;
		case POSTGRESQL:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_ACTIVE_SESSIONS));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_TXN_RATE));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BCHR));
			break;
		default:
			break;
		}

		return metricInstances;
	}


	/**
	 * Same shape as getResourceMetricInstances but with a smaller, partly different set per type:
	 * for example, AZURESQLMI omits memory utilization and ORACLE uses one list with no version
	 * check. Unlisted types produce an empty list.
	 */
	@Override
	public List<MetricInstance> getDashboardMetricInstances(MonitoredDatabase monitoredDatabase) {
		final List<MetricInstance> metricInstances = new ArrayList<>();
		switch (monitoredDatabase.getDatabaseType()) {
		case AZURESQLMI:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SQLDB_CPU_PERCENT));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PAGE_LIFE_EXPECTANCY));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_WRITE_LATENCY));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_READ_LATENCY));
			break;
		case AZURESQLDB:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SQLDB_DTU_PERCENT));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SQLDB_CPU_PERCENT));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SQLDB_DATA_IO_PERCENT));
			break;
		case DB2:
			final DatabaseVersion databaseVersion = monitoredDatabase.getDatabaseVersion();
			if (databaseVersion != null && databaseVersion.equalsOrGreater(9,5,0)) {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BPHR));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PHYSICAL_IO_SYBASE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			} else {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_TXN_RATE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BPHR));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PHYSICAL_IO_SYBASE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			}
			break;
		case SYBASE:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU_BY_DB));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PCHR));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PHYSICAL_IO_SYBASE));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			break;
		case SQLSERVER:
			final DatabaseVersion sqlserverDatabaseVersion = monitoredDatabase.getDatabaseVersion();
			DeploymentLocationType deployment = monitoredDatabase.getDeployment();
			// For version 10 and later the deployment decides only which CPU metric leads the
			// list; older or unknown versions get the ratio-based set, with no OLE automation
			// check.
			if (sqlserverDatabaseVersion != null && sqlserverDatabaseVersion.equalsOrGreater(10, 0, 0)) {
				if (deployment == DeploymentLocationType.AMAZON || deployment == DeploymentLocationType.GOOGLE) {
					metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_INSTANCE_CPU));
				} else {
					metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU));
				}
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PAGE_LIFE_EXPECTANCY));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_WRITE_LATENCY));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DISK_READ_LATENCY));
			} else {
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_TXN_RATE));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BCHR));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_PCHR));
				metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			}
			break;
		case ORACLE:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_CPU_ORACLE));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BCHR));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_DB_COMMIT_TIME));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_SINGLE_BLOCK_READ));
            break;
		case MYSQL:
		case MARIADB:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_INNODB_READS));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_INNODB_WRITES));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_QUESTIONS));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			break;
		case POSTGRESQL:
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_ACTIVE_SESSIONS));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_TXN_RATE));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_RESPONSE_TIME));
			metricInstances.add(getMetricInstanceByName(monitoredDatabase, METRIC_NAME_BCHR));
			break;
		default:
			break;
		}
		return metricInstances;
	}

	/**
	 * Reads the baseline for the hours covered by the requested range out of up to 90 whole days
	 * of hourly data ending just before the range's first day. The hour-matching rule and the
	 * percentile are per-database parameters.
	 */
	@Override
	public MetricBaselineDataSet getMetricBaselineDataResult(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance,
			MetricResolution resolution, long fromTime, long toTime) {

		// valueOf throws IllegalArgumentException if the stored parameter text is not the exact
		// name of a MetricBaselineHourCalculation constant.
		final MetricBaselineHourCalculation baselineHourCalculation = MetricBaselineHourCalculation.valueOf(
				this.parameterService.getDatabaseParameterValue(monitoredDatabase.getId(), Parameter.METRICS_BASELINE_TYPICAL_HOUR_CALCULATION).getValue());
		// -1 means no weekday filter. With SAME_DAY_OF_WEEK it holds the java.time weekday of
		// fromTime, 1 for Monday through 7 for Sunday, so a range starting on a Wednesday compares
		// only against past Wednesdays.
		int daysOfWeekNum = -1;
		if (baselineHourCalculation == MetricBaselineHourCalculation.SAME_DAY_OF_WEEK) {
			final ZonedDateTime zdt = DateTimeUtils.zdtFromMillis(fromTime);
			daysOfWeekNum = zdt.getDayOfWeek().getValue();
		}
		final int percentile = this.parameterService.getDatabaseParameterValue(monitoredDatabase.getId(), Parameter.METRICS_BASELINE_PERCENTILE)
				.getInteger();
		// Treats toTime as exclusive, so a range from 10:00 to 12:00 is read as ending at
		// 11:59:59.999 and hour 12 is not pulled into the list of hours.
		final long baselineTimeFrameEndTime = toTime - 1;
		final List<Integer> hours = DateUtil.getHoursOfDayInDateRange(fromTime, baselineTimeFrameEndTime);
		if(logger.isDebugEnabled()){
			logger.debug("metric baseline hours: {}", hours);
			String startTime = DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(fromTime));
			String endTime = DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(baselineTimeFrameEndTime));
			logger.debug("metric starttime: {}", startTime);
			logger.debug("metric endtime: {}", endTime);
		}
		// The last millisecond of the day before fromTime's day. If fromTime falls on day D, this
		// is 23:59:59.999 on D-1, and the start computed below is just after midnight on D-90, so
		// the baseline never overlaps the period being charted.
		final long dayBeforePeriodEnd = DateUtil.setToBeginOfDay(new Date(fromTime)).getTime() - 1;
		// 89 days
		final long baselineTimeFrameStartTime = DateUtil.setToBeginOfDay(new Date(dayBeforePeriodEnd - 89L * 24 * 60 * 60 * 1000)).getTime() + 1;
		// Both bounds are passed as computed: the start carries its extra millisecond and the end
		// is the inclusive last millisecond of the previous day.
		return metricsDataDao.getMetricsBaselineHourlyData(monitoredDatabase, metricInstance, resolution, baselineHourCalculation, percentile, daysOfWeekNum,
				hours, baselineTimeFrameStartTime, dayBeforePeriodEnd);
	}

	/**
	 * Keeps each category once, in the order its first supported metric appears in the
	 * supported-name list; names with no instance are skipped.
	 */
	@Override
	public List<String> getMetricCategories(MonitoredDatabase monitoredDatabase) {
        return getSupportedMetricNames(monitoredDatabase).stream()
	        .map(m -> getMetricInstanceByName(monitoredDatabase, m))
	        .filter(Objects::nonNull)
	        .map(MetricInstance::getCategory)
	        .distinct()
	        .collect(Collectors.toList());
	}

	@Override
	public List<MetricInstance> getMetricInstances(MonitoredDatabase monitoredDatabase, String category) {
        // The match is case-insensitive. category must be non-null whenever at least one instance
        // is found, since equalsIgnoreCase is called on it.
        return getSupportedMetricNames(monitoredDatabase).stream()
	        .map(m -> getMetricInstanceByName(monitoredDatabase, m))
	        .filter(Objects::nonNull)
	        .filter(mi -> category.equalsIgnoreCase(mi.getCategory()))
	        .collect(Collectors.toList());
	}

    @Override
    public List<MetricInstance> getMetricInstances(MonitoredDatabase monitoredDatabase) {

        // Supported names resolved to instances in list order, with names that have no instance
        // dropped.
        return getSupportedMetricNames(monitoredDatabase).stream()
            .map(sm -> getMetricInstanceByName(monitoredDatabase, sm))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

	/**
	 * Fills the cache from a freshly collected result, overwriting any earlier point or the
	 * no-data sentinel for that metric. Results missing a value or timestamp are skipped and leave
	 * the cache as it was. The value goes through longValue(), so a Double such as 97.6 is stored
	 * as 97.
	 */
	@Override
	public void setLatestValue(MonitoredDatabaseProperties monitoredDatabase, MetricsResult result) {
		logger.debug("metric [{}] latest value [{}] date [{}]", result.getMetricName(), result.getValue(), result.getTimeStamp());
		if(result.getValue() != null && result.getTimeStamp() != null) {
			getLatestValuesMap(monitoredDatabase.getId(), true).put(result.getMetricID(),
					new MetricDataPoint(false, result.getTimeStamp().getTime(), result.getValue().longValue()));
		}
	}

	/**
	 * Range-based rollup: each enabled metric with thresholds is judged by a single point read
	 * straight from the DAO. The first critical metric ends the scan; otherwise any warning wins
	 * over normal. An empty list, or one with no enabled thresholded metric, gives UNKNOWN.
	 */
	private AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, List<MetricInstance> metricInstances, long fromTime, long toTime) {
		boolean setNormal = false;
		boolean setWarning = false;

        for (MetricInstance metricInstance : metricInstances) {
			if (metricInstance.isEnabled() && metricInstance.hasThresholds()) {
				MetricDataResult metricDataResult = buildMetricDetailDataResult(monitoredDatabase, metricInstance, fromTime, toTime);
				if (metricDataResult.isCritical()) {
					return AlarmLevel.CRITICAL;
				} else if (metricDataResult.isWarning()) {
					setWarning = true;
				} else {
					setNormal = true;
				}
			}
		}

		if (setWarning) {
			return AlarmLevel.WARNING;
		} else if (setNormal) {
			return AlarmLevel.NORMAL;
		}

		return AlarmLevel.UNKNOWN;
	}

	/**
	 * Cache-based rollup used by the public overloads without a range. A database that is neither
	 * running nor in a demo repository gives UNKNOWN, and a null or empty list gives NONE; both
	 * return before the timing event is recorded.
	 */
	private AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, List<MetricInstance> metricInstances, final long lastTimeSliceStartTime) {
	    long start = TimingService.getStartTime();
		boolean hasCritical = false;
		boolean hasWarning = false;
		boolean hasNormal = false;
	    Integer databaseId = monitoredDatabase.getId();

    	AlarmLevel alarmLevel = AlarmLevel.UNKNOWN;

		final boolean monitoredDatabaseRunning = monitoredDatabase.getMonitorStatus() == MonitorStatus.RUNNING;
		final boolean demoMode = monitoredDatabase.getRepository().isDemoMode();
		// In a demo repository whose database is not running, metrics are read without a time
		// window and staleness is ignored, so stored demo values still produce a level.
		final boolean demoNoMonitor = demoMode && !monitoredDatabaseRunning;
		if (monitoredDatabaseRunning || demoMode) {
			if (metricInstances != null && !metricInstances.isEmpty()) {
                int size = metricInstances.size();
                Long fromTime = null;
                Long toTime = null;
				// For live checks the DAO fallback is limited to the last hour; a value already in
				// the cache is used whatever its age, and only the staleness test below filters
				// it.
				if (!demoNoMonitor) {
					final Calendar cal = Calendar.getInstance();
					cal.add(Calendar.HOUR_OF_DAY, -1);
					fromTime = cal.getTimeInMillis();
					toTime = System.currentTimeMillis();
				}

				boolean allMetricsDisabled = true;
				MetricInstance m;

				// The loop stops at the first critical metric. Enabled metrics without thresholds
				// only clear allMetricsDisabled, and a stale thresholded metric counts toward no
				// level at all.
				for (int i = 0; i < size && !hasCritical; i++) {
					m = metricInstances.get(i);
					if (m.isEnabled()) {
						allMetricsDisabled = false;
						if (m.hasThresholds()) {
							MetricDataResult metricDataResult = buildMetricDataResult(monitoredDatabase, m, fromTime, toTime);
							boolean isStale = metricDataResult.isStale(lastTimeSliceStartTime);
							logger.trace("{} isStale(lastTimeSliceStartTime): {}", metricDataResult.getName(), isStale);
							if (demoNoMonitor || !isStale) {
								if (metricDataResult.isCritical()) {
									hasCritical = true;
								} else if (metricDataResult.isWarning()) {
									hasWarning = true;
								} else {
									hasNormal = true;
								}
							}
						}
					}
				}

				// Severity order is CRITICAL, WARNING, NORMAL; NONE is used when every metric in
				// the list is disabled.
				if (hasCritical) {
					alarmLevel = AlarmLevel.CRITICAL;
				} else if (hasWarning) {
					alarmLevel = AlarmLevel.WARNING;
				} else if (hasNormal) {
					alarmLevel = AlarmLevel.NORMAL;
				} else if (allMetricsDisabled) {
					alarmLevel = AlarmLevel.NONE;
				} else if (alarmLevel == AlarmLevel.UNKNOWN || alarmLevel == AlarmLevel.NONE) {

					boolean emptyMetricsData = true;
					boolean allMetricsStale = true;
					boolean hasNonThresholdsDataPoints = false;

					// Demo data without monitoring is never counted as stale.
					if (demoNoMonitor) {
						allMetricsStale = false;
					}

					for (MetricInstance mi : metricInstances) {
						if (mi.isEnabled()) {
                            MetricDataResult metricDataResult = buildMetricDataResult(monitoredDatabase, mi, fromTime, toTime);
                            boolean hasData = metricDataResult.getLatestMetricsDataPoint() != null;
                            if (emptyMetricsData && hasData) {
                                emptyMetricsData = false;
                            }

                            boolean isStale = metricDataResult.isStale(lastTimeSliceStartTime);

							logger.trace("{} isStale(lastTimeSliceStartTime): {}", metricDataResult.getName(), isStale);
							if (allMetricsStale && !isStale) {
								allMetricsStale = false;
							}

							// A fresh, non-empty point on a metric without thresholds is the only
							// thing that can lift the result to NORMAL below.
							if (!hasNonThresholdsDataPoints && !mi.hasThresholds() && !isStale && hasData) {
								hasNonThresholdsDataPoints = true;
							}
						}
					}

					// For example, one thresholded metric with a stale point plus one
					// unthresholded metric with a fresh point gives emptyMetricsData false,
					// allMetricsStale false and hasNonThresholdsDataPoints true, so the level is
					// NORMAL; if the unthresholded point were stale too, the level would be NONE.
					if (allMetricsStale || emptyMetricsData)
						alarmLevel = AlarmLevel.NONE;
					else {
						if (!hasNonThresholdsDataPoints) {
							alarmLevel = AlarmLevel.NONE;
						} else {
							if (monitoredDatabaseRunning || demoMode) {
								alarmLevel = AlarmLevel.NORMAL;
							}
						}
					}
				}
		        // Timing is recorded only on this path, not on the early UNKNOWN or NONE returns.
		        TimingService.end(TimingEvent.GET_METRIC_ALARM_LEVEL, start, databaseId);
				return alarmLevel;
			}
		} else {
			return AlarmLevel.UNKNOWN;
		}
        return AlarmLevel.NONE;
	}

	/**
	 * Wraps the cached or freshly fetched latest point in a one-point result with a zero time
	 * range, so the result's critical, warning and stale checks apply to that single value. The
	 * point is passed on even when the lookup found nothing and returned null.
	 */
	private MetricDataResult buildMetricDataResult(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance, Long fromTime, Long toTime) {
		final MetricDataPoint metricDataPoint = getLatestValue(monitoredDatabase.getId(), metricInstance.getMetricId(), fromTime, toTime);
		MetricDataResult metricDataResult = new MetricDataResult(metricInstance, 0, 0);
		metricDataResult.addDataPoint(metricDataResult.addSeries(monitoredDatabase.getName()), metricDataPoint);
		return metricDataResult;
	}

	/**
	 * Reads the DAO directly, without the cache, and keeps only the last element of the returned
	 * array. When the array is empty, no series is added and the result has no data point.
	 */
	private MetricDataResult buildMetricDetailDataResult(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance, Long fromTime, Long toTime) {
         Long metricId = metricInstance.getMetricId();

		MetricDataPoint[] metricDetailDataPoints =
				metricsDataDao.getLatestValue(monitoredDatabase.getId(), metricId, fromTime, toTime);

		MetricDataResult metricDataResult = new MetricDataResult(metricInstance, fromTime, toTime);

		if (metricDetailDataPoints.length > 0)
			metricDataResult.addDataPoint(metricDataResult.addSeries(monitoredDatabase.getName()),
					metricDetailDataPoints[metricDetailDataPoints.length - 1]);
		return metricDataResult;
	}

	private List<MetricName> getSupportedMetricNames(MonitoredDatabase monitoredDatabase) {
		return metricInstanceService.getSupportedMetricNames(monitoredDatabase);
	}

	/**
	 * Returns null for an unknown database when createIfMissing is false. When creating, the map
	 * is checked again inside the lock so that two threads racing on the same new id share one
	 * inner map and neither thread's entries are lost.
	 */
	private Map<Long, MetricDataPoint> getLatestValuesMap(Integer databaseId, boolean createIfMissing) {
		Map<Long, MetricDataPoint> map = databaseMetricsResultCache.get(databaseId);
		if (map == null && createIfMissing) {
			synchronized (databaseMetricsResultCache) {
				map = databaseMetricsResultCache.get(databaseId);
				if (map == null) {
					map = new ConcurrentHashMap<>();
					databaseMetricsResultCache.put(databaseId, map);
				}
			}
		}
		return map;
	}

    @Override
    public MetricDataPoint getLatestValue(Integer databaseId, Long metricId) {
    	return getLatestValue(databaseId, metricId, null, null);
    }

    /**
     * Looks in the cache first; on a miss, queries the DAO, within the window when both bounds are
     * given or without limits otherwise, and caches the result. A cache hit ignores the window, so
     * a point cached by an unbounded lookup is returned for a bounded one too.
     */
    public MetricDataPoint getLatestValue(Integer databaseId, Long metricId, Long fromTime, Long toTime) {
		MetricDataPoint metricDataPoint = null;
   		Map<Long, MetricDataPoint> latestValuesMap = getLatestValuesMap(databaseId, false);

   		if (latestValuesMap != null) {
        	metricDataPoint = latestValuesMap.get(metricId);
   		}

    	if (metricDataPoint == null) {
    	    long start = TimingService.getStartTime();
    		final MetricDataPoint[] metricsDataPoints;
    		if (fromTime != null && toTime != null) {
    			metricsDataPoints = metricsDataDao.getLatestValue(databaseId, metricId, fromTime, toTime);
    		} else {
    			metricsDataPoints = metricsDataDao.getLatestValue(databaseId, metricId);
    		}
            // The fetch timing covers only the DAO call, and only on a cache miss.
            TimingService.end(TimingEvent.GET_METRIC_ALARM_LEVEL_FETCH, start, databaseId);
            Map<Long, MetricDataPoint> map = getLatestValuesMap(databaseId, true);
    		// computeIfAbsent and putIfAbsent keep a value another thread stored meanwhile, such
    		// as one from setLatestValue. putIfAbsent returns null when it stores the sentinel,
    		// and returns the other thread's point if one was already there.
    		if (metricsDataPoints != null && metricsDataPoints.length > 0) {
                //the first data point is taken as the most recent
                metricDataPoint = map.computeIfAbsent(metricId, l -> metricsDataPoints[0]);
            } else {
                //placeholder in map, datapoint will not be added for metricInstance
                metricDataPoint = map.putIfAbsent(metricId, NULL_METRIC_DATA_POINT);
            }
    	}
    	// Callers never see the sentinel; a metric with no data comes back as null.
    	return metricDataPoint instanceof NullMetricDataPoint ? null : metricDataPoint;
    }

	/**
	 * Copies points in array order into the series and places a separator before any point whose
	 * gap from the previous one exceeds the heartbeat. With timestamps 0, 60000 and 400000 ms and
	 * a heartbeat of 300 s, the gaps are 60 s and 340 s, so one separator goes before the third
	 * point. The first point never gets a separator.
	 */
	private void setDataPoints(MetricDataResult metricDataResult, Integer seriesId, MetricDataPoint[] metricDataPoints) {
		int metricDataPointsIndex = 0;
		int lastMetricDataPointIndex = metricDataPointsIndex - 1;
    	while (metricDataPointsIndex < metricDataPoints.length) {
    		// lastMetricDataPointIndex always trails metricDataPointsIndex by one; the check
    		// against -1 skips the first point, which has no predecessor.
    		if (lastMetricDataPointIndex > -1 && isHeartbeatExceeded(metricDataPoints, metricDataPointsIndex, lastMetricDataPointIndex, metricDataResult.getHeartbeat())) {
    			metricDataResult.addSeparator(seriesId);
    		}
    		metricDataResult.addDataPoint(seriesId, metricDataPoints[metricDataPointsIndex]);
    		metricDataPointsIndex++;
    		lastMetricDataPointIndex++;
    	}
	}

	/**
	 * The gap must be strictly greater than the heartbeat: a gap of exactly 300 s with a 300 s
	 * heartbeat does not split the series.
	 */
	private boolean isHeartbeatExceeded(MetricDataPoint[] metricDataPoints, int metricDataPointsIndex, int lastMetricDataPointIndex, long heartbeat) {
		return getTimeDeltaSecs(metricDataPoints, metricDataPointsIndex, lastMetricDataPointIndex) > heartbeat;
	}

	/**
	 * Integer division truncates milliseconds, so a gap of 300999 ms counts as 300 s. The array is
	 * assumed ordered oldest first; a backwards gap gives a negative delta and never exceeds the
	 * heartbeat.
	 */
	private long getTimeDeltaSecs(MetricDataPoint[] metricDataPoints, int metricDataPointsIndex, int lastMetricDataPointIndex) {
		return (metricDataPoints[metricDataPointsIndex].getTimestamp() - metricDataPoints[lastMetricDataPointIndex].getTimestamp()) / 1000l;
	}

	/**
	 * Only SQLSERVER and AZURESQLMI can qualify, and only when the server is neither on Amazon nor
	 * on Google and its version is known.
	 */
	private boolean supportsOleAutomationProcedures(MonitoredDatabase monitoredDatabase) {
		if(monitoredDatabase.getDatabaseType() == DatabaseType.SQLSERVER || monitoredDatabase.getDatabaseType() == DatabaseType.AZURESQLMI) {
			if (monitoredDatabase.isAmazon() || monitoredDatabase.isGoogle()) {
				return false;
			}
			final DatabaseVersion databaseVersion = monitoredDatabase.getDatabaseVersion();
			if (databaseVersion == null) {
				return false;
			}
			// A major version of 8 qualifies from build 8.0.2039, so 8.0.2100 returns true here;
			// anything else must reach at least 9.0.3175 under equalsOrGreater.
			if (databaseVersion.getMajorVersionNumber() == 8 && databaseVersion.equalsOrGreater(8, 0, 2039)) {
				return true;
			} else if (databaseVersion.equalsOrGreater(9, 0, 3175)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
