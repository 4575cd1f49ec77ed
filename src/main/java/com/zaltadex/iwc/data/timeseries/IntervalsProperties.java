/*
 * Groups DataGranularityInterval objects by their database granularity and exposes the groups,
 * flags for which granularities are present, and a flat list of start and end timestamps. The
 * constructor does all the work: it maps the intervals through HybridDataUtils, rejects any
 * granularity other than one second, ten minutes, one hour or one day, takes the return
 * granularity from the first interval, and builds the timestamp list in a fixed granularity order.
 * No method after the constructor adds to the map or the timestamp list.
 */
package com.zaltadex.iwc.data.timeseries;

import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_DAY;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_HOUR;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_SECOND;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.TEN_MINUTES;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

public class IntervalsProperties {
	/**
	 * The only keys allowed in the granularity map; any other key in the input makes the
	 * constructor throw.
	 */
	private static final List<TimeSliceInterval> supportedDBGranularities = Arrays.asList(ONE_SECOND, TEN_MINUTES, ONE_HOUR, ONE_DAY);

	private final Map<TimeSliceInterval, List<DataGranularityInterval>> dbIntervalMap;
	private final TimeSliceInterval returnGranularity;
	private final List<Timestamp> timeRanges;

	public IntervalsProperties(@NotNull List<DataGranularityInterval> intervals) {
		// Rejecting an empty list up front also keeps intervals.get(0) below from failing.
		if (intervals.isEmpty()) {
			throw new IllegalArgumentException("List of intervals is empty!");
		}
		dbIntervalMap = HybridDataUtils.mapByDBGranularity(intervals);

		// Works on a copy of the keys so removeAll leaves the map untouched; whatever survives the
		// removal is unsupported. Example: keys ONE_SECOND and ONE_HOUR leave an empty set and
		// pass.
		Set<TimeSliceInterval> unsupportedDBGranularities = EnumSet.copyOf(dbIntervalMap.keySet());
		unsupportedDBGranularities.removeAll(supportedDBGranularities);
		if (!unsupportedDBGranularities.isEmpty()) {
			throw new IllegalArgumentException("There are unsupported DB granularities in input!");
		}

		// Only the first interval's return granularity is kept; the other intervals' values are
		// not checked.
		returnGranularity = intervals.get(0).getReturnGranularity();

		timeRanges = new ArrayList<>(2 * intervals.size()); // each start/end pair takes two entries
		// Runs from finest to coarsest, so the timestamps are grouped by granularity. Example: one
		// ten-minute interval listed before one one-second interval still gives secondStart,
		// secondEnd, tenMinuteStart, tenMinuteEnd.
		appendTimeRanges(ONE_SECOND);
		appendTimeRanges(TEN_MINUTES);
		appendTimeRanges(ONE_HOUR);
		appendTimeRanges(ONE_DAY);
	}

	/**
	 * Granularities missing from the map add nothing; each interval adds its start and then its
	 * end, both converted to millisecond Timestamps.
	 */
	private void appendTimeRanges(TimeSliceInterval granularity) {
		if (dbIntervalMap.containsKey(granularity)) {
			for (DataGranularityInterval i : dbIntervalMap.get(granularity)) {
				timeRanges.add(new Timestamp(DateTimeUtils.zdtToMillis(i.getIntervalStart())));
				timeRanges.add(new Timestamp(DateTimeUtils.zdtToMillis(i.getIntervalEnd())));
			}
		}
	}

	/**
	 * Builds a new array on each call, so callers cannot change the stored list through it.
	 */
	public Object[] getTimeRanges() {
		return timeRanges.toArray(new Object[0]);
	}

	public TimeSliceInterval getReturnGranularity() {
		return returnGranularity;
	}

	/**
	 * A granularity that is absent gives an empty list instead of null.
	 */
	private List<DataGranularityInterval> getIntervalsFor(TimeSliceInterval granularity) {
		return dbIntervalMap.getOrDefault(granularity, Collections.emptyList());
	}

	public List<DataGranularityInterval> getDetailIntervals() {
		return getIntervalsFor(ONE_SECOND);
	}

	public List<DataGranularityInterval> getTenMinuteIntervals() {
		return getIntervalsFor(TEN_MINUTES);
	}

	public List<DataGranularityInterval> getHourlyIntervals() {
		return getIntervalsFor(ONE_HOUR);
	}

	public List<DataGranularityInterval> getDailyIntervals() {
		return getIntervalsFor(ONE_DAY);
	}

	/**
	 * True only when the granularity has a key and at least one interval under it.
	 */
	private boolean useData(TimeSliceInterval granularity) {
		return dbIntervalMap.containsKey(granularity) && !dbIntervalMap.get(granularity).isEmpty();
	}

	public boolean useDetailData() {
		return useData(ONE_SECOND);
	}

	public boolean useTenMinuteData() {
		return useData(TEN_MINUTES);
	}

	public boolean useHourlyData() {
		return useData(ONE_HOUR);
	}

	public boolean useDailyData() {
		return useData(ONE_DAY);
	}

	/**
	 * True only when the one-second group is the only non-empty group, for example when every
	 * interval maps to ONE_SECOND.
	 */
	public boolean useDetailDataOnly() {
		return useDetailData() && !useTenMinuteData() && !useHourlyData() && !useDailyData();
	}
}
