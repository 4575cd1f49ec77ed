/*
 * Reads stored metric time series for a monitored database and returns them as weighted,
 * time-sorted records. getMetricData picks a table for each granularity band (detail, ten-minute,
 * hour, day) and builds one subquery per band with getMetricQuery. getMetricSubQuery joins the
 * bands with union all, and the union is aggregated again to the return granularity. Averages go
 * through a temporary table so each band can be weighted by the seconds it covers. vSphere metrics
 * first split the requested intervals by residency timelines (database to virtual machine and, for
 * host-level metrics, virtual machine to host) and query each resident entity's own tables.
 */
package com.zaltadex.iwc.data.timeseries.dao;

import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.idc.database.util.sqlquery.SqlQueryJoiningCollector;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.idc.vsphere.residency.Residency;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.TempTableResource;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.metadata.MetricMetadata;
import com.zaltadex.iwc.data.services.requests.MetricRequest;
import com.zaltadex.iwc.data.timeseries.IntervalsProperties;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.Metric;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricSummaryType;
import com.zaltadex.iwc.vsphere.metrics.service.VSphereMetricDataProviderService;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.RowCallbackHandler;

public class TimeSeriesMetricDaoImpl extends AbstractRepositoryDao implements TimeSeriesMetricDao {
	/**
	 * Supplies residency timelines and tells whether an entity's vSphere metric tables exist; used
	 * by getIntervals and splitIntervalsByResidencies, so it must be set before any vSphere metric
	 * is requested.
	 */
	private VSphereResidencyService vsphereResidencyService;
	/**
	 * Resolves a metric instance by hash for another entity when the residency owner differs from
	 * the entity the request was made for.
	 */
	private VSphereMetricDataProviderService vsphereMetricDataProviderService;
	/**
	 * Looks up devices, and the virtual machine or host names used as record labels.
	 */
	private VSphereInventoryService vsphereInventoryService;

	/**
	 * Maps a time slice to its table prefixes and value column; the database prefix serves
	 * DATABASE metrics and the vSphere prefix serves VSPHERE ones, each suffixed with the entity
	 * id.
	 */
	private enum MetricGranularityReferences {
		/**
		 * Summary tables keep one column per summary type, named V_ plus the upper-cased short
		 * description of the instance's summary type; the three finer slices share the detail
		 * table and its single V column.
		 */
		DAY("CON_METRICS_DAY", "CONV_METRIC_DAY", instance -> "V_" + instance.getSummaryTypeEnum().getShortDescription().toUpperCase()),
		HOUR("CON_METRICS_HOUR", "CONV_METRIC_HOUR", instance -> "V_" + instance.getSummaryTypeEnum().getShortDescription().toUpperCase()),
		TEN_MINUTES("CON_METRICS_TEN_MINUTE", "CONV_METRIC_TEN_MINUTE", instance -> "V_" + instance.getSummaryTypeEnum().getShortDescription().toUpperCase()),
		MINUTE("CON_METRICS_DETAIL", "CONV_METRIC_DETAIL", instance -> "V"),
		TEN_SECONDS("CON_METRICS_DETAIL", "CONV_METRIC_DETAIL", instance -> "V"),
		SECOND("CON_METRICS_DETAIL", "CONV_METRIC_DETAIL", instance -> "V");

		private final String dbTableName;
		private final String vsTableName;
		private final Function<MetricInstance, String> dataColumn;

		/**
		 * Filled once in the static block; forTimeSlice returns null for any slice not put here.
		 */
		private static final EnumMap<TimeSliceInterval, MetricGranularityReferences> referencesEnumMap;

		static {
			referencesEnumMap = new EnumMap<>(TimeSliceInterval.class);
			referencesEnumMap.put(TimeSliceInterval.ONE_DAY, DAY);
			referencesEnumMap.put(TimeSliceInterval.ONE_HOUR, HOUR);
			referencesEnumMap.put(TimeSliceInterval.TEN_MINUTES, TEN_MINUTES);
			referencesEnumMap.put(TimeSliceInterval.ONE_MINUTE, MINUTE);
			referencesEnumMap.put(TimeSliceInterval.TEN_SECONDS, TEN_SECONDS);
			referencesEnumMap.put(TimeSliceInterval.ONE_SECOND, SECOND);
		}

		MetricGranularityReferences(String dbTableName, String vsTableName, Function<MetricInstance, String> dataColumn) {
			this.dbTableName = dbTableName;
			this.vsTableName = vsTableName;
			this.dataColumn = dataColumn;
		}

