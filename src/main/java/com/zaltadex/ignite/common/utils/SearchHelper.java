/*
 * Picks a wait-time display format from the largest wait among search results and formats single
 * waits with it. Hours are shown only when some wait reaches 3600 seconds. An empty list or
 * all-negative waits give an empty legend.
 */
package com.zaltadex.ignite.common.utils;

import com.zaltadex.iwc.search.SearchResult;

import java.util.List;
import java.util.OptionalInt;

public class SearchHelper {
	
	private String legend;
	private boolean includeMillis = false;
	private boolean includeSeconds = true;
	private boolean includeMinutes = true;
	private boolean includeHours = true;
	private boolean includeKey = false;
	
	public SearchHelper(List<SearchResult> results) {
		OptionalInt max = results.stream().mapToInt(res -> (int) res.getWaitTime()).max();
		if(max.isPresent() && max.getAsInt() > -1) {
			if(max.getAsInt() >= 60*60){
				legend = "hh:mm:ss";
			} else { 
				legend = "mm:ss";
				includeHours = false;
			}
		} else { 
			legend = "";
		}
	}
	
	public String getLegend() {
		return StringUtils.hasText(legend) ? "(wait time format "+legend+")" : "";
	}
	
	public String getFormattedWait(double secs) {
		// The cast binds before the multiply, so fractional seconds are dropped: 90.7 becomes
		// 90000 ms.
		return DateTimeUtils.dateDifferenceInTime(0L, (long) secs*1000, includeKey, includeMillis, includeSeconds, includeMinutes, includeHours, null);
	}
	
}
