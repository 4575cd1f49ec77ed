/*
 * Represents one breadcrumb link; crumbs form a chain through parent references and build
 * query-string URLs by walking that chain. A root crumb yields a "main.iwc?" link with its own
 * id/value pair. A child of the root yields its page, the root's pair, an optional action and its
 * own pair. Deeper crumbs build on their parent's non-breadcrumb URL, adding either an encoded
 * "bc" order or their own pair, plus "ts". An override URL, when set, replaces all of this in
 * getUrl.
 */
package com.zaltadex.iwc.web.data;

import com.zaltadex.iwc.data.DataDimension;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StringUtils;

public class BreadCrumb {
	private String rootPage = "main.iwc?";
	private String page;
	private String displayName;
	private String id;
	private String value;
	private String bcOrder;
	private String action;
	private String ts;
	private String overrideUrl;
	private BreadCrumb parent;
	/**
	 * Stays -1 until set; the URL building here never reads it.
	 */
	private int databaseDimensionType = -1;
	private boolean disableLink;

	public BreadCrumb(String displayName, String id, String value, BreadCrumb parent, String action) {
		this(displayName, id, value, null, parent, action, null);
	}

	public BreadCrumb(String displayName, String id, String value, BreadCrumb parent, String action, String ts) {
		this(displayName, id, value, null, parent, action, ts);
	}

	public BreadCrumb(String displayName, String id, String value, String bcOrder, BreadCrumb parent, String action, String ts) {
		// The default page ends in "?" so query pairs can be appended directly.
		this("database.iwc?", displayName, id, value, bcOrder, parent, action, ts);
	}

	public BreadCrumb(String page, String displayName, String id, String value, String bcOrder, BreadCrumb parent, String action, String ts) {
		this.displayName = displayName;
		this.page = page;
		// The id is compared as text with each dimension's numeric id. For example, an id equal to
		// the SQL id turns "abc" into "SQL abc".
		if (String.valueOf(DataDimension.SESSION.getId()).equals(id)) {
			this.displayName = "Session " + this.displayName;
		}
		if (String.valueOf(DataDimension.SQL.getId()).equals(id)) {
			this.displayName = "SQL " + this.displayName;
		}
		if (String.valueOf(DataDimension.PARTITION.getId()).equals(id)) {
			this.displayName = "Partition " + this.displayName;
		}
		if (String.valueOf(DataDimension.PLAN.getId()).equals(id)) {
			this.displayName = "PlanID " + this.displayName;
		}
		this.id = id;
		this.value = value;
		this.bcOrder = bcOrder;
		this.parent = parent;
		this.action = action;
		this.ts = ts;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getBCOrder() {
		return bcOrder;
	}

	public void setBCOrder(String bcOrder) {
		this.bcOrder = bcOrder;
	}

	public int getDatabaseDimensionType() {
		return databaseDimensionType;
	}

	public void setDatabaseDimensionType(int databaseDimensionType) {
		this.databaseDimensionType = databaseDimensionType;
	}

	public boolean isRoot() {
		return this.parent == null;
	}

	public String getNonBCUrl() {
		if (isRoot()) {
			// For example, id "5" and value "a b" give "main.iwc?5=a+b", because URLEncoder
			// encodes a space as "+".
			return rootPage + id + "=" + getEncoded(value);
		}
		if (parent.isRoot()) {
			// Uses this crumb's page with the root's pair. For example, page "database.iwc?", root
			// 1=x, action "2" and own pair 3=y give "database.iwc?1=x&action=2&3=y".
			return getPage() + parent.id + "=" + getEncoded(parent.value) + (StringUtils.hasText(action) ? "&action=" + action : "") + "&" + id + "=" + getEncoded(value);
		}
		// Recurses up the chain; crumbs with numeric ids add nothing, so only time or day crumbs
		// build up in the URL.
		return parent.getNonBCUrl() + (isTimeOrDay() ? "&" + id + "=" + getEncoded(value) : "");
	}

	public void setOverrideUrl(String overrideUrl) {
		this.overrideUrl = overrideUrl;
	}

	public String getUrl() {
		if (StringUtils.hasText(overrideUrl)) {
			return overrideUrl;
		}
		// For a root or its direct child, the link is exactly the non-breadcrumb URL.
		if (isRoot() || parent.isRoot()) {
			return getNonBCUrl();
		}
		// The ts value is appended without encoding, unlike the other values.
		return parent.getNonBCUrl() + "&" + (bcOrder != null ? "bc=" + getEncoded(bcOrder) : id + "=" + getEncoded(value)) + (StringUtils.hasText(ts) ? "&ts=" + ts : "");
	}

	// A non-numeric id marks a time or day crumb
	private boolean isTimeOrDay() {
		try {
			// A null id or a number outside int range also throws here, so those count as time or
			// day crumbs.
			Integer.parseInt(id);
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public boolean isLinkDisabled() {
		return disableLink;
	}

	public void setDisableLink(boolean b) {
		disableLink = b;
	}

	private String getEncoded(String str) {
		try {
			// UTF-8 is always supported by the Java platform, so the fallback to the raw string
			// only satisfies the checked exception.
			return URLEncoder.encode(str, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException ex) {
			return str;
		}
	}
}