		private static MetricGranularityReferences forTimeSlice(TimeSliceInterval interval) {
			return referencesEnumMap.get(interval);
		}

		private String getDataColumn(MetricInstance instance) {
			return dataColumn.apply(instance);
		}

		/**
		 * For example, entity id 42 at HOUR gives CON_METRICS_HOUR_42.
		 */
		private String getDbTableName(String entityId) {
			return dbTableName + "_" + entityId;
		}

		private String getVsTableName(String entityId) {
			return vsTableName + "_" + entityId;
		}

		/**
		 * Any source other than DATABASE or VSPHERE has no table and fails at once with an
		 * IllegalStateException.
		 */
		private String getTableName(String entityId, MetricInstance instance) {
			if (instance.getMetricSource() == MetricSource.DATABASE) {
				return getDbTableName(entityId);
			} else if (instance.getMetricSource() == MetricSource.VSPHERE) {
				return getVsTableName(entityId);
			} else {
				throw new IllegalStateException(
						"Unable to determine table name for '" + instance.getDisplayName() + "' metric");
			}
		}
	}

	/**
	 * Only a base name; the actual table name comes from the temp table resource, which is why the
	 * queries use getTableName(0).
	 */
	private static final String TEMP_TABLE_NAME = "CONDATA1_TEMP";

	/**
	 * One half-open range per interval, start inclusive and end exclusive, so adjacent intervals
	 * do not both count a row on their shared boundary.
	 */
	@Language("SQL")
	private static final String DATE_RANGE_CONDITION = " (${DATE_COLUMN} >= ? and ${DATE_COLUMN} < ?) ";

	/**
	 * Outer query for sum, min and max: it applies the same aggregation again over the union of
	 * all bands and groups by the truncated return-granularity time and, for device metrics, by
	 * device.
	 */
	@Language("SQL")
	private static final String DATA_QUERY =
			"select ${truncDateTime} as DATEHOUR, ${valueAggregation} as VAL${DEVICE_COLUMN} " +
					"from (${subQuery}) DATA " +
					"group by ${truncDateTime}${DEVICE_COLUMN}";

	/**
	 * Per-band subquery for database metrics; the optional period placeholder adds a WEIGHT
	 * column, which only averages use.
	 */
	@Language("SQL")
	private static final String DATA_SUBQUERY =
			"select ${truncDateTime} as DATEHOUR, ${valueAggregation} as VAL${period} " +
					"from ${TABLE_NAME} " +
					"where METRICS_ID = ? and ${DT_DATE_CONDITION} " +
					"group by ${truncDateTime}";

	/**
	 * vSphere variant joins the device table so that device id and name come back with each row,
	 * and it can be restricted to listed devices.
	 */
	@Language("SQL")
	private static final String DATA_SUBQUERY_VM =
			"select ${truncDateTime} as DATEHOUR, ${valueAggregation} as VAL${period},  CD.ID as DEVICE_ID, CD.DISPLAY_NAME as DEVICE_NAME " +
					"from ${TABLE_NAME} M left join CONV_DEVICE CD on M.DEVICE_ID = CD.ID " +
					"where METRIC_ID = ? and ${DT_DATE_CONDITION}${devices} " +
					"group by ${truncDateTime}, CD.ID, CD.DISPLAY_NAME";

	/**
	 * Temp columns line up with the subquery output by position: VAL to VALUE and WEIGHT to
	 * VALUE2, and for vSphere DEVICE_ID to VALUE3 and DEVICE_NAME to NAME.
	 */
	@Language("SQL")
	private static final String INSERT_INTO_TEMP = "insert into ${TEMP_TABLE_NAME} (DATEHOUR, VALUE, VALUE2"
			+ "${VALUE3_COLUMN}" + "${NAME_COLUMN}) " + "${SELECT_FOR_INTERVALS_QUERY}";

	/**
	 * Weighted average: each row's value counts by its share of the total weight at the same
	 * DATEHOUR. Example: values 10 and 40 with weights 1800 each give a PERIOD of 3600 and 10*0.5
	 * + 40*0.5 = 25.
	 */
	@Language("SQL")
	private static final String DATA_QUERY_AVG = "select ${truncDateTime} as DATEHOUR, "
			+ "  ROUND(sum(D.VALUE*(D.VALUE2/I.PERIOD)), 2) as VAL" + "${DEVICE_COLUMNS_ALIASES} "
			+ "from ${TEMP_TABLE_NAME} D " + "join ( "
			+ "  select DATEHOUR, sum(VALUE2) as PERIOD${NAME_COLUMN}${VALUE3_COLUMN} " + "  from ${TEMP_TABLE_NAME} "
			+ "  group by DATEHOUR${NAME_COLUMN}${VALUE3_COLUMN} "
			+ ") I on D.DATEHOUR = I.DATEHOUR${deviceCondition} "
			+ "group by ${truncDateTime}${DEVICE_COLUMNS}";

