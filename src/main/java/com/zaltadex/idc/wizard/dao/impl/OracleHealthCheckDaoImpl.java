/*
 * Reads Oracle instance settings for health checks: v$parameter values, current SGA component
 * sizes and redo log members with their sizes. Each method runs one query on the template from
 * ThreadLocalDataSourceDao and returns a scalar or a freshly built map, and no state is kept
 * between calls.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.wizard.dao.OracleHealthCheckDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/*****************************************************************************************************************************
 * Implementation of the OracleHealthCheckDao interface methods.
 ******************************************************************************************************************************/
public class OracleHealthCheckDaoImpl extends ThreadLocalDataSourceDao implements OracleHealthCheckDao {

    /**
     * Callers lowercase the bound name, so a match requires the stored name to be lowercase.
     */
    private static final String PARAM_SQL = "select value from v$parameter where lower(name) = ?";

    /**
     * Joins each log group to its member files, so a group with two members yields two rows with
     * the same size.
     */
    private static final String REDO_LOG_SQL = "select lf.member filename, " + "l.bytes filesize from v$log l,"
            + "v$logfile lf " + "where l.group# = lf.group#";

    private static final String DYNAMIC_COMPONENT_SQL = "select current_size from v$sga_dynamic_components where component=?";

    /**
     * {@inheritDoc}
     * <p>
     * @return {@inheritDoc}
     */
    @Override
    public long getDynamicComponentSize(String componentName) {
        Object[] params = {componentName};
        int[] types = {Types.VARCHAR};
        try {
            // A component with no row reports 0 rather than throwing. Other data access errors
            // still propagate.
            return SpringJdbcUtils.queryForLong(this.getJdbcTemplate(), DYNAMIC_COMPONENT_SQL, params, types);
        } catch (EmptyResultDataAccessException e) {
            return 0L;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * @return {@inheritDoc}
     */
    @Override
    public Map<String, Long> getInitParameters(String[] parameters) {
        final HashMap<String, Long> paramMap = new HashMap<>();

        StringBuffer sb = new StringBuffer();
        // Builds a quoted IN list. Each name is lowercased and single quotes are doubled, so
        // {"SGA_TARGET","O'X"} becomes ('sga_target','o''x'). An empty array fails here at index 0
        // before any query runs.
        sb.append("('").append(parameters[0].toLowerCase().replace("'", "''")).append("'");
        for (int i = 1; i < parameters.length; i++)
            sb.append(",'").append(parameters[i].toLowerCase().replace("'", "''")).append("'");
        sb.append(")");

        // Names are selected through lower(), so the map keys are lowercase whatever case the
        // caller passed. Requested names with no row are simply absent from the map.
        String sql = "select lower(name),value from v$parameter where name in " + sb.toString();

        this.getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String name = rs.getString(1);
                // getLong converts the value text. A parameter whose value is not numeric makes
                // the driver throw and aborts the whole query.
                long value = rs.getLong(2);
                paramMap.put(name, value);
            }
        });
        return paramMap;
    }

    /**
     * {@inheritDoc}
     * <p>
     * @return {@inheritDoc}
     */
    @Override
    public String getInitParameterValue(String parameterName) {
        // Only a missing parameter yields null. A query returning more than one row throws.
        Object[] params = {parameterName.toLowerCase()};
        int[] types = {Types.VARCHAR};
        try {
            return this.getJdbcTemplate().queryForObject(PARAM_SQL, params, types, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * @return {@inheritDoc}
     */
    @Override
    public long getNumericInitParameterValue(String parameterName, long defaultValue) {

        Object[] params = {parameterName.toLowerCase()};
        int[] types = {Types.VARCHAR};
        try {
            // The default applies only when no row exists. A row whose value is null or
            // non-numeric makes parseLong throw NumberFormatException.
            return Long.parseLong(this.getJdbcTemplate().queryForObject(PARAM_SQL, params, types, String.class));
        } catch (EmptyResultDataAccessException e) {
            return defaultValue;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * @return {@link Map}
     */
    @Override
    public Map<String, Long> getRedoLogFiles() {
        // Keys are member file paths. If the same path appeared twice, the later row's size would
        // replace the earlier one.
        final HashMap<String, Long> redoLogMap = new HashMap<>();

        this.getJdbcTemplate().query(REDO_LOG_SQL, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String name = rs.getString(1);
                long size = rs.getLong(2);
                redoLogMap.put(name, size);
            }
        });
        return redoLogMap;
    }
}
