/*
 * Declares a lookup of the character encoding name for a given monitored database data source.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSource;

public interface DatabaseCharacterEncodingDao {

    String getDatabaseCharacterEncoding(MonitoredDatabaseDataSource dataSource);
}
