/*
 * Answers whether a MySQL schema holds tables by counting its rows in INFORMATION_SCHEMA.TABLES,
 * using the JdbcTemplate from the ThreadLocalDataSourceDao base class.
 */
package com.telletix.dpa.repository.validation.mysql.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import org.intellij.lang.annotations.Language;

public class MySqlRepositoryValidationDaoImpl extends ThreadLocalDataSourceDao implements MySqlRepositoryValidationDao {

    @Language("SQL")
    private static final String NUMBER_OF_TABLES = "SELECT count(*) AS NUMBER_OF_TABLES FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?;";

    @Override
    public boolean isDatabaseEmpty(String databaseName) {
        // A name that matches no schema also counts zero rows, so it is reported as empty as well.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), NUMBER_OF_TABLES, new Object[]{databaseName}) == 0;
    }
}
