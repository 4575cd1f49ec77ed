/*
 * Pairs a label with a reference link for a flagged statistic and builds a display string from
 * whichever parts are non-empty.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class StatsIssue {
	private String label;
	private String link;
	
	public StatsIssue(String label, String link) {
		this.label = label;
		this.link = link;
	}

	public String getLabel() {
		return label;
	}

	public String getLink() {
		return link;
	}

	@JsonIgnore
	public String getDisplay() {
		// Both parts give "label - link", either part alone is returned as is, and neither gives
		// an empty string. The display value is left out of JSON.
		if (StringUtils.isNotEmpty(label)) {
			if (StringUtils.isNotEmpty(link)) {
				return label+" - "+link;
			}
			return label;
		}
		if (StringUtils.isNotEmpty(link)) {
			return link;
		}
		return "";
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [label="+label+", link="+link+"]";
	}
}
