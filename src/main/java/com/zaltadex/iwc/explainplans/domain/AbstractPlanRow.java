/*
 * Base plan row holding an id, a parent id, a depth level, the row text and an optional statistics
 * map, while subclasses supply the row formatting. The setters and addStatistic are
 * package-private, so only code in this package can change a row after construction.
 * getStatisticsDisplayString renders the statistics for the subclass formatters.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractPlanRow implements PlanRow {

	private int level;
	private int id;
	private int parentId;
	private String rowText;
	private Map<PlanRowStatistic, String> statistics;

	/**
	 * Leaves the ints at 0 and the text null; subclasses fill them through the setters.
	 */
	public AbstractPlanRow() {
		
	}
	
	public AbstractPlanRow(int id, int parentId, int level, String rowText) {
		this.id = id;
		this.parentId = parentId;
		this.level = level;
		this.rowText = rowText;
	}
	

	void setLevel(int level) {
		this.level = level;
	}

	@Override
	public int getLevel() {
		return level;
	}

	void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	void setParentId(int parentId) {
		this.parentId = parentId;
	}

	@Override
	public int getParentId() {
		return parentId;
	}

	void setRowText(String rowText) {
		this.rowText = rowText;
	}

	@Override
	public String getRowText() {
		return rowText;
	}

	@Override
	public String getFormattedRowText() {
		return getFormattedRowTextImpl();
	}
	
	abstract String getFormattedRowTextImpl();

	/**
	 * A non-null value creates the map on first use and sets the key, while null removes the key,
	 * so passing null clears a statistic. The TreeMap keeps keys in PlanRowStatistic's compare
	 * order.
	 */
	void addStatistic(PlanRowStatistic key, String statistic) {
		if (statistic != null) {
			if (statistics == null) {
				statistics = new TreeMap<PlanRowStatistic, String>();
			}
			statistics.put(key, statistic);
		} else {
			if (statistics != null) {
				statistics.remove(key);
			}
		}
	}

	/**
	 * Returns the number of statistics on this row
	 * 
	 * @return
	 */
	public int getRowStatisticCount() {
		if (statistics != null) {
			return statistics.size();
		}

		return 0;
	}

	@Override
	public Map<PlanRowStatistic, String> getRowStatisticsMap() {
		// Returns the live map, or null when no statistic was ever added.
		return statistics;
	}

	@Override
	public String getRowStatistic(PlanRowStatistic key) {
		if (statistics != null) {
			return statistics.get(key);
		}
		return null;
	}

	/**
	 * Builds the formatted row statistics display string
	 * 
	 * @param prefixOfStatisticList
	 * @param suffixOfStatisticList
	 * @param delimiter
	 * @return
	 */
	public String getStatisticsDisplayString(String prefixOfStatisticList, String suffixOfStatisticList, String delimiter) {

		Map<PlanRowStatistic, String> rowStats = getRowStatisticsMap();

		// A null or empty map gives "", with neither prefix nor suffix.
		if ((rowStats == null) || rowStats.isEmpty()) {
			return "";
		}
		
		StringBuffer b = new StringBuffer();
		
		b.append(prefixOfStatisticList);
		{
			// The first entry is written without a delimiter. Example: prefix " (", suffix ")",
			// delimiter " " and entries with display names A=1 and B=2 give " (A=1 B=2)".
			Map.Entry<PlanRowStatistic, String> statEntryArray[] = rowStats.entrySet().toArray(new Map.Entry[rowStats.size()]);
			PlanRowStatistic key = statEntryArray[0].getKey();
			b.append(key.getDisplayName()).append("=").append(statEntryArray[0].getValue());
			/*
			 * Iterate from the second row
			 */
			for(int i = 1; i < statEntryArray.length; i++) {
				key = statEntryArray[i].getKey();
				b.append(delimiter).append(key.getDisplayName()).append("=").append(statEntryArray[i].getValue());
			}
		}
		
		b.append(suffixOfStatisticList);
		
		return b.toString(); 
	}

}
