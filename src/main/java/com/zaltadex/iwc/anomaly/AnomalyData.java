/*
 * Holds one sample of predicted versus actual wait time, with the prediction's standard deviation
 * and roll offset, which the anomaly utilities classify and split into alarm-level portions.
 */
package com.zaltadex.iwc.anomaly;

public class AnomalyData {

	private long time;
	private double predictionWaitTime;
	private double actualWaitTime;
	private double standardDeviation;
	private int tenMinuteRoll;
	/**
	 * Starts true; only the constructor turns it off.
	 */
	private boolean isMonitoriing = true;

	public AnomalyData(long time, double predictionWaitTime, double actualWaitTime, double standardDeviation,
			int tenMinuteRoll) {

		// A negative or NaN actual wait time marks the sample as not monitoring and leaves every
		// value but time at zero.
		if (!(actualWaitTime >= 0)) {
			this.time = time;
			this.isMonitoriing = false;
		} else {
			this.time = time;
			// A negative prediction is clamped to zero so that excess over prediction is never
			// measured from below zero.
			this.predictionWaitTime = predictionWaitTime > 0 ? predictionWaitTime : 0;
			this.actualWaitTime = actualWaitTime;
			this.standardDeviation = standardDeviation;
			this.tenMinuteRoll = tenMinuteRoll;
		}

	}

	public boolean isMonitoriing() {
		return isMonitoriing;
	}

	public long getTime() {
		return time;
	}

	public double getPredictionWaitTime() {
		return predictionWaitTime;
	}

	public double getActualWaitTime() {
		return actualWaitTime;
	}

	public double getStandardDeviation() {
		return standardDeviation;
	}

	public int getTenMinuteRoll() {
		return tenMinuteRoll;
	}

	/**
	 * Any roll other than 50 counts as rolling, including the 0 held by filler and not-monitoring
	 * samples.
	 */
	public boolean isRollingPrediction() {
		return tenMinuteRoll != 50;
	}

}
