package com.zaltadex.iwc.core;

import java.util.List;

/**
 * Defines the access to licenses information
 */
public interface ZaltadexLicenseDao {

    /**
     * Each row is an untyped array of column values.
     */
    public List<Object[]> getLicenseRows();

}
