/*
 * Copies the identifying fields of a DatabaseMetric and the database type and version bounds of
 * one SupportedDatabase once, at construction; nothing changes them afterwards. It exposes
 * display-ready text (Yes/No, escaped names, a version-range phrase). It sorts entries by display
 * name, then database type, then version range.
 */
package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.metrics.domain.SupportedDatabase;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * This class wraps a DatabaseMetric and makes it more easily convertible to properties.
 *
 */
public class CustomMetricProperties implements Comparable<CustomMetricProperties> {
	private String id;
	private String name;
	private String displayName;
	private String category;
	
	private DatabaseType databaseType;
	private DatabaseVersion minimumVersion;
	private DatabaseVersion maximumVersion;
	
	private boolean enabled;
	
	/**
	 * Creates a CustomMetricProperties object:
	 * @param dbMetric DatabaseMetric to create properties from.
	 * @param supportedDatabase SupportedDatabase that can be executed against.
	 */
	public CustomMetricProperties(DatabaseMetric dbMetric, SupportedDatabase supportedDatabase) {
		this.id = dbMetric.getReadableMetricId();
		this.name = dbMetric.getName();
		this.displayName = dbMetric.getDisplayName();
		this.category = dbMetric.getCategory();
		
		this.databaseType = DatabaseType.fromString(supportedDatabase.getDatabaseType());
		// A null or blank version string leaves that bound null, meaning unbounded;
		// getVersionSupportString and compareTo both depend on that null.
		if(StringUtils.hasText(supportedDatabase.getMinimumVersion())) {
			this.minimumVersion = new DatabaseVersion(this.databaseType, supportedDatabase.getMinimumVersion());
		}
		if(StringUtils.hasText(supportedDatabase.getMaximumVersion())) {
			this.maximumVersion = new DatabaseVersion(this.databaseType, supportedDatabase.getMaximumVersion());
		}
		
		this.enabled = dbMetric.isEnabled();
	}
	
	public String getId() {
		return id;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public String getEnabledString() {
		return enabled ? "Yes" : "No";
	}
	
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getSafeDisplayName() {
		// The name is prepared with escapeURLDecoder, URL-decoded as UTF-8, then XML-escaped, and
		// finally has backslashes escaped, so the escaping works on the decoded text.
		return StringUtils.escapeBackslash(StringUtils.escapeXML(URLDecoder.decode(StringUtils.escapeURLDecoder(displayName), StandardCharsets.UTF_8)));
	}
	
	public String getCategory() {
		return category;
	}

	public String getSafeCategoryName() {
		return StringUtils.escapeXML(category);
	}
	
	public DatabaseType getDatabaseType() {
		return databaseType;
	}
	
	public String getDatabaseTypeString() {
		return databaseType.toString();
	}

	public DatabaseVersion getMinimumVersion() {
		return minimumVersion;
	}
	
	public DatabaseVersion getMaximumVersion() {
		return maximumVersion;
	}
	
	/**
	 * For example, a minimum of 10 with a maximum of 12 gives "10 to 12", a minimum of 10 alone
	 * gives "10 and above", and no bounds gives "All versions".
	 */
	public String getVersionSupportString() {
		if(this.minimumVersion != null && this.maximumVersion != null) {
			return this.minimumVersion.getRawVersionString() + " to " + this.maximumVersion.getRawVersionString();
		} else if(this.minimumVersion != null) {
			return this.minimumVersion.getRawVersionString() + " and above";
		} else if(this.maximumVersion != null) {
			return this.maximumVersion.getRawVersionString() + " and below";
		} else {
			return "All versions";
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(CustomMetricProperties other) {
		// Display names are compared ignoring case; database types are then compared by the exact
		// text of their toString.
		int compare = this.displayName.compareToIgnoreCase(other.displayName);
		if(compare != 0) {
			return compare;
		}
		compare = this.databaseType.toString().compareTo(other.databaseType.toString());
		if(compare != 0) {
			return compare;
		}
		
		// Once name and type tie, an entry with neither bound returns -1 whatever the other entry
		// holds, so unbounded entries sort ahead.
		if(this.minimumVersion == null && this.maximumVersion == null) {
			return -1;
		} else if(other.minimumVersion != null || other.maximumVersion != null) {
			// Both entries have both bounds: ordered by minimum version alone.
			if(this.minimumVersion != null && this.maximumVersion != null && other.minimumVersion != null && other.maximumVersion != null) {
				return this.minimumVersion.compareTo(other.minimumVersion);
			} else if(this.minimumVersion == null && other.minimumVersion == null) {
				return this.maximumVersion.compareTo(other.maximumVersion);
			} else if(this.maximumVersion == null && other.maximumVersion == null) {
				// Both have only a minimum: the operands are swapped, so a higher minimum sorts
				// first; "10 and above" comes before "9 and above".
				return other.minimumVersion.compareTo(this.minimumVersion);
			}
			// Bounded entries of different shapes, such as minimum-only against maximum-only,
			// compare as equal.
			return 0;
		}
		
		// Reached only when this entry has a bound and the other has none, so this entry sorts
		// after.
		return 1;
	}
}
