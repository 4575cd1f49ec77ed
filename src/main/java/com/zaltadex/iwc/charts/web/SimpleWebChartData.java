/*
 * Holds category labels and named series of Double values, one value per category, and renders
 * single values as strings for a chart script. setCategories must be called first, because it
 * sizes the per-category totals and addSeries checks each series length against it. Each added
 * series adds its non-null values to those totals and raises maxCategoryTotal, which
 * WaitTimeWebChartData reads to pick a time unit. Subclasses override getDataElement to change how
 * one point is written.
 */
package com.zaltadex.iwc.charts.web;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>Chart data container for diagrams with categories and series values.</p>
 *
 */
public class SimpleWebChartData implements WebChartData {
	
	private NumberFormat numFormat = NumberFormat.getNumberInstance(Locale.US);
	
	private List<String> categories;
	
	/**
	 * Insertion-ordered, so getSeries returns names in the order they were added, reversed or
	 * renamed.
	 */
	private Map<String, Double[]> seriesDataMap = new LinkedHashMap<String, Double[]>();
	
	private Map<String, Integer> seriesIdMap = new HashMap<String, Integer>();
	
	private String valueAxisLabel = "";
	
	private String dataUnits = "";

    private double[] categoryTotals;
    double maxCategoryTotal;

	/**
	 * Turning grouping off under the US locale gives output such as 12345.5 rather than 12,345.5,
	 * always with a dot as the decimal separator.
	 */
	SimpleWebChartData() {
		numFormat.setGroupingUsed(false);
	}
	
	@Override
	public String getValueAxisLabel() {
		return valueAxisLabel;
	}

	public void setValueAxisLabel(String valueAxisLabel) {
		this.valueAxisLabel = valueAxisLabel;
	}

	@Override
	public String getDataUnits() {
		return dataUnits;
	}

	public void setDataUnits(String dataUnits) {
		this.dataUnits = dataUnits;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
        categoryTotals = new double[categories.size()];
    }
	
	protected Map<String, Double[]> getSeriesDataMap() {
		return seriesDataMap;
	}

	public void addSeries(Integer seriesId, String seriesName, Double[] data) {
		if (data.length != categories.size()) {
			throw new IllegalArgumentException("Series data array length does not equal category length");
		}
		
		seriesDataMap.put(seriesName, data);
		seriesIdMap.put(seriesName, seriesId);

        // Example: series [1, null] then [2, 3] give totals [3, 3] and a max of 3. Re-adding an
        // existing name replaces its values in the map but still adds them to the totals, and
        // because the max starts at 0, negative totals never change it.
        for (int ix = 0; ix < data.length; ix++) {
            if (data[ix] != null) {
                categoryTotals[ix] += data[ix];

                if (categoryTotals[ix] > maxCategoryTotal) {
                    maxCategoryTotal = categoryTotals[ix];
                }
            }
        }
    }
	
	public void reverseSeries() {
		Map<String, Double[]> reversedMap = new LinkedHashMap<String, Double[]>();
		List<String> names = new ArrayList<String>(seriesDataMap.keySet());
		for (int ix = names.size() - 1; ix >= 0; ix--) {
			String series = names.get(ix);
			reversedMap.put(series, seriesDataMap.get(series));
		}
		seriesDataMap = reversedMap;
	}

	/**
	 * Removing and re-adding moves the series to the end of the iteration order; an unknown old
	 * name leaves both maps unchanged.
	 */
	public void updateSeriesName(String oldName, String newName) {
		Double[] seriesData = seriesDataMap.remove(oldName);
		if (seriesData != null) {
			seriesDataMap.put(newName, seriesData);
		}
		
		Integer seriesId = seriesIdMap.remove(oldName);
		if (seriesId != null) {
			seriesIdMap.put(newName, seriesId);
		}
	}

	@Override
	public List<String> getCategories() {
		return categories;
	}

	@Override
	public Collection<String> getSeries() {
		return seriesDataMap.keySet();
	}

    public Integer getSeriesId(String series) {
        return seriesIdMap.get(series);
    }
	
	@Override
	public Double[] getSeriesData(String series) {
		Double[] seriesData = seriesDataMap.get(series);
		return seriesData != null ? seriesData : new Double[0];
	}
	
	protected String getDataElement(Double data, int categoryIndex, String series) {
		if (data != null) {
			return formatDataValue(data.doubleValue());
		} 
		else {
			return "null";
		}
	}
	
	/**
	 * Fewer fraction digits are kept as magnitude grows: 1234.56 gives 1235, 3.14159 gives 3.1,
	 * 0.05 gives 0.05, 0.0123 gives 0.012, and anything below 0.001 keeps four digits.
	 */
	protected String formatDataValue(double data) {
		double absdata = Math.abs(data);
		int frac;
		if (absdata >= 10.0) {
			frac = 0;
		} 
		else if (absdata >= 1){
			frac = 1;
		} 
		else if (absdata >= 0.1){
			frac = 2;
		} 
		else if (absdata < 0.001) {
			frac = 4;
		} 
		else {
			frac = 3;
		}
		numFormat.setMaximumFractionDigits(frac);
		return numFormat.format(data);
	}
	
}
