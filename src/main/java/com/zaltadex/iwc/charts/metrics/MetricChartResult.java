/*
 * Base result for a rendered metric chart: it stores the chart id, image size, file path and image
 * map with its name, and reports the metric value type. Subclasses supply the description and the
 * chart attributes from which getChartTitle reads the title.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.charts.AbstractChartResult;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartDataStatus;
import com.zaltadex.iwc.charts.ChartTitle;
import com.zaltadex.iwc.data.DataValueType;

public abstract class MetricChartResult extends AbstractChartResult {
	
	public MetricChartResult(String chartId, int imageWidth, int imageHeight, String filePath, String chartMap,
			String mapName) {
		this.id = chartId;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageFilePath = filePath;
		this.imageMap = chartMap;
		this.imageMapName = mapName;
	}

	@Override
	public DataValueType getDataValueType() {
		return DataValueType.METRIC;
	}

	@Override
	public ChartDataStatus getDataStatus() {
		return null;
	}

	@Override
	public abstract String getChartDescription();
	
	protected abstract ChartAttributes getChartAttributes();
	
	@Override
	public ChartTitle getChartTitle() {
		return getChartAttributes().getChartTitle();
	}
}
