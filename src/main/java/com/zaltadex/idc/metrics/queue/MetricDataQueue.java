/*
 * Hand-off buffer between metric collection and persistence, with single and bulk removal.
 */
package com.zaltadex.idc.metrics.queue;

import com.zaltadex.idc.metrics.domain.MetricData;

import java.util.List;

public interface MetricDataQueue
{
	public void add(MetricData data);
	public MetricData remove();
	public List removeAll();
	public void clear();
}
