/*
 * Builds anomaly chart datasets from wait-time samples fetched through the DAO. A trend request
 * yields one point per day and alarm level, and a detail request yields one point per sample and
 * level. Both paths read warning and critical thresholds for the request's database from the
 * parameter service. They pass samples to AnomalyDataUtils, which splits wait time into per-level
 * portions, and then attach tooltip details holding formatted times. Normal bars are included
 * unless a chart attribute on a ChartProperties request turns them off.
 */
package com.zaltadex.iwc.anomaly;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.anomaly.dao.AnomalyDao;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AnomalyDataProvider {

	@Autowired
	@Qualifier("anomalyDao")
	private AnomalyDao anomalyDao;

	@Autowired
	@Qualifier("igniteParameterService")
	private IgniteParameterService parameterService;

	public DataDimensionDataSet getAnomalyDataSet(DataDimensionDataRequest request) {

		// Rejects any request whose value type is neither daily nor hourly anomaly.
		if ((request == null || request
				.getDataValueType() == DataValueType.ANOMALY_DAILY
				|| request
						.getDataValueType() == DataValueType.ANOMALY_HOURLY) == false) {
			throw new IllegalArgumentException(
					"Only Anomaly data requests are supported by this provider.");
		}

		Integer databaseId = request.getDatabase().getId();
		boolean includeNormal;
		if (request instanceof ChartProperties) {
			includeNormal = ((ChartProperties) request).getChartAttributes()
					.getAdditionalAttribute(
							AnomalyDataUtils.ANOMALY_INCLUDE_NORMAL_BARS, true);
		} else {
			includeNormal = true;
		}

		// A trend request for any other chart type skips this branch and ends at the
		// UnsupportedOperationException below.
		if (request.getDataSetType() == DataDimensionDataSetType.TREND) {
			TrendDataRequest trendRequest = (TrendDataRequest) request;
			if (trendRequest
					.getTrendChartType() == TrendChart.ANOMALY) {
				DataDimensionDataSet dataset = new DataDimensionDataSet(
						DataDimension.TIMESLICE, DataDimension.ANOMALY);
				// The end is rounded up to the start of the following day so samples from the
				// whole last requested day are fetched.
				long endAsMillis = DateTimeUtils
						.zdtToMillis(DateTimeUtils
								.roundToBeginningOfNextDay(request
										.getEndTime()));
				List<AnomalyData> data = anomalyDao.getHourlyAnomalyData(
						databaseId, request.getStartTime(), endAsMillis);
				double warningThreshold = getParameterValue(databaseId,
						Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING);
				double criticalThreshold = getParameterValue(databaseId,
						Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL);

				// Samples are keyed by the midnight of their own time, so each day's hourly
				// samples are summed into one map of level portions.
				Map<Long, List<AnomalyData>> byDate = data.stream()
						.collect(Collectors.groupingBy(d -> {

							return DateTimeUtils
									.getTimeAtMidnight(d.getTime());
						}));

				Map<Long, Map<AnomalyAlarmLevel, Double>> values = byDate
						.entrySet().stream()
						.collect(Collectors.toMap(Map.Entry::getKey, e -> {
							return AnomalyDataUtils
									.getAnomalyDayWaitTimeByAlarmLevel(
											e.getValue(), includeNormal,
											warningThreshold, criticalThreshold);
						}));

				// One details object per day is filled while that day's levels are visited and is
				// passed to each of the day's points.
				values.forEach((d, map) -> {
					DataPointDetails details = new DataPointDetails();
					map.forEach((l, wt) -> {
						if (((l == AnomalyAlarmLevel.CRITICAL
							|| l == AnomalyAlarmLevel.WARNING))) {

							details.addDataPointDetail(l.getDisplay(),
									getToolTipDaily(wt.floatValue()));
						} else if (l == AnomalyAlarmLevel.NORMAL){
							// The Normal Range tooltip adds the size of the negative portion:
							// NORMAL 300 s with NORMAL_NEGATIVE -120 s shows 420 s.
							Double normalNegativeWT = map.getOrDefault(AnomalyAlarmLevel.NORMAL_NEGATIVE, 0d) ;
							details.addDataPointDetail(l.getDisplay(),
									getToolTipDaily(wt.floatValue()+Math.abs(normalNegativeWT.floatValue())));
						}
						else if (l == AnomalyAlarmLevel.NORMAL_NEGATIVE && map.size() == 1){

							details.addDataPointDetail(AnomalyAlarmLevel.NORMAL.getDisplay(),
									getToolTipDaily(Math.abs(wt.floatValue())));

						}

						// Every level, NORMAL_NEGATIVE included, is plotted under its own label
						// with its signed value and rank.
						dataset.addTrendDataPoint(d, l.getDisplay(), l.getDisplay(),
								wt.floatValue(), Long.valueOf(l.getRank()),
								details);
					});
				});

				return dataset;
			}

		} else if (request.getDataSetType() == DataDimensionDataSetType.DETAIL) {
			DataDimensionDataSet dataset = new DataDimensionDataSet(
					DataDimension.TIMESLICE, DataDimension.ANOMALY);
			List<AnomalyData> data = anomalyDao.getHourlyAnomalyData(request);

			// The counter gives each sample's list position, and positions, not timestamps, set
			// the point's offset.
			AtomicInteger i = new AtomicInteger(0);

			data.forEach(d -> {
				// Each position adds one hour: index 2 gives 7,200,000 here and 7,200 in
				// secondsIntoDay.
				long minutesIntoDay = 1000l * 3600l * i.getAndIncrement();
				long secondsIntoDay = minutesIntoDay / 1000l;
				// The thresholds are looked up again for every sample.
				Map<AnomalyAlarmLevel, Double> wt = AnomalyDataUtils
						.getAnomalyHourWaitTimeByAlarmLevel(d, includeNormal,
								getParameterValue(databaseId,
										Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING),
								getParameterValue(databaseId,
										Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL));
				DataPointDetails details = new DataPointDetails();

				// Only rolling samples record their roll offset, as text, under RollingPrediction.
				if (d.isRollingPrediction()) {
					details.addDataPointDetail("RollingPrediction",
							String.valueOf(d.getTenMinuteRoll()));
				}

				wt.forEach((l, v) -> {

					// A negative normal portion is plotted as Normal Range but keeps its negative
					// value.
					if (l == AnomalyAlarmLevel.NORMAL_NEGATIVE) {
						l = AnomalyAlarmLevel.NORMAL;
					}

					// Without normal bars only CRITICAL and WARNING are plotted here.
					if (l != AnomalyAlarmLevel.NORMAL || includeNormal) {
						details.addDataPointDetail(l.getDisplay(),
								getToolTipDaily(v.floatValue()));

						dataset.addDataPoint(secondsIntoDay, minutesIntoDay,
								l.getDisplay(), l.getDisplay(), v.floatValue(),
								Long.valueOf(l.getRank()), details);
					}

					// Without normal bars, the zero NORMAL entry from the utilities still yields a
					// zero-valued Normal Range point with empty details.
					if (l == AnomalyAlarmLevel.NORMAL && !includeNormal) {
						dataset.addDataPoint(secondsIntoDay, minutesIntoDay,
								AnomalyAlarmLevel.NORMAL.getDisplay(),
								AnomalyAlarmLevel.NORMAL.getDisplay(), 0f,
								new DataPointDetails());
					}

				});

			});

			return dataset;

		}

		// Reached for set types other than TREND and DETAIL, and for non-anomaly trend charts.
		throw new UnsupportedOperationException();
	}

	private static String getToolTipDaily(float waitTimeSeconds) {
		return DateTimeUtils.formatTime(waitTimeSeconds);
	}

	private double getParameterValue(Integer databaseId, Parameter p) {
		return parameterService.getDatabaseParameterValue(databaseId, p)
				.getDouble();
	}

}
