/*
 * Rescales accumulated second values into a readable unit chosen from the largest category total.
 * scaleData must run after all series are added, because it reads maxCategoryTotal. It divides the
 * stored arrays in place and leaves the totals in seconds.
 */
package com.zaltadex.iwc.charts.web;

/**
 * <p>Chart data container for wait time charts.  Assumes source data in seconds and scales both data and
 * time unit.</p>
 *
 */
public class WaitTimeWebChartData extends SimpleWebChartData {
	private float scaleFactor = 1.0f;
	private String timeUnit = "seconds";

	public float getScaleFactor() {
		return scaleFactor;
	}
	
	public String getTimeUnit() {
		return timeUnit;
	}

	public void scaleData() {
        scaleFactor = 1.0f;
        timeUnit = "seconds";

        // Example: a max total of 18000 exceeds 14400, so values are divided by 3600 and 18000
        // becomes 5 hours; a max of 0.5 divides by 0.001, which multiplies by 1000.
        if (maxCategoryTotal > 432000) {  // 5 days
            scaleFactor = 86400.f;
            timeUnit = "days";
        }
        else if (maxCategoryTotal > 14400) { // 4 hours
            scaleFactor = 3600.f;
            timeUnit = "hours";
        }
        else if (maxCategoryTotal > 240) { // 4 minutes
            scaleFactor = 60.f;
            timeUnit = "minutes";
        }
        else if (maxCategoryTotal < 1) {
            scaleFactor = .001f;
            timeUnit = "milliseconds";
        }

		if (scaleFactor == 1.0f) return;
		
		for (Double[] seriesData : getSeriesDataMap().values()) {
			for (int ix = 0; ix < seriesData.length; ix++) {
				if (seriesData[ix] != null) {
					seriesData[ix] = seriesData[ix] / scaleFactor;
				}
			}
		}
	}
}
