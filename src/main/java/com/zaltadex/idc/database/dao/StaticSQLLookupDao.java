/*
 * Resolves static SQL text from a package schema, package name and section number, using a data
 * source that can be set and read back.
 */
package com.zaltadex.idc.database.dao;

import javax.sql.DataSource;

public interface StaticSQLLookupDao {

    String lookupStaticSQL(String packageSchema, String packageName, Long sectionNumber);

    void setDataSource(DataSource dataSource);

    DataSource getDataSource();

}
