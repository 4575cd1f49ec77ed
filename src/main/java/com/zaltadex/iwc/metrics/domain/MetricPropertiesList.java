/*
 * Wraps a raw list of Metric objects kept in insertion order; get casts each element back to
 * Metric, and the other methods forward to the list.
 */
package com.zaltadex.iwc.metrics.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetricPropertiesList implements Serializable {

	private static final long serialVersionUID = 1328130271549326387L;
	/**
	 * Raw type: addProperties is the only method that adds elements, and it accepts only Metric.
	 */
	private List propertiesList = new ArrayList();


	public boolean addProperties(Metric metric) {
		return propertiesList.add(metric);
	}


	public void clear() {
		propertiesList.clear();
	}


	public Metric get(int index) {
		return (Metric) propertiesList.get(index);
	}


	public boolean isEmpty() {
		return propertiesList.isEmpty();
	}


	public Iterator iterator() {
		return propertiesList.iterator();
	}


	public int size() {
		return propertiesList.size();
	}
}