	public void setVsphereResidencyService(VSphereResidencyService vsphereResidencyService) {
		this.vsphereResidencyService = vsphereResidencyService;
	}

	public void setVsphereMetricDataProviderService(VSphereMetricDataProviderService vsphereMetricDataProviderService) {
		this.vsphereMetricDataProviderService = vsphereMetricDataProviderService;
	}

	public void setVsphereInventoryService(VSphereInventoryService vsphereInventoryService) {
		this.vsphereInventoryService = vsphereInventoryService;
	}

	/**
	 * vSphere metrics take the residency path; other metrics query the database's own tables, with
	 * the database id as the entity id. A null metric is rejected only after the empty-interval
	 * check.
	 */
	@Override
	public DataResult<Record> getMetricData(MonitoredDatabase database,
			MetricRequest request,
			List<DataGranularityInterval> intervals) {
		logger.trace("getMetricData(intervals = [{}], request = [{}])", intervals, request);

		MetricInstance metric = request.getMetric();
		List<DataGranularityInterval> filteredIntervals =
				HybridDataUtils.filterEmptyDbIntervals(intervals);

		// When filtering leaves nothing to query, the result is empty, with the first interval's
		// ideal granularity or, if no intervals were given, one hour.
		if (filteredIntervals.isEmpty()) {
			if (!intervals.isEmpty()) {
				return new DataResult<>(
						new MetricMetadata(metric.getName(),
								intervals.get(0).getIdealGranularity().getIntervalInSeconds()),
						Collections.emptyList());
			}
			return new DataResult<>(
					new MetricMetadata(metric.getName(), TimeSliceInterval.ONE_HOUR.getIntervalInSeconds()),
					Collections.emptyList());
		}

		if (metric == null) {
			throw new IllegalArgumentException("Metric instance cannot be null");
		}

		List<Record> data;
		if (isVmMetric(metric)) {
			data = getVMMetricData(database, filteredIntervals, (VSphereMetricInstance) metric);
		} else {
			data = getMetricData(database.getId().longValue(), metric,
					new IntervalsProperties(filteredIntervals));
		}

		// The reported frequency is the coarser of the return granularity and the metric's own
		// frequency; for example, a return granularity of 3600 s and a frequency of 60 s give
		// 3600, which also becomes each record's weight.
		long frequency =
				Math.max(
						filteredIntervals
								.get(0)
								.getReturnGranularity()
								.getIntervalInSeconds(),
						metric.getFrequency().intValue());

		MetricMetadata metadata = new MetricMetadata(metric.getName(), frequency);

		data.forEach(record -> record.setWeight(frequency));
		// Records from several bands and entities arrive in no set order, so they are sorted by
		// time and then by id, with null ids (database metrics) last.
		data.sort(
				Comparator.comparing(Record::getTime)
						.thenComparing(
								Record::getId, Comparator.nullsLast(Comparator.naturalOrder())));

		return new DataResult<>(metadata, data);
	}

	/**
	 * Averages need weighting through the temp table; every other summary type uses a single
	 * nested query. Database metrics get no device filter.
	 */
	private List<Record> getMetricData(long entityId,
			MetricInstance instance,
			IntervalsProperties intervalsProperties) {
		if (instance.getSummaryTypeEnum() == MetricSummaryType.AVERAGE) {
			return getMetricDataAvg(entityId, instance, intervalsProperties, null);
		}
		return getMetricDataSumMinMax(entityId, instance, intervalsProperties, null);
	}

