/*
 * Classifies wait-time samples against standard-deviation thresholds and splits each sample's
 * excess over prediction into critical, warning and normal portions. The day split sums these
 * portions over a list, and the hour split reuses it for one sample. It also pads a day's missing
 * leading hours with zeroed samples, shifts meter groups toward a given alarm level, and rewrites
 * hourly tooltip ranges for rolling predictions.
 */
package com.zaltadex.iwc.anomaly;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.waittime.meter.MeterGroup;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class AnomalyDataUtils {

	public static final String ANOMALY_CHART = "ANOMALY_CHART";

	public static final String ANOMALY_INCLUDE_NORMAL_BARS = "ANOMALY_INCLUDE_NORMAL_BARS";

	public static boolean isUsingAnomalyDetection(IgniteParameterService paramService) {
		return paramService.getRepositoryParameterValue(Parameter.ANOMALY_DETECTION_ENABLED).getBoolean();
	}

	/**
	 * A null list gives an empty map, and portions of every sample are summed per level via merge.
	 * Example with prediction 100, deviation 20, warning 2 and critical 3: actual 200 is CRITICAL
	 * with critical 40, warning 20 and normal 40, which together make the 100 excess.
	 */
	public static Map<AnomalyAlarmLevel, Double> getAnomalyDayWaitTimeByAlarmLevel(List<AnomalyData> anomalyData,
			boolean includeNormal, double warningThreshold, double criticalThreshold) {

		Map<AnomalyAlarmLevel, Double> retVal = new HashMap<>();

		if (anomalyData == null) {
			return retVal;
		}

		for (AnomalyData d : anomalyData) {

			AnomalyAlarmLevel level = getAnomalyAlarmLevel(d, warningThreshold, criticalThreshold);

			if (AnomalyAlarmLevel.CRITICAL == level) {

				double critical = d.getActualWaitTime()
						- (d.getStandardDeviation() * criticalThreshold)
						- d.getPredictionWaitTime();
				double warning = (d.getStandardDeviation() * criticalThreshold)
						- (d.getStandardDeviation() * warningThreshold);

				retVal.merge(AnomalyAlarmLevel.CRITICAL, critical, (o, n) -> o + n);
				retVal.merge(AnomalyAlarmLevel.WARNING, warning, (o, n) -> o + n);

				if (includeNormal) {
					double normal = (d.getStandardDeviation() * warningThreshold);
					retVal.merge(AnomalyAlarmLevel.NORMAL, normal, (o, n) -> o + n);
				}

			} else if (AnomalyAlarmLevel.WARNING == level) {

				double warning = d.getActualWaitTime()
						- (d.getStandardDeviation() * warningThreshold)
						- d.getPredictionWaitTime();

				retVal.merge(AnomalyAlarmLevel.WARNING, warning, (o, n) -> o + n);

				if (includeNormal) {
					double normal = (d.getStandardDeviation() * warningThreshold);
					retVal.merge(AnomalyAlarmLevel.NORMAL, normal, (o, n) -> o + n);
				}

			} else if (AnomalyAlarmLevel.NORMAL == level) {

				// Actual 80 against prediction 100 gives -20, which is stored under
				// NORMAL_NEGATIVE instead of NORMAL.
				if (includeNormal) {
					double normal = d.getActualWaitTime() - (d.getPredictionWaitTime());
					if (normal < 0) {
						level = AnomalyAlarmLevel.NORMAL_NEGATIVE;

					}
					retVal.merge(level, normal, (o, n) -> o + n);

				} else {
					// A zero NORMAL entry still records that normal samples were present when
					// normal bars are off.
					retVal.merge(AnomalyAlarmLevel.NORMAL, 0d, (o, n) -> o + n);
				}

			}

		}
		return retVal;

	}

	public static Map<AnomalyAlarmLevel, Double> getAnomalyHourWaitTimeByAlarmLevel(AnomalyData anomalyData,
			boolean includeNormal, double warningThreshold, double criticalThreshold) {

		// A null sample makes List.of throw NullPointerException instead of giving an empty map.
		return AnomalyDataUtils.getAnomalyDayWaitTimeByAlarmLevel(List.of(anomalyData), includeNormal, warningThreshold,
				criticalThreshold);
	}

	/**
	 * The excess of actual over predicted wait time, taken as a float, is compared with the
	 * deviation times each threshold. The comparison is strict: with deviation 20 and thresholds 2
	 * and 3, an excess of 60 is WARNING and 61 is CRITICAL. A zero deviation makes any positive
	 * excess CRITICAL for positive thresholds.
	 */
	public static AnomalyAlarmLevel getAnomalyAlarmLevel(AnomalyData anomalyData, double warningThreshold,
			double criticalThreshold) {
		if (anomalyData == null) {
			return AnomalyAlarmLevel.UNKNOWN;
		}

		float confidence = (float) (anomalyData.getActualWaitTime() - anomalyData.getPredictionWaitTime());

		double warningLimit = anomalyData.getStandardDeviation();

		AnomalyAlarmLevel level = AnomalyAlarmLevel.NORMAL;
		if (confidence > (warningLimit * criticalThreshold)) {
			level = AnomalyAlarmLevel.CRITICAL;
		} else if (confidence > (warningLimit * warningThreshold)) {
			level = AnomalyAlarmLevel.WARNING;
		}

		return level;
	}

	/**
	 * Null or empty input, or a null day start, comes back unchanged. The earliest sample's hour
	 * sets how many zeroed hourly samples are added from dayStart: a 00:00 start with the first
	 * sample at 03:xx adds 00:00, 01:00 and 02:00. The list returned when nothing is added keeps
	 * its original order.
	 */
	public static List<AnomalyData> fillInBeginningGapsForAnomalyData(List<AnomalyData> ads, ZonedDateTime dayStart) {

		if (ads == null || ads.isEmpty() || dayStart == null) {

			return ads;

		} else {

			List<AnomalyData> sorted = ads.stream().sorted(Comparator.comparing(AnomalyData::getTime))
					  								  .collect(Collectors.toList());

			int firstDataPointHour = DateTimeUtils.getHourNumber(sorted.get(0).getTime());

			if (dayStart.getHour() < firstDataPointHour) {

				List<AnomalyData> newAds = new ArrayList<>(ads);
				IntStream.range(0, firstDataPointHour - dayStart.getHour())
						 .forEach(i -> newAds.add(getEmptyAD(dayStart.plus(i, ChronoUnit.HOURS))));

				return newAds.stream().sorted(Comparator.comparing(AnomalyData::getTime))
						   .collect(Collectors.toList());

			} else {

				return ads;

			}

		}

	}

	private static AnomalyData getEmptyAD(ZonedDateTime time) {
		// Zero actual wait time leaves the filler monitoring, with roll 0.
		return new AnomalyData(time.toInstant().toEpochMilli(), 0D, 0D, 0D, 0);
	}

	public static MeterGroup adjustMeterGroupWithAlarmLevel(MeterGroup meterGroup, AlarmLevel alarmLevel) {
		// If normal, -10 for warnings and -15 for criticals
		// If warning, +10 for normals, -5 for criticals
		// if (alarmLevel.isCritical()) add 15 for normals and 5 for warnings

		MeterGroup retVal = meterGroup;

		// Any other alarm level, or a group already in the matching band, is returned unchanged.
		if (alarmLevel == AlarmLevel.NORMAL) {
			if (meterGroup.isWarning()) {

				retVal = MeterGroup.fromInt(meterGroup.getGroup() - 10);

			} else if (meterGroup.isCritical()) {

				retVal = MeterGroup.fromInt(meterGroup.getGroup() - 15);

			}
		} else if (alarmLevel == AlarmLevel.WARNING) {
			if (meterGroup.isNormal()) {

				retVal = MeterGroup.fromInt(meterGroup.getGroup() + 10);

			} else if (meterGroup.isCritical()) {

				retVal = MeterGroup.fromInt(meterGroup.getGroup() - 5);

			}

		} else if (alarmLevel == AlarmLevel.CRITICAL) {

			if (meterGroup.isNormal()) {

				retVal = MeterGroup.fromInt(meterGroup.getGroup() + 15);

			} else if (meterGroup.isWarning()) {

				retVal = MeterGroup.fromInt(meterGroup.getGroup() + 5);

			}

		}

		return retVal;

	}
	
	/* Shifts an hourly tooltip time range so that it reflects the ten minute roll of the prediction. */
	public static String getTimeRangeForHourlyTooltip(String timeRange,String tenMinuteRoll) {
		final String timeSliceDelimeter = "-";
		try {
			if(timeRange == null || tenMinuteRoll == null) {
				return timeRange;
			}
			
			int tenMinuteRollNumeric = Integer.parseInt(tenMinuteRoll);
			
			// Only rolls of 0 to 50 in steps of ten are applied; anything else returns the range
			// unchanged.
			if(tenMinuteRollNumeric < 0 || tenMinuteRollNumeric > 50 || tenMinuteRollNumeric % 10 != 0) {
				return timeRange;
			}
			
			// Ten minutes are added to the roll, so roll 20 shifts by 30 minutes.
			tenMinuteRollNumeric = Integer.parseInt(tenMinuteRoll) + 10;
			String[] timeRanges = timeRange.split(timeSliceDelimeter);
			
			// Only the start of the range is used, and the original end is replaced.
			if(timeRanges.length < 2) {
				return timeRange;
			}
			String timeSliceStart = timeRanges[0];
			DateFormat sdf = DateFormatFactory.getShortMonthDayTimeSliceHourFormat();
			// A start of 10:00 with roll 20 becomes a range from 09:30 to 10:30.
			try {
				// Roll offset plus ten minutes added
				long timeSliceStartMilis = sdf.parse(timeSliceStart).getTime() + (tenMinuteRollNumeric * 60 * 1000);
				// Subtract an hour to display as beginning of time slice
				String newTimeSliceStart = DateFormatFactory.getShortMonthDayTimeSliceHourFormat()
						.format(timeSliceStartMilis - (60 * 60 * 1000));
				String newTimeSliceEnd = DateFormatFactory.getLongTimeSliceFormat().format(timeSliceStartMilis);
				return newTimeSliceStart + timeSliceDelimeter + newTimeSliceEnd;
			} catch (ParseException e) {
				return timeRange;
			}
		} catch (NumberFormatException e){
			return timeRange;
		}		
	}

}
