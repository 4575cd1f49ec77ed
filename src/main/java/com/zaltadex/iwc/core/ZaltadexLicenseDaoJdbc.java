/*
 * Reads every CONLIC row, ordered by server and then product descending, and maps each row to a
 * four-slot Object array. The license text is trimmed and loaded into a fresh holder through
 * ValueTransformer, and the raw key itself is not stored in the row. Slot 1 is left null for the
 * service layer to fill from the holder.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.utils.ValueTransformer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ZaltadexLicenseDaoJdbc.
 * Reads and prepares the Zaltadex License entries for parsing
 */

public class ZaltadexLicenseDaoJdbc extends AbstractRepositoryDao implements ZaltadexLicenseDao {
	

    /**
     * The columns are written in uppercase here and read in lowercase in the mapper, which works
     * because JDBC column-label lookup ignores case.
     */
    private static final String licenseQuery = 
    		"select SERVER,PRODUCT,LICENSE from CONLIC order by SERVER,PRODUCT desc";

    @Override
    public List<Object[]> getLicenseRows() {
        return this.getJdbcTemplate().query(licenseQuery,
                                                new RowMapper<Object[]>() {
                                                    public Object[] mapLicenseRow(ResultSet rs, int rowNum) throws SQLException {
                                                        // A null license column stays null and is passed to
                                                        // applyTransform as is.
                                                        String key = rs.getString("license");
                                                        if (key != null) {
                                                            // strip surrounding whitespace such as tabs, spaces or carriage returns
                                                            key = key.trim();
                                                        }
                                                        Object holder = new Object();
                                                        ValueTransformer.applyTransform( holder, 10, 1, key);
                                                        // Row layout is server, null, product, holder;
                                                        // ZaltadexLicenseServiceImpl.loadLicenses fills slot
                                                        // 1 by resolving the holder in slot 3.
                                                        return new Object[] {rs.getString("server"), null, rs.getString("product"), holder};
                                                    }

                                    				@Override
                                    				public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException  {
                                    					// JdbcTemplate calls mapRow once per row, and mapRow
                                    					// delegates to mapLicenseRow.
                                    					return mapLicenseRow(rs, rowNum);
                                    				}

                                        }
             );
    }
}