	/**
	 * Splits the intervals by which virtual machine hosted the database, and for host-level
	 * metrics further by host. It then queries each resident entity with one metric instance,
	 * chosen for the most recent owner.
	 */
	private List<Record> getVMMetricData(MonitoredDatabase database,
			List<DataGranularityInterval> intervals,
			VSphereMetricInstance instance) {
		// Sorts the caller's list in place so that the first start and last end span the whole
		// request when getIntervals builds the residency window.
		intervals.sort(Comparator.comparing(DataGranularityInterval::getIntervalStart));
		List<Record> result = new ArrayList<>();

		List<VSphereDevice> devices = null;
		VSphereMetricInstance vmMetric = instance;
		Map<Long, List<DataGranularityInterval>> vmIntervals =
				getIntervals(intervals, database.getId().longValue(), false);

		if (vmIntervals != null && !vmIntervals.isEmpty()) {
			// LinkedMap keeps residency order, so the last key is the virtual machine seen last in
			// the timeline.
			long lastVMId = ((LinkedMap<Long, List<DataGranularityInterval>>) vmIntervals).lastKey();
			Map<Long, List<DataGranularityInterval>> residencyIntervals;

			if (instance.getEntityType() == VSphereEntityType.VIRTUAL_MACHINE) {
				Long vmId = database.getVirtualMachineId();
				VSphereMetricInstance vmInstance;
				// The request's instance already belongs to the database's current virtual
				// machine; for any other last owner, the same metric is looked up by hash under
				// that machine.
				if (vmId != null && vmId.equals(lastVMId)) {
					vmInstance = instance;
				} else {
					vmInstance =
							(VSphereMetricInstance)
									vsphereMetricDataProviderService.getMetricInstanceByHash(
											lastVMId, instance.getHash());
				}
				vmMetric = vmInstance;
				residencyIntervals = vmIntervals;
			} else {
				// Reporting run on host level
				Map<Long, List<DataGranularityInterval>> hostIntervals = geHostIntervals(vmIntervals);
				// Each virtual machine's intervals have been split again by the hosts it ran on;
				// if there is no host residency, there is nothing to query.
				if (hostIntervals.isEmpty()) {
					return Collections.emptyList();
				}
				Long hostId = ((LinkedMap<Long, List<DataGranularityInterval>>) hostIntervals).lastKey();
				VSphereMetricInstance hostInstance;
				if (hostId == null || hostId.equals(instance.getEntityId())) {
					hostInstance = instance;
				} else {
					hostInstance =
							(VSphereMetricInstance)
									vsphereMetricDataProviderService.getMetricInstanceByHash(
											hostId, instance.getHash());
				}
				vmMetric = hostInstance;
				residencyIntervals = hostIntervals;
				// Device-level host metrics are limited to the devices of that type on the last
				// virtual machine.
				if (hostInstance.isDeviceLevelMetric()) {
					VSphereDeviceType deviceType = hostInstance.getDeviceType();
					devices =
							
									vsphereInventoryService.getDevicesForEntity(
											lastVMId, VSphereEntityType.VIRTUAL_MACHINE).get(deviceType);
				}
			}

			// Collectors.toMap builds an unordered map, so the per-entity queries run in no set
			// order; getMetricData sorts the records afterwards.
			Map<Long, IntervalsProperties> intervalsPropertiesMap =
					residencyIntervals.entrySet().stream()
							.collect(
									Collectors.toMap(
											Map.Entry::getKey,
											entry -> new IntervalsProperties(entry.getValue())));

			VSphereMetricInstance finalVmMetric = vmMetric;
			List<VSphereDevice> devicesFinal = devices;
			// Every entity uses the one chosen instance; only the entity id, and with it the table
			// suffix, changes per key.
			intervalsPropertiesMap.forEach(
					(key, value) -> {
						if (finalVmMetric.getSummaryTypeEnum() == MetricSummaryType.AVERAGE) {
							result.addAll(getMetricDataAvg(key, finalVmMetric, value, devicesFinal));
						} else {
							result.addAll(getMetricDataSumMinMax(key, finalVmMetric, value, devicesFinal));
						}
					});

			return result;
		}
		return Collections.emptyList();
	}

