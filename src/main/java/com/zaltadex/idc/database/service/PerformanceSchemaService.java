/*
 * Performance Schema handling for monitored databases. Per database id it registers and reads the
 * configuration alias, checks and sets state, and says whether Performance Schema is allowed. It
 * also reads global variables, statement history and consumer settings, and gives a recheck
 * interval.
 */
package com.zaltadex.idc.database.service;

import com.zaltadex.idc.database.domain.MySQLStatementHistory;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConfigAlias;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConsumerState;
import com.zaltadex.iwc.services.IgniteService;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.util.List;

public interface PerformanceSchemaService extends IgniteService {

	public PerformanceSchemaState getPerformanceSchemaState(Integer databaseID);

	public void registerPSConfigRepositoryState(Integer databaseID, PerformanceSchemaConfigAlias configRepositoryState);

	public PerformanceSchemaConfigAlias getPSConfigRepositoryState(Integer databaseID);

	public void checkPerformanceSchemaState(Integer databaseID);

	/**
	 * One overload takes the alias explicitly; the other takes only the database id.
	 */
	public void setPerformanceSchemaState(Integer databaseID, PerformanceSchemaConfigAlias configRepositoryState);

	public void setPerformanceSchemaState(Integer databaseID);

	public String showGlobalVariable(String variableName);

	/**
	 * The limit gives how many statement history rows to fetch.
	 */
	public List<MySQLStatementHistory> getSqlStatementHistory(int limit);

	/**
	 * The digest and history-long checks return PerformanceSchemaConsumerState, while global
	 * instrumentation returns a plain boolean.
	 */
	public PerformanceSchemaConsumerState isConsumerStatementsDigestEnabled();

	public boolean isConsumerGlobalInstrumentationEnabled();

	public PerformanceSchemaConsumerState isEventsStatementsHistoryLongEnabled();

	public boolean isPerformanceSchemaAllowed(Integer databaseID);

	public int getRecheckInterval();

}
