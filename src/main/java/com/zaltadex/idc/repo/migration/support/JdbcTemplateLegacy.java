package com.zaltadex.idc.repo.migration.support;

import com.telletix.dpa.core.utils.SpringJdbcUtils;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * JdbcTemplate extended with int and long single-value queries that delegate to SpringJdbcUtils.
 */
public class JdbcTemplateLegacy extends JdbcTemplate{

    public JdbcTemplateLegacy() {
        super();
    }

    /**
     * Used by the migration context, so every task shares the single connection.
     */
    public JdbcTemplateLegacy(SingleConnectionDataSource dataSource) {
        super(dataSource);
    }

    public JdbcTemplateLegacy(DataSource dataSource, boolean lazyInit) {
        super(dataSource, lazyInit);
    }

    /**
     * Query given SQL, expecting an int value.
     * @param sql a String that is sql
     * @return the int value from the result set
     * @throws DataAccessException if there is no row, or more than one row, in the
     * result set
     */
    public int queryForInt(String sql) throws DataAccessException {
      return SpringJdbcUtils.queryForInt(this, sql);
    }

    /**
     * Query given SQL to create a prepared statement from SQL and a
     * list of arguments to bind to the query, expecting an int value.
     * @param sql a String that is sql
     * @param objs a list of objects suitable for use as bind parameters - null if none
     * @return the int value from the result set
     * @throws DataAccessException if there is no row, or more than one row, in the
     * result set
     */

    public int queryForInt(String sql, Object... objs) throws DataAccessException {
      return SpringJdbcUtils.queryForInt(this, sql, objs);
    }

    /**
     * Query given SQL to create a prepared statement from SQL and a
     * list of arguments to bind to the query, expecting an int value.
     * @param sql a String that is sql
     * @param objs a list of objects suitable for use as bind parameters - null if none
     * @param ints a list of type parameters for the objects  - null if none
     * @return the int value from the result set
     * @throws DataAccessException if there is no row, or more than one row, in the
     * result set
     */
    public int queryForInt(String sql, Object[] objs, int[] ints) throws DataAccessException {
      return SpringJdbcUtils.queryForInt(this, sql, objs, ints);
    }

    /**
     * Query given SQL, expecting a long value.
     * @param sql a String that is sql
     * @return the long value from the result set
     * @throws DataAccessException if there is no row, or more than one row, in the
     * result set
     */
    public long queryForLong(String sql) throws DataAccessException {
      return SpringJdbcUtils.queryForLong(this, sql);
    }

    /**
     * Query given SQL to create a prepared statement from SQL and a
     * list of arguments to bind to the query, expecting a long value.
     * @param sql a String that is sql
     * @param objs a list of objects suitable for use as bind parameters - null if none
     * @return the long value from the result set
     * @throws DataAccessException if there is no row, or more than one row, in the
     * result set
     */
    public long queryForLong(String sql, Object... objs) throws DataAccessException {
      return SpringJdbcUtils.queryForLong(this, sql, objs);
    }

    /**
     * Query given SQL to create a prepared statement from SQL and a
     * list of arguments to bind to the query, expecting a long value.
     *
     * @param sql  a String that is sql
     * @param objs a list of objects suitable for use as bind parameters - null if none
     * @param ints a list of type parameters for the objects  - null if none
     * @return the long value from the result set
     * @throws DataAccessException if there is no row, or more than one row, in the
     *                             result set
     */
    public long queryForLong(String sql, Object[] objs, int[] ints) throws DataAccessException {
      return SpringJdbcUtils.queryForLong(this, sql, objs, ints);
    }

}