	/**
	 * Runs two statements on one temp table: the banded union is inserted with weights, then read
	 * back as a weighted average per return-granularity slot. The insert must come first because
	 * the select reads only the temp table. Any exception is logged and yields an empty list.
	 */
	private List<Record> getMetricDataAvg(long entityId,
			MetricInstance instance,
			IntervalsProperties intervalsProperties,
			List<VSphereDevice> devices) {
		Optional<SqlQuery> optional = getMetricSubQuery(entityId, instance, intervalsProperties, devices);
		if (optional.isEmpty()) {
			return Collections.emptyList();
		}
		SqlQuery subQuery = optional.get();

		String dateAlias = "D.DATEHOUR";
		String dateTruncationPhrase = getSqlTranslator()
				.getDateTruncationPhrase(dateAlias, intervalsProperties.getReturnGranularity());

		boolean isVmMetric = isVmMetric(instance);
		boolean withDevices = isVmDeviceMetric(instance, devices);

		// Try-with-resources closes the temp table resource once the read has finished.
		try (TempTableResource tableResource = getNewTempTableResourceManager(TEMP_TABLE_NAME)) {
			String filledTempQuery =
					StrSubstitutor.replace(
							INSERT_INTO_TEMP,
							Map.of(
									"TEMP_TABLE_NAME",
									tableResource.getTableName(0),
									"SELECT_FOR_INTERVALS_QUERY",
									subQuery.getQuery(),
									"VALUE3_COLUMN",
									isVmMetric ? ", VALUE3" : "",
									"NAME_COLUMN",
									isVmMetric ? ", NAME" : ""));

			// The subquery's parameters (the metric id and the date bounds of each band) bind in
			// the same order as their placeholders appear in the union.
			getJdbcTemplate().update(filledTempQuery, subQuery.getParameters());

			// Device columns and the VALUE3 join condition are added only when a device list was
			// supplied, so per-device averages are weighted within each device.
			filledTempQuery =
					StrSubstitutor.replace(
							DATA_QUERY_AVG,
							Map.of(
									"truncDateTime",
									dateTruncationPhrase,
									"TEMP_TABLE_NAME",
									tableResource.getTableName(0),
									"DEVICE_COLUMNS_ALIASES",
									withDevices ? ", D.NAME as DEVICE_NAME, D.VALUE3 as DEVICE_ID" : "",
									"NAME_COLUMN",
									isVmMetric ? ", NAME" : "",
									"VALUE3_COLUMN",
									isVmMetric ? ", VALUE3" : "",
									"deviceCondition",
									withDevices ? " and D.VALUE3 = I.VALUE3" : "",
									"DEVICE_COLUMNS",
									withDevices ? ", D.NAME, D.VALUE3" : ""));

			return extractMetricData(new SqlQuery(filledTempQuery), isVmMetric, withDevices, entityId);
		} catch (Exception e) {
			logger.error("Failed to retrieve data from database.", e);
		}

		return Collections.emptyList();
	}

	/**
	 * Nests the banded union inside DATA_QUERY, so band results are aggregated a second time with
	 * the same function. The outer query adds no placeholders, so it reuses the subquery's
	 * parameters unchanged.
	 */
	private List<Record> getMetricDataSumMinMax(long entityId,
			MetricInstance instance,
			IntervalsProperties intervalsProperties,
			List<VSphereDevice> devices) {
		Optional<SqlQuery> optional = getMetricSubQuery(entityId, instance, intervalsProperties, devices);
		if (optional.isEmpty()) {
			return Collections.emptyList();
		}
		SqlQuery subQuery = optional.get();

		String dateAlias = "DATEHOUR";
		String dateTruncationPhrase = getSqlTranslator()
				.getDateTruncationPhrase(dateAlias, intervalsProperties.getReturnGranularity());

		String valueAlias = "VAL";
		String valueAggregation = getAggregationColumn(valueAlias, instance);

		boolean withDevices = isVmDeviceMetric(instance, devices);

		String query =
				StrSubstitutor.replace(
						DATA_QUERY,
						Map.of(
								"truncDateTime",
								dateTruncationPhrase,
								"DEVICE_COLUMN",
								withDevices ? ", DEVICE_NAME, DEVICE_ID" : "",
								"valueAggregation",
								valueAggregation,
								"subQuery",
								subQuery.getQuery()));

		return extractMetricData(new SqlQuery(query, subQuery.getParameters()), isVmMetric(instance), withDevices, entityId);
	}

