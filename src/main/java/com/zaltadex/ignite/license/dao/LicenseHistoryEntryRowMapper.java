/*
 * Builds a LicenseHistoryEntry from one CONLIC_HISTORY row, converting the product key and
 * change-type code back into their types and the timestamps into java.util.Date.
 */
package com.zaltadex.ignite.license.dao;

import com.zaltadex.ignite.license.LicenseHistoryEntry;
import com.zaltadex.ignite.license.LicenseProduct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.springframework.jdbc.core.RowMapper;

class LicenseHistoryEntryRowMapper implements RowMapper<LicenseHistoryEntry> {

    public LicenseHistoryEntry mapRow(ResultSet resultSet, int i) throws SQLException {
        // ADDED must not be null, since its timestamp is dereferenced directly, while a null
        // EXTRA_DATE becomes a null extra date.
        return new LicenseHistoryEntry(LicenseProduct.fromProductKey(resultSet.getString("PRODUCT_KEY")),
                resultSet.getString("LICENSE_KEY"),
                new Date(resultSet.getTimestamp("ADDED").getTime()),
                LicenseHistoryEntry.EntryType.fromCode(resultSet.getString("CHANGE_TYPE")),
                resultSet.getString("EXTRA_STRING"),
                resultSet.getTimestamp("EXTRA_DATE") != null ? new Date(resultSet.getTimestamp("EXTRA_DATE").getTime())
                        : null);
    }
}
