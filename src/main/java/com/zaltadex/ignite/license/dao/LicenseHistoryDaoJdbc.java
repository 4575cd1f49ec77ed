/*
 * Stores and queries license history rows in CONLIC_HISTORY through the inherited JDBC template.
 * An insert flattens an entry into six columns. A read filters by change-type code, newest first,
 * and may be wrapped by the SQL translator into a top-N query, with rows mapped by
 * LicenseHistoryEntryRowMapper.
 */
package com.zaltadex.ignite.license.dao;

import com.zaltadex.ignite.license.LicenseHistoryEntry;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.Timestamp;
import java.util.List;

public class LicenseHistoryDaoJdbc extends AbstractRepositoryDao implements LicenseHistoryDao {
    private static final String SQL_INSERT_HISTORY_ENTRY = "insert into CONLIC_HISTORY" +
            "(PRODUCT_KEY,LICENSE_KEY,ADDED,CHANGE_TYPE,EXTRA_STRING,EXTRA_DATE) values (?,?,?,?,?,?)";
    private static final String SQL_GET_HISTORY_ENTRIES_FILTERED_BY_TYPE = "select PRODUCT_KEY,LICENSE_KEY,ADDED," +
            "CHANGE_TYPE,EXTRA_STRING,EXTRA_DATE from CONLIC_HISTORY where CHANGE_TYPE = ? order by ADDED desc";

    /**
     * Dates become java.sql.Timestamp from their millisecond values, and a null extra date is
     * stored as SQL NULL; the product, entry date and type are dereferenced, so they must be
     * non-null.
     */
    public void addLicenseHistoryEntry(final LicenseHistoryEntry historyEntry) {
        getJdbcTemplate().update(SQL_INSERT_HISTORY_ENTRY,
                new Object[]{historyEntry.getLicenseProduct().getProductKey(),
                        historyEntry.getLicenseKey(),
                        new Timestamp(historyEntry.getEntryDate().getTime()),
                        historyEntry.getEntryType().getCode(),
                        historyEntry.getExtraString(), historyEntry.getExtraDate() != null ?
                        new Timestamp(historyEntry.getExtraDate().getTime()) : null});
    }

    public List<LicenseHistoryEntry> getLicenseHistoryEntriesOfType(LicenseHistoryEntry.EntryType entryType,
                                                                    int maxResults) {
        String sql = SQL_GET_HISTORY_ENTRIES_FILTERED_BY_TYPE;
        // A negative maxResults means no limit; zero or more keeps only the first maxResults rows
        // of the descending ADDED order, the most recent ones.
        if (maxResults >= 0) {
            sql = getSqlTranslator().createTopNFilterQuery(sql,maxResults);
        }
        return getJdbcTemplate().query(sql, new LicenseHistoryEntryRowMapper(), entryType.getCode());
    }
}