	/**
	 * Builds one band's subquery, or returns empty when the band has no intervals, which also
	 * avoids an empty date condition.
	 */
	private Optional<SqlQuery> getMetricQuery(String tableName,
			String dataColumnName,
			MetricInstance instance,
			List<DataGranularityInterval> intervals,
			List<VSphereDevice> devices,
			Long period) {
		if (intervals.isEmpty()) {
			return Optional.empty();
		}
		String valueAggregation = getAggregationColumn(dataColumnName, instance);

		boolean isVm = isVmMetric(instance);
		// All intervals in a band are treated as sharing the first one's return granularity for
		// truncation.
		TimeSliceInterval resultInterval = intervals.get(0).getReturnGranularity();
		String dateAlias = "D";
		String dateTruncationPhrase = getSqlTranslator().getDateTruncationPhrase(dateAlias, resultInterval);

		SqlQuery dateRangeConditions = getDateRangeConditions(intervals, dateAlias);

		String devicesCondition = "";
		// Device ids are written into the SQL as numbers rather than bound as parameters, and only
		// for vSphere metrics.
		if (devices != null && !devices.isEmpty()) {
			devicesCondition =
					" and DEVICE_ID in "
							+ devices.stream()
							.map(VSphereDevice::getId)
							.map(String::valueOf)
							.collect(Collectors.joining(",", "(", ")"));
		}

		String query =
				isVm
						? DATA_SUBQUERY_VM
						: DATA_SUBQUERY;

		// With a period, each row gets WEIGHT equal to the period times the number of rows summed
		// into it; for example, six ten-minute rows in one hour give 6 * 600 = 3600.
		String filledQuery =
				StrSubstitutor.replace(
						query,
						Map.of(
								"truncDateTime",
								dateTruncationPhrase,
								"valueAggregation",
								valueAggregation,
								"devices",
								isVm ? devicesCondition : "",
								"TABLE_NAME",
								tableName,
								"DT_DATE_CONDITION",
								dateRangeConditions.getQuery(),
								"period",
								period == null ? "" : ", sum(" + period + ") as WEIGHT"));

		// The metric id comes first because its equality placeholder precedes the date ranges in
		// both subquery forms.
		Object[] params = ArrayUtils.addAll(new Object[]{instance.getMetricId()}, dateRangeConditions.getParameters());

		return Optional.of(new SqlQuery(filledQuery, params));
	}

	/**
	 * Builds four band subqueries against the detail, ten-minute, hour and day tables of the
	 * entity and joins them with union all; bands without intervals pass null to the collector.
	 */
	private Optional<SqlQuery> getMetricSubQuery(long entityId,
			MetricInstance instance,
			IntervalsProperties intervalsProperties,
			List<VSphereDevice> devices) {
		String entityIdString = String.valueOf(entityId);

		// Weights are added only for averages: the detail band is weighted by the metric
		// frequency, the other bands by their slice length in seconds.
		boolean addPeriod = instance.getSummaryTypeEnum() == MetricSummaryType.AVERAGE;

		MetricGranularityReferences secondReferences =
				MetricGranularityReferences.forTimeSlice(TimeSliceInterval.ONE_SECOND);
		MetricGranularityReferences tenMinutesReferences =
				MetricGranularityReferences.forTimeSlice(TimeSliceInterval.TEN_MINUTES);
		MetricGranularityReferences hourReferences =
				MetricGranularityReferences.forTimeSlice(TimeSliceInterval.ONE_HOUR);
		MetricGranularityReferences dayReferences =
				MetricGranularityReferences.forTimeSlice(TimeSliceInterval.ONE_DAY);

		String secondsTableName =
				secondReferences.getTableName(entityIdString, instance);
		String tenMinutesTableName =
				tenMinutesReferences.getTableName(entityIdString, instance);
		String hourTableName =
				hourReferences.getTableName(entityIdString, instance);
		String dayTableName =
				dayReferences.getTableName(entityIdString, instance);

		return Stream.of(
				getMetricQuery(
						secondsTableName,
						secondReferences.getDataColumn(instance),
						instance,
						intervalsProperties.getDetailIntervals(),
						devices,
						addPeriod ? Long.valueOf(instance.getFrequency().longValue()) : null),
				getMetricQuery(
						tenMinutesTableName,
						tenMinutesReferences.getDataColumn(instance),
						instance,
						intervalsProperties.getTenMinuteIntervals(),
						devices,
						addPeriod ? Long.valueOf(TimeSliceInterval.TEN_MINUTES.getIntervalInSeconds()) : null),
				getMetricQuery(hourTableName, hourReferences.getDataColumn(instance), instance, intervalsProperties.getHourlyIntervals(), devices,
						addPeriod ? Long.valueOf(TimeSliceInterval.ONE_HOUR.getIntervalInSeconds()) : null),
				getMetricQuery(
						dayTableName,
						dayReferences.getDataColumn(instance),
						instance,
						intervalsProperties.getDailyIntervals(),
						devices,
						addPeriod ? Long.valueOf(TimeSliceInterval.ONE_DAY.getIntervalInSeconds()) : null))
				.map(optional -> optional.orElse(null))
				.collect(new SqlQueryJoiningCollector(" union all "));
	}

