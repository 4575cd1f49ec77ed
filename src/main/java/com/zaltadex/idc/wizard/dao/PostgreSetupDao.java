/*
 * Builds an index map for the given tables over the supplied DataSource.
 */
package com.zaltadex.idc.wizard.dao;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface PostgreSetupDao {
    Map<String, List<String>> getIndexMap(List<String> tableNames, DataSource dataSource);
}
