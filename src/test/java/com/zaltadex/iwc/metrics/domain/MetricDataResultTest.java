/*
 * Checks that a metric result tests its latest data point against the instance's thresholds using
 * the full value with its fraction, so 10.5 does not count as 10.
 */
package com.zaltadex.iwc.metrics.domain;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;
import com.zaltadex.iwc.database.metrics.DatabaseMetricInstance;

import org.junit.jupiter.api.Test;

class MetricDataResultTest {

    @Test
    void theLatestValueIsTestedWithItsFractionAgainstTheThresholds() {
        MetricThreshold criticalAtOrBelowTen = new MetricThreshold(AlarmLevel.CRITICAL, null, 10L);
        MetricDataResult result = new MetricDataResult(
                new DatabaseMetricInstance(1L, new DatabaseMetric(), 5L, null, new MetricThreshold[] {criticalAtOrBelowTen}, false),
                0L, 60000L);
        int series = result.addSeries("db");
        // The point at 30000 ms lies inside the 0 to 60000 window, and 10.5 misses the threshold
        // of 10 only by its fraction.
        result.addDataPoint(series, new MetricDataPoint(false, 30000L, 10.5));

        assertFalse(result.isCritical());
    }
}