	/**
	 * Returns intervals per resident entity over the span from the first interval's start to the
	 * last one's end, or null when there are no intervals or no residencies. With the flag set, id
	 * is a virtual machine and the residencies are hosts; otherwise id is a database, narrowed to
	 * int, and the residencies are virtual machines.
	 */
	private LinkedMap<Long, List<DataGranularityInterval>> getIntervals(List<DataGranularityInterval> intervals,
			long id,
			boolean isMetricDataForVM) {
		if (intervals.isEmpty()) {
			return null;
		}
		ZonedInterval interval =
				new ZonedInterval(
						intervals.get(0).getIntervalStart(), intervals.get(intervals.size() - 1).getIntervalEnd());
		long from = DateTimeUtils.zdtToMillis(interval.getStartTime());
		long to = DateTimeUtils.zdtToMillis(interval.getEndTime());

		List<Residency> residencies;
		if (isMetricDataForVM) {
			residencies = vsphereResidencyService.getVirtualMachineResidencyTimeline(id, from, to)
					.getHostResidencies();
		} else {
			residencies = vsphereResidencyService.getDatabaseResidencyTimeline((int) id, from, to)
					.getVirtualMachineResidencies();
		}

		if (residencies.isEmpty()) {
			return null;
		}

		return splitIntervalsByResidencies(residencies, intervals);
	}

	/**
	 * Merges the per-VM host splits into one list per host, in first-seen host order, then
	 * collapses each list with mergeIntervalsWithSameDbGranularity. A virtual machine with no host
	 * residencies adds nothing.
	 */
	private LinkedMap<Long, List<DataGranularityInterval>> geHostIntervals(
			Map<Long, List<DataGranularityInterval>> vmIntervals) {
		LinkedMap<Long, List<DataGranularityInterval>> hostsIntervals = new LinkedMap<>();
		vmIntervals.forEach(
				(id, intervals) -> {
					LinkedMap<Long, List<DataGranularityInterval>> hostsIntervalsPerVM =
							getIntervals(intervals, id, true);
					if (hostsIntervalsPerVM != null && !hostsIntervalsPerVM.isEmpty()) {
						hostsIntervalsPerVM.forEach(
								(key, value) ->
										hostsIntervals.merge(
												key,
												value,
												(dataGranularityIntervals, dataGranularityIntervals2) -> {
													// Appends into the list already stored, which
													// findIntervalsForResidency created as a new
													// ArrayList.
													dataGranularityIntervals.addAll(dataGranularityIntervals2);
													return dataGranularityIntervals;
												}));
					}
				});

		LinkedMap<Long, List<DataGranularityInterval>> result = new LinkedMap<>();
		hostsIntervals.forEach(
				(key, value) -> result.put(key, HybridDataUtils.mergeIntervalsWithSameDbGranularity(value)));

		return result;
	}

	/**
	 * Keys are residency ids in order of first acceptance; a key is added even when no interval
	 * overlaps its residency.
	 */
	private LinkedMap<Long, List<DataGranularityInterval>> splitIntervalsByResidencies(
			List<Residency> residencies, List<DataGranularityInterval> intervals) {

		HashSet<Long> processed = new HashSet<>();

		LinkedMap<Long, List<DataGranularityInterval>> resultIntervals = new LinkedMap<>();
		// A residency is accepted if its id was already accepted or its metric tables exist. The
		// table check is skipped for ids already seen, while rejected ids are checked again each
		// time they appear.
		residencies.stream()
				.filter(
						residency ->
								processed.contains(residency.getId())
										|| vsphereResidencyService.isVmMetricTablesCreated(residency.getId()))
				.peek(residency -> processed.add(residency.getId()))
				.forEach(
						residency -> {
							List<DataGranularityInterval> intervalsForResidency =
									findIntervalsForResidency(residency, intervals);
							if (resultIntervals.containsKey(residency.getId())) {
								resultIntervals.get(residency.getId()).addAll(intervalsForResidency);
							} else {
								resultIntervals.put(residency.getId(), intervalsForResidency);
							}
						});

		return resultIntervals;
	}

	/**
	 * Keeps the intersection end and the granularities, but passes the start through
	 * DateTimeUtils.roundTime using the length of the db granularity.
	 */
	private DataGranularityInterval updateInterval(DataGranularityInterval interval, ZonedInterval intersection) {
		ZonedDateTime roundedTime =
				DateTimeUtils.roundTime(
						intersection.getStartTime(), interval.getDbGranularity().getIntervalInMillis(), false);
		DataGranularityInterval result =
				new DataGranularityInterval(
						roundedTime, intersection.getEndTime(), interval.getIdealGranularity());
		result.setReturnGranularity(interval.getReturnGranularity());
		result.setDbGranularity(interval.getDbGranularity());

		return result;
	}

