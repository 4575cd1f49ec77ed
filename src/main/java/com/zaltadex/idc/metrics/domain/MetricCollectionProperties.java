package com.zaltadex.idc.metrics.domain;

/**
 * Marker interface to allow job arguments
 * 
 *
 */
public interface MetricCollectionProperties
{

}
