/*
 * Implements the parameter DAO with Spring's JdbcTemplate over four tables: CONPRM for
 * repository-wide values, CONDPRM and CONVPRM for values keyed by a database or Vsphere server ID,
 * and option columns of the COND row itself. Reads either collect rows into lists or maps or fetch
 * one value, with a missing row turning into null. Saves run an UPDATE first and INSERT only when
 * it touched no row, so a description is written only on creation. No state is kept between calls
 * besides the static SQL strings and type arrays.
 */
package com.zaltadex.ignite.common.parameters.dao;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.EntitySpecificParameterNameValuePair;
import com.zaltadex.ignite.common.parameters.domain.ParameterNameValuePair;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class ParameterDaoImpl extends AbstractRepositoryDao implements ParameterDao {

    private static final String GET_ALL_REPO_PARAMS = "select P,V from CONPRM order by lower(P)";
    private static final String GET_REPO_PARAM_BY_NAME = "select V from CONPRM where P = ?";

    private static final String GET_DB_PARAM_BY_NAME = "select V from CONDPRM where ID = ? and P = ?";
    private static final String GET_DB_PARAMS = "select P,V from CONDPRM where ID = ? order by lower(P)";
    /**
     * Joins each parameter row to its database to add the database NAME, sorting by that name
     * case-insensitively and then by parameter name, so rows for one database stay together.
     * Columns come back labelled ID, NAME, P and V, which getParametersList reads by label.
     */
    private static final String GET_ALL_DB_PARAMS = "select D.ID,D.NAME,P.P,P.V from COND D, CONDPRM P "
	    + "where D.ID=P.ID order by lower(D.NAME),lower(P.P)";

    private static final String GET_VM_PARAM_BY_NAME = "select V from CONVPRM where ID = ? and P = ?";
    private static final String GET_VM_PARAMS = "select P,V from CONVPRM where ID = ? order by lower(P)";
    /**
     * Has the same four result labels as GET_ALL_DB_PARAMS, so both queries can share
     * getParametersList.
     */
    private static final String GET_ALL_VM_PARAMS = "select S.ID,S.NAME,P.P,P.V from CONV S, CONVPRM P "
	    + "where S.ID=P.ID order by lower(S.NAME),lower(P)";

    private static final String INSERT_REPO_PARM = "insert into CONPRM (P,V,DESCRIPTION) values (?,?,?)";
    private static final String UPDATE_REPO_PARM = "update CONPRM set V=? where P=?";
    private static final String DELETE_REPO_PARM = "delete from CONPRM where P=?";

    private static final String UPDATE_DATABASE_PARM = "update CONDPRM set V=? where ID = ? and P=?";
    /**
     * Column order V, DESCRIPTION, ID, P makes the insert's bind array the update's array with the
     * description added after the value.
     */
    private static final String INSERT_DATABASE_PARM = "insert into CONDPRM (V,DESCRIPTION,ID,P) values (?,?,?,?)";
    private static final String DELETE_DATABASE_PARM = "delete from CONDPRM where ID = ? and P=?";

    private static final String UPDATE_VSPHERE_PARM = "update CONVPRM set V=? where ID = ? and P=?";
    private static final String INSERT_VSPHERE_PARM = "insert into CONVPRM (V,DESCRIPTION,ID,P) values (?,?,?,?)";
    private static final String DELETE_VSPHERE_PARM = "delete from CONVPRM where ID = ? and P=?";

    /**
     * Must name only columns in the GET_DATABASE_OPTIONS select list, because
     * getDatabaseTableParameters reads each one by this name and a name absent from the result
     * fails with SQLException.
     */
    private static final String[] COND_OPTION_COLUMNS = { "CLEAN_START_HOUR", "CLEAN_END_HOUR",
	    "CLEAN_INTERVAL_DAYS", "QP", "SQLTEXT", "F", "ALERTFLAG", "ORACLE_ERP" };
    private static final String GET_DATABASE_OPTIONS = "select CLEAN_START_HOUR,CLEAN_END_HOUR,"
	    + "CLEAN_INTERVAL_DAYS,QP,SQLTEXT,F,ALERTFLAG,ORACLE_ERP from COND where ID=?";
    /**
     * saveDatabaseTableParameter places a column name between prefix and suffix; for
     * CLEAN_END_HOUR the statement becomes update COND set CLEAN_END_HOUR=?  where ID=?.
     */
    private static final String UPDATE_DATABASE_OPTION_PREFIX = "update COND set ";
    private static final String UPDATE_DATABASE_OPTION_SUFFIX = "=?  where ID=?";

    /**
     * Shared by many calls as bind type lists, so these arrays must not be modified; the
     * NUMERIC/VARCHAR pair fits statements that bind an entity ID and then a parameter name.
     */
    private static final int[] NUMERIC_VARCHAR_TYPE_ARRAY = new int[] { Types.NUMERIC, Types.VARCHAR };
    private static final int[] VARCHAR_TYPE_ARRAY = new int[] { Types.VARCHAR };

    /**
     * Applied only when a parameter row is first inserted; values have no length limit here.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 500;

    @Override
    public List<EntitySpecificParameterNameValuePair> getVsphereServerParameters() {
	return getParametersList(GET_ALL_VM_PARAMS);
    }

    @Override
    public List<EntitySpecificParameterNameValuePair> getDatabaseParameters() {
	return getParametersList(GET_ALL_DB_PARAMS);
    }

    /**
     * Runs the query with no bind arguments and maps each row by the labels ID, NAME, P and V, so
     * any query passed in must return all four; the list keeps the query's order and is empty when
     * nothing matches.
     */
    private List<EntitySpecificParameterNameValuePair> getParametersList(String param) {
	return getJdbcTemplate().query(param, new RowMapper<EntitySpecificParameterNameValuePair>() {
	    @Override
	    public EntitySpecificParameterNameValuePair mapRow(ResultSet rs, int rowNum) throws SQLException {
		return new EntitySpecificParameterNameValuePair(rs.getString("ID"), rs.getString("NAME"),
			rs.getString("P"), rs.getString("V"));
	    }
	});
    }

    @Override
    public Map<String, String> getRepositoryParameterMap() {
	// A LinkedHashMap keeps the query's case-insensitive name order when iterating; if two rows
	// share a name, the later value replaces the earlier one.
	return getJdbcTemplate().query(GET_ALL_REPO_PARAMS, new ResultSetExtractor<Map<String, String>>() {
	    @Override
	    public Map<String, String> extractData(ResultSet rs) throws SQLException {
		Map<String, String> repositoryParameterMap = new LinkedHashMap<String, String>();
		while (rs.next()) {
		    repositoryParameterMap.put(rs.getString("P"), rs.getString("V"));
		}
		return repositoryParameterMap;
	    }
	});
    }

    @Override
    public List<ParameterNameValuePair> getRepositoryParameterList() {
	// Same query as getRepositoryParameterMap, but every row is kept as a pair in query order
	// instead of being merged into a map.
	return getJdbcTemplate().query(GET_ALL_REPO_PARAMS, new RowMapper<ParameterNameValuePair>() {
	    @Override
	    public ParameterNameValuePair mapRow(ResultSet rs, int rowNum) throws SQLException {
		return new ParameterNameValuePair(rs.getString("P"), rs.getString("V"));
	    }
	});
    }

    @Override
    public Map<String, String> getVsphereServerParameterMap(Integer vmServerId) {
	return getParametersForIdMap(vmServerId, GET_VM_PARAMS);
    }

    @Override
    public Map<String, String> getDatabaseParameterMap(Integer databaseId) {
	return getParametersForIdMap(databaseId, GET_DB_PARAMS);
    }

    /**
     * Binds the ID as NUMERIC into a query with one placeholder and collects P to V in a HashMap,
     * so the query's ordering is lost; an ID with no parameters gives an empty map rather than
     * null.
     */
    private Map<String, String> getParametersForIdMap(Integer id, String sql) {
	Object[] params = new Object[] { id };
	int[] paramTypes = new int[] { Types.NUMERIC };
	return getJdbcTemplate().query(sql, params, paramTypes, new ResultSetExtractor<Map<String, String>>() {
	    @Override
	    public Map<String, String> extractData(ResultSet rs) throws SQLException {
		Map<String, String> repositoryParameterMap = new HashMap<String, String>();
		while (rs.next()) {
		    repositoryParameterMap.put(rs.getString("P"), rs.getString("V"));
		}
		return repositoryParameterMap;
	    }
	});
    }

    /**
     * Reads the COND row for the database instead of CONDPRM rows, converting each option column
     * to a string.
     */
    @Override
    public Map<String, String> getDatabaseTableParameters(Integer databaseId) {
	Object[] params = new Object[] { databaseId };
	int[] paramTypes = new int[] { Types.INTEGER };
	return getJdbcTemplate().query(GET_DATABASE_OPTIONS, params, paramTypes,
		new ResultSetExtractor<Map<String, String>>() {
		    @Override
		    public Map<String, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
			Map<String, String> repositoryParameterMap = new HashMap<String, String>();
			// Only the first row is used; with no matching row the map is empty, and a null column
			// is stored as a null value under its name.
			if (rs.next()) {
			    for (String parameter : COND_OPTION_COLUMNS) {
				repositoryParameterMap.put(parameter, rs.getString(parameter));
			    }
			}
			return repositoryParameterMap;
		    }
		});
    }

    /**
     * Updates the trimmed value first and inserts name, value and description only when no row
     * changed. A null value is stored as null, a null description as the empty string, and an
     * update leaves the stored description as it was.
     */
    @Override
    public void saveRepositoryParameter(Parameter parameter, String value, String description) {
	Object[] updateParam = new Object[] { value != null ? value.trim() : null, parameter.getName() };
	int[] updateTypesParam = new int[] { Types.VARCHAR, Types.VARCHAR };
	int updated = getJdbcTemplate().update(UPDATE_REPO_PARM, updateParam, updateTypesParam);
	if (updated < 1) {
	    // Parameter doesn't exist in the table yet
	    String modifiedDescription = description == null ? "" : description.trim();
	    // Example: a 620-character description, after trimming, is stored as its first 500
	    // characters.
	    if (modifiedDescription.length() > MAX_DESCRIPTION_LENGTH) {
		modifiedDescription = modifiedDescription.substring(0, MAX_DESCRIPTION_LENGTH);
	    }
	    Object[] insertParams = new Object[] { parameter.getName(), value != null ? value.trim() : null,
		    modifiedDescription };
	    int[] insertTypesParam = new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
	    getJdbcTemplate().update(INSERT_REPO_PARM, insertParams, insertTypesParam);
	}
    }

    /**
     * Same update-then-insert flow as saveRepositoryParameter, limited to one database ID in
     * CONDPRM.
     */
    @Override
    public void saveDatabaseParameter(Integer databaseId, Parameter parameter, String value, String description) {
	Object[] updateParam = new Object[] { value != null ? value.trim() : null, databaseId,
		parameter.getName() };
	int[] updateTypesParam = new int[] { Types.VARCHAR, Types.INTEGER, Types.VARCHAR };
	int updated = getJdbcTemplate().update(UPDATE_DATABASE_PARM, updateParam, updateTypesParam);
	if (updated < 1) {
	    // Parameter doesn't exist in the table yet
	    String modifiedDescription = description == null ? "" : description.trim();
	    if (modifiedDescription.length() > MAX_DESCRIPTION_LENGTH) {
		modifiedDescription = modifiedDescription.substring(0, MAX_DESCRIPTION_LENGTH);
	    }
	    // Order follows INSERT_DATABASE_PARM: value, description, database ID, name.
	    Object[] insertParams = new Object[] { value != null ? value.trim() : null, modifiedDescription,
		    databaseId, parameter.getName() };
	    int[] insertTypesParam = new int[] { Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR };
	    getJdbcTemplate().update(INSERT_DATABASE_PARM, insertParams, insertTypesParam);
	}
    }

    /**
     * Same update-then-insert flow as saveRepositoryParameter, limited to one Vsphere server ID in
     * CONVPRM.
     */
    @Override
    public void saveVsphereServerParameter(Integer vsphereServerId, Parameter parameter, String value,
	    String description) {
	Object[] updateParam = new Object[] { value != null ? value.trim() : null, vsphereServerId,
		parameter.getName() };
	int[] updateTypesParam = new int[] { Types.VARCHAR, Types.INTEGER, Types.VARCHAR };
	int updated = getJdbcTemplate().update(UPDATE_VSPHERE_PARM, updateParam, updateTypesParam);
	if (updated < 1) {
	    // Parameter doesn't exist in the table yet
	    String modifiedDescription = description == null ? "" : description.trim();
	    if (modifiedDescription.length() > MAX_DESCRIPTION_LENGTH) {
		modifiedDescription = modifiedDescription.substring(0, MAX_DESCRIPTION_LENGTH);
	    }
	    Object[] insertParams = new Object[] { value != null ? value.trim() : null, modifiedDescription,
		    vsphereServerId, parameter.getName() };
	    int[] insertTypesParam = new int[] { Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR };
	    getJdbcTemplate().update(INSERT_VSPHERE_PARM, insertParams, insertTypesParam);
	}
    }

    /**
     * Writes one option column of the COND row for the database. The updated-row count is not
     * checked and nothing is inserted, so an unknown ID changes nothing and raises no error; a
     * name that passes the pattern but is not a COND column fails in the database and surfaces as
     * a DataAccessException.
     */
    @Override
    public void saveDatabaseTableParameter(Integer databaseId, String parameterName, String value) {
	// The column name is part of the statement text, so only plain identifiers are accepted
	if (parameterName == null || !parameterName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
	    throw new IllegalArgumentException("Invalid column name: " + parameterName);
	}
	// For parameterName QP and databaseId 7 this runs update COND set QP=?  where ID=? with the
	// trimmed value and 7.
	String sql = UPDATE_DATABASE_OPTION_PREFIX + parameterName + UPDATE_DATABASE_OPTION_SUFFIX;
	Object[] updateParam = new Object[] { value != null ? value.trim() : null, databaseId };
	int[] updateTypesParam = new int[] { Types.VARCHAR, Types.INTEGER };
	getJdbcTemplate().update(sql, updateParam, updateTypesParam);
    }

    /**
     * A null or empty name or a null scope does nothing. REPOSITORY ignores entityId; DATABASE and
     * VSPHERESERVER need a non-null entityId, and without one, or for a scope other than these
     * three, the call does nothing.
     */
    @Override
    public void deleteParameter(String parameterName, ParameterScope scope, Integer entityId) {
	if (StringUtils.isNotEmpty(parameterName) && scope != null) {
	    if (scope == ParameterScope.REPOSITORY) {
		deleteParameterRow(DELETE_REPO_PARM, new Object[] { parameterName }, VARCHAR_TYPE_ARRAY);
	    } else if (entityId != null) {
		if (scope == ParameterScope.DATABASE) {
		    deleteParameterRow(DELETE_DATABASE_PARM, new Object[] { entityId, parameterName },
			    NUMERIC_VARCHAR_TYPE_ARRAY);
		} else if (scope == ParameterScope.VSPHERESERVER) {
		    deleteParameterRow(DELETE_VSPHERE_PARM, new Object[] { entityId, parameterName },
			    NUMERIC_VARCHAR_TYPE_ARRAY);
		}
	    }
	}
    }

    /**
     * Unlike deleteParameter, the typed deletes call parameter.getName() with no checks, so
     * parameter must not be null; a missing row just deletes nothing.
     */
    @Override
    public void deleteRepositoryParameter(Parameter parameter) {
	deleteParameterRow(DELETE_REPO_PARM, new Object[] { parameter.getName() }, VARCHAR_TYPE_ARRAY);
    }

    @Override
    public void deleteDatabaseParameter(Integer databaseId, Parameter parameter) {
	deleteParameterRow(DELETE_DATABASE_PARM, new Object[] { databaseId, parameter.getName() },
		NUMERIC_VARCHAR_TYPE_ARRAY);
    }

    @Override
    public void deleteVsphereServerParameter(Integer vsphereServerId, Parameter parameter) {
	deleteParameterRow(DELETE_VSPHERE_PARM, new Object[] { vsphereServerId, parameter.getName() },
		NUMERIC_VARCHAR_TYPE_ARRAY);
    }

    /**
     * Every typed lookup goes through getParameterValue, so a missing row yields null rather than
     * an exception.
     */
    @Override
    public String getRepositoryParameterValue(Parameter parameter) {
	return getParameterValue(GET_REPO_PARAM_BY_NAME, new Object[] { parameter.getName() }, VARCHAR_TYPE_ARRAY);
    }

    @Override
    public String getDatabaseParameterValue(Integer databaseId, Parameter parameter) {
	return getParameterValue(GET_DB_PARAM_BY_NAME, new Object[] { databaseId, parameter.getName() },
		NUMERIC_VARCHAR_TYPE_ARRAY);
    }

    @Override
    public String getVsphereServerParameterValue(Integer vsphereServerId, Parameter parameter) {
	return getParameterValue(GET_VM_PARAM_BY_NAME, new Object[] { vsphereServerId, parameter.getName() },
		NUMERIC_VARCHAR_TYPE_ARRAY);
    }

    /**
     * The affected-row count from update is discarded, so deleting a row that does not exist is
     * silent.
     */
    private void deleteParameterRow(String paramQuery, Object[] deleteParam, int[] updateTypes) {
	getJdbcTemplate().update(paramQuery, deleteParam, updateTypes);
    }

    /**
     * queryForObject expects exactly one row: zero rows throws EmptyResultDataAccessException,
     * caught here to give null, while two or more rows throw its parent
     * IncorrectResultSizeDataAccessException, which is not caught. A stored null V also returns
     * null, so callers cannot tell it from an absent row.
     */
    private String getParameterValue(String paramQuery, Object[] params, int[] sqlParameterTypes) {
	String value = null;
	try {
	    value = getJdbcTemplate().queryForObject(paramQuery, params, sqlParameterTypes, String.class);
	} catch (EmptyResultDataAccessException e) {
	    // No stored value; null is returned
	}
	return value;
    }

}