	/**
	 * Clips each interval to the residency period; intervals that do not overlap it are dropped.
	 */
	private List<DataGranularityInterval> findIntervalsForResidency(Residency residency,
			List<DataGranularityInterval> intervals) {
		ZonedInterval residencyInterval =
				new ZonedInterval(
						DateTimeUtils.zdtFromMillis(residency.getStartTime()),
						DateTimeUtils.zdtFromMillis(residency.getEndTime()));

		List<DataGranularityInterval> result = new ArrayList<>();
		intervals.forEach(
				interval ->
						interval
								.getInterval()
								.intersection(residencyInterval)
								.ifPresent(intersection -> result.add(updateInterval(interval, intersection))));
		return result;
	}

	/**
	 * Reads DATEHOUR and VAL from each row. Device rows take their id and label from DEVICE_ID and
	 * DEVICE_NAME. Other vSphere rows take the entity id and the virtual machine name, or the host
	 * name when no machine has that id. Database rows leave id and label null. A SQL NULL in VAL
	 * reads as 0 through getDouble.
	 */
	private List<Record> extractMetricData(SqlQuery query, boolean isVMMetric, boolean withDevices, long vmId) {
		List<Record> data = new ArrayList<>();

		String vmIdStr = null;
		String vmName = null;
		if (isVMMetric && !withDevices) {
			vmIdStr = Long.toString(vmId);
			VSphereVirtualMachine vm = vsphereInventoryService.getVirtualMachine(vmId);
			if (vm == null) {
				vmName = vsphereInventoryService.getHost(vmId).getName();
			} else {
				vmName = vm.getName();
			}
		}
		String finalVmIdStr = vmIdStr;
		String finalVmName = vmName;
		getJdbcTemplate()
				.query(
						query.getQuery(),
						query.getParameters(),
						(RowCallbackHandler)
								rs ->
										data.add(
												new Record()
														.setTime(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("DATEHOUR")))
														.setValue(rs.getDouble("VAL"))
														.setId(withDevices ? String.valueOf(rs.getInt("DEVICE_ID")) : finalVmIdStr)
														.setLabel(
																withDevices ? rs.getString("DEVICE_NAME") : finalVmName)));
		return data;
	}

	/**
	 * Joins one bracketed half-open range per interval with or and binds start and end in pairs.
	 * Example: two intervals with column D give ((D >= ? and D < ?) or (D >= ? and D < ?)) with
	 * the four timestamps s0, e0, s1, e1.
	 */
	private SqlQuery getDateRangeConditions(List<DataGranularityInterval> ranges, String dateColumnName) {
		logger.trace("getDateRangeConditions(ranges = [{}], dateColumnName = [{}])", ranges,
				dateColumnName);
		Object[] parameters = new Object[ranges.size() * 2];

		for (int i = 0; i < ranges.size(); i++) {
			parameters[i * 2] = new Timestamp(DateTimeUtils.zdtToMillis(ranges.get(i).getIntervalStart()));
			parameters[i * 2 + 1] = new Timestamp(DateTimeUtils.zdtToMillis(ranges.get(i).getIntervalEnd()));
		}

		String range = StrSubstitutor.replace(DATE_RANGE_CONDITION, Map.of("DATE_COLUMN", dateColumnName));
		String dateRangeCondition = "(" + StringUtils.repeat(range, " or ", ranges.size()) + ")";

		return new SqlQuery(dateRangeCondition, parameters);
	}

	/**
	 * Uses the summary type's upper-cased short description as the SQL function applied to the
	 * column; database averages are also rounded to two places here, and DATA_QUERY_AVG rounds
	 * every average again at the end.
	 */
	private String getAggregationColumn(String columnName, Metric metric) {
		MetricSummaryType summary = metric.getSummaryTypeEnum();
		String sql = summary.getShortDescription().toUpperCase() + "(" + columnName + ")";
		if (metric.getMetricSource() == MetricSource.DATABASE && summary == MetricSummaryType.AVERAGE) {
			sql = "ROUND(" + sql + ", 2)";
		}

		return sql;
	}

	private boolean isVmMetric(MetricInstance instance) {
		return instance.getMetricSource() == MetricSource.VSPHERE;
	}

	/**
	 * Device columns are selected only for vSphere metrics with a device list, even an empty one;
	 * an empty list still skips the device filter in getMetricQuery.
	 */
	private boolean isVmDeviceMetric(MetricInstance instance, List<VSphereDevice> devices) {
		return isVmMetric(instance) && devices != null;
	}
}
