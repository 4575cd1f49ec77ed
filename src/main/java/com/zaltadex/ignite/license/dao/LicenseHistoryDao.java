/*
 * Declares operations to append a license history entry and to fetch entries of one type, up to a
 * maximum count.
 */
package com.zaltadex.ignite.license.dao;

import com.zaltadex.ignite.license.LicenseHistoryEntry;

import java.util.List;

public interface LicenseHistoryDao {
    void addLicenseHistoryEntry(LicenseHistoryEntry historyEntry);
    List<LicenseHistoryEntry> getLicenseHistoryEntriesOfType(LicenseHistoryEntry.EntryType entryType, int maxResults);
}
