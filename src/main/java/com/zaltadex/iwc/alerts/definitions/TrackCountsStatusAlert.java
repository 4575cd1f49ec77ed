package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

/**
 * This alert will create a true result value if the 'track_counts' setting is off
 * </br>
 */
public class TrackCountsStatusAlert extends AbstractPostgreSqlBooleanAlertTask {
	private final String TRACK_COUNTS_SETTING_NAME = "track_counts";
	
	@Override
	protected void runAlert() throws Exception {
		// Inverted so that true, which raises the alert, means count tracking is disabled.
		boolean isTrackCountsOff = !isSettingEnabled(TRACK_COUNTS_SETTING_NAME);
		String message = isTrackCountsOff ? "'track_counts' setting is off" : "'track_counts' setting is on";
		addResultValue(new BooleanAlertResultValue(isTrackCountsOff, message));		
	}
}
