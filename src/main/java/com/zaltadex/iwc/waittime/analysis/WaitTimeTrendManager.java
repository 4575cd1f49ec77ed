/*
 * Declares how trend charts are rebuilt and how per-product winner and loser charts are fetched.
 */
package com.zaltadex.iwc.waittime.analysis;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.charts.web.WebChartData;

public interface WaitTimeTrendManager {
    public void regenerateCharts();
    public WebChartData getBiggestWinnersChartData(IgniteProduct product);
    public WebChartData getBiggestLosersChartData(IgniteProduct product);
}
