package com.zaltadex.idc.database.service.ps.dao;

import com.zaltadex.idc.database.domain.MySQLStatementHistory;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConsumerState;

import java.util.List;

public interface PerformanceSchemaDao {

    public boolean isPerformanceSchemaEnabled();

    public boolean isConsumerGlobalInstrumentationEnabled();

    public boolean isConsumerThreadInstrumentationEnabled();

    /**
     * Returns UNDETERMINED when the consumer row is missing or cannot be read, so callers must
     * handle a third state besides enabled and disabled.
     */
    public PerformanceSchemaConsumerState isConsumerEnabled(String consumerName);

    /**
     * An empty list issues no statement; several statements go out together as one JDBC batch.
     */
    public void updatePerformanceSchema(List<String> updateSqlList);

    public String showGlobalVariable(String variableName);

    /**
     * Successive calls return only statements newer than those already seen, so each call advances
     * internal state.
     */
    public List<MySQLStatementHistory> getSqlStatementHistory(int statementCountLimit);

	/**
	 * Tries to check access to Performance schema by issuing dummy query
	 * @return true if the query fails because access is denied, otherwise false
	 */
	boolean isPerformanceSchemaAccessDenied();

	/**
	 * Checks if performance schema is well formed: if all required tables exist
	 *
	 * @return false if PS is malformed (any of required table is missing), otherwise true
	 */
	boolean isPerformanceSchemaWellFormed();

	/**
	 * Checks if every value returned by the specified query is YES
	 */
	boolean isPerformanceSchemaInstrumentEnabled(String sql);

	/**
	 * Checks if the specified query returns 1
	 */
	boolean isPerformanceSchemaConsumerEnabled(String sql);
}
