package com.zaltadex.iwc.metrics.domain;

/**
 * Noting where the source of a metric is stored
 */
public enum MetricSource
{
	DATABASE,VSPHERE;
}
