package com.zaltadex.ignite.common.parameters;

public enum FeatureState {
	AUTO_ON, AUTO_OFF, MANUAL_ON, MANUAL_OFF;

	/**
	 * Returns defaultState when the name is null or does not exactly match a constant. Matching is
	 * case sensitive, so "auto_on" falls back to the default.
	 */
	public static FeatureState valueOfWithDefault(String featureStateName, FeatureState defaultState) {
		FeatureState state = defaultState;
		try {
			state = Enum.valueOf(FeatureState.class, featureStateName);
		} catch (Exception e) {
			// format wasn't right so just use the default
		}
		return state;
	}
}
