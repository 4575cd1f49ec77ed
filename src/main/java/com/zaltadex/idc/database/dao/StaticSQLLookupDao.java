package com.zaltadex.idc.database.dao;

import javax.sql.DataSource;

/**
 * Looks up static SQL text on the data source it holds.
 */
public interface StaticSQLLookupDao {

    String lookupStaticSQL(String jdbcUrl, String sqlHash, Long sqlId);

    void setDataSource(DataSource dataSource);

    DataSource getDataSource();

}
