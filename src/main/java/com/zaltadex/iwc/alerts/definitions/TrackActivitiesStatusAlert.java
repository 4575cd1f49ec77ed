package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

/**
 * This alert will create a true result value if the 'track_activities' setting is off
 * </br>
 */
public class TrackActivitiesStatusAlert extends AbstractPostgreSqlBooleanAlertTask {
	private final String TRACK_ACTIVITIES_SETTING_NAME = "track_activities";

	@Override
	protected void runAlert() throws Exception {
		// Inverted so that true, which raises the alert, means tracking is disabled.
		boolean isTrackActivitiesOff = !isSettingEnabled(TRACK_ACTIVITIES_SETTING_NAME);
		String message = isTrackActivitiesOff ? "'track_activities' setting is off" : "'track_activities' setting is on";
		addResultValue(new BooleanAlertResultValue(isTrackActivitiesOff, message));		
	}
}
