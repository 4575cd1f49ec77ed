/*
 * Fetches SQL Server execution plans for sampled wait events and stores them, with any index
 * advice parsed from them and the plan handles used to fetch them, in repository tables. init
 * checks the repository columns and settles planhashAlgorithm, which getSQLPlanRows and
 * handleStalePlanHashes read later, so init has to run first. handleStalePlanHashes marks older
 * events that share a handle and offsets as stale. getSQLPlanRows then batches the remaining
 * events into one UNION ALL query, checks each returned plan and splits its XML into numbered
 * SQLPlanRow pieces. insertSQLPlanBatchImpl reassembles those pieces to build and reconcile advice
 * rows, and savePlanHandles writes handle rows in separate transactions, guarded by a shared
 * has-handle cache.
 */
package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLPlanHandleRow;
import com.zaltadex.idc.database.domain.SQLPlanRow;
import com.zaltadex.idc.database.domain.SQLServerAdviceRow;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.service.PlanPollService;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;
import com.zaltadex.iwc.explainplans.domain.SQLServerAdviceFactory;
import com.zaltadex.iwc.explainplans.domain.SQLServerPlanAdvice;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;

public class SQLServerPlanPollService extends AbstractPlanPollService implements PlanPollService {
	/**
	 * The literal @@@@ token is replaced with each event's plan hash in getPlanPollQuery, so every
	 * result row names the event it answers; the three placeholders are bound in getSQLPlanRows as
	 * handle bytes, start offset and end offset.
	 */
	private static final String GET_PLAN_SQL = "SELECT @@@@ as plan_hash, query_plan FROM sys.dm_exec_text_query_plan (?, ?, ?)";
	/**
	 * Appended after every SELECT, so events whose plan comes back null yield no row, and the
	 * result can hold fewer rows than there were events.
	 */
	private static final String GET_PLAN_SQL_WHERE = " where query_plan is not null";
	private static final String GET_PLAN_SQL_UNION = " UNION ALL ";
	/**
	 * Concatenated with GET_PLAN_TABLE_PARAM into the expression that isPlanPollSupported probes
	 * for access.
	 */
	private static final String GET_PLAN_TABLE = "sys.dm_exec_text_query_plan";
	private static final String GET_PLAN_TABLE_PARAM = "(0x00, 0, -1)";
	/**
	 * These column names are both the columns init requires in the repository tables and the keys
	 * of the value maps built for plan, advice and handle rows.
	 */
	private static final String PLAN_HASH_VALUE = "PLAN_HASH_VALUE";
	private static final String PIECE = "PIECE";
	private static final String QUERY_PLAN_XML = "QUERY_PLAN_XML";
	private static final String TIMESTAMP = "TIMESTAMP";
	private static final String ID = "ID";
	private static final String ADVICE_TYPE = "ADVICE_TYPE";
	private static final String ADVICE = "ADVICE";
	private static final String PLAN_HANDLE = "PLAN_HANDLE";
	private static final String START_OFFSET = "START_OFFSET";
	private static final String END_OFFSET ="END_OFFSET";
	private static final String QUERY_PLAN_HASH = "QUERY_PLAN_HASH";
	
	/**
	 * Read from the monitored database's parameter in init and possibly replaced there by the
	 * default; compared against "QPH", "PH_SS_SE_QPH" and "PH_SS_SE" later on.
	 */
	private ParameterValue planhashAlgorithm;
	
	@Override
	public void init() throws Exception {
		// The parent initialization runs before anything here reads the DAO or the database
		// properties.
		super.init();
		
		// Spring's Assert.isTrue throws IllegalArgumentException on a false condition, so init
		// stops at the first plan-table column that is missing; the matches are exact and
		// case-sensitive.
		List<String> planTableColumns = getSqlPlanDao().getPlanTableColumnList();
		Assert.isTrue(new HashSet<String>(planTableColumns).contains(PLAN_HASH_VALUE), "Can't find column " + PLAN_HASH_VALUE + " in CONSPT table");
		Assert.isTrue(planTableColumns.contains(PIECE), "Can't find column " + PIECE + " in CONSPT table");
		Assert.isTrue(planTableColumns.contains(QUERY_PLAN_XML), "Can't find column " + QUERY_PLAN_XML + " in CONSPT table");
		Assert.isTrue(planTableColumns.contains(TIMESTAMP), "Can't find column " + TIMESTAMP + " in CONSPT table");

		// These are the four keys that buildSQLServerAdviceRows writes for every advice row.
		List<String> planAdviceTableColumns = getSqlPlanDao().getPlanAdviceTableColumnList();
		Set<String> planAdviceTableColumnsSet = new HashSet<String>(planAdviceTableColumns);
		Assert.isTrue(planAdviceTableColumnsSet.contains(PLAN_HASH_VALUE), "Can't find column " + PLAN_HASH_VALUE + " in CONSPA table");
		Assert.isTrue(planAdviceTableColumnsSet.contains(ID), "Can't find column " + ID + " in CONSPA table");
		Assert.isTrue(planAdviceTableColumns.contains(ADVICE_TYPE), "Can't find column " + ADVICE_TYPE + " in CONSPA table");
		Assert.isTrue(planAdviceTableColumns.contains(ADVICE), "Can't find column " + ADVICE + " in CONSPA table");

		// The handle table must hold the columns that buildSQLPlanHandleRow fills from an event's
		// handle and offsets.
		List<String> planHandleTableColumns = getSqlPlanDao().getPlanHandleTableColumnList();
		Assert.isTrue(new HashSet<String>(planHandleTableColumns).contains(PLAN_HASH_VALUE), "Can't find column " + PLAN_HASH_VALUE + " in CONSPH table");
		Assert.isTrue(planHandleTableColumns.contains(PLAN_HANDLE), "Can't find column " + PLAN_HANDLE + " in CONSPH table");
		Assert.isTrue(planHandleTableColumns.contains(START_OFFSET), "Can't find column " + START_OFFSET + " in CONSPH table");
		Assert.isTrue(planHandleTableColumns.contains(END_OFFSET), "Can't find column " + END_OFFSET + " in CONSPH table");
		
		DatabaseVersion sqlServerVersion = getMonitoredDatabaseProperties().getDatabaseVersion();
		boolean isPlanPollSupported = PlanUtils.isPlanPollSupported(sqlServerVersion);
		
		planhashAlgorithm = getMonitoredDatabaseProperties().getParameter(Parameter.SQLSERVER_PLAN_HASH_ALGORITHM);
		
	    // if the plan hash algorithm is not supported for the version, revert to default
		if (isPlanPollSupported) {
			// Only reached when plan polling is supported for the version: on major version 9 or
			// lower, "QPH" is swapped for the parameter's default, so version 9 with "QPH" gets
			// the default while version 10 keeps "QPH".
			if (sqlServerVersion.getMajorVersionNumber() <= 9 && planhashAlgorithm.getValue().equals("QPH")) {
				planhashAlgorithm = new ParameterValue(Parameter.SQLSERVER_PLAN_HASH_ALGORITHM.getDefaultValue());
	        }
		}
	}

	@Override
	protected boolean isIgnored(SQLWaitEvent sqlWaitEvent) {
		// A null, zero or negative plan hash makes the event ignored; only positive hashes reach
		// PlanUtils.ignoreSqlServerPlan.
		Long planHash = sqlWaitEvent.getPlanHash();
		if (planHash != null && planHash > 0) {
			return PlanUtils.ignoreSqlServerPlan(sqlWaitEvent);
		}
		return true;
	}

	@Override
	protected void insertSQLPlanBatchImpl(List<SQLPlanRow> sqlPlanRowBatch, List<Long> batchAddedPlanHashes) {
		Integer monitoredDatabaseId = getMonitoredDatabaseProperties().getId();
		// The stored advice is read before the parent insert runs, so the reconciliation later
		// compares against the advice as it stood before this batch was written.
		List<SQLServerPlanAdvice> oldPlanAdviceList = getSqlPlanDao().getSqlServerAdvice(monitoredDatabaseId, batchAddedPlanHashes);
		
		super.insertSQLPlanBatchImpl(sqlPlanRowBatch, batchAddedPlanHashes);
		insertSQLAdviceBatch(sqlPlanRowBatch, batchAddedPlanHashes, oldPlanAdviceList);
	}
	
	// SQL Server's sys.dm_exec_text_query_plan table function requires the passing of the correct PlanStatementEndOffset to retrieve
	// the desired plan, so the probability filter is not used here
	@Override
	public boolean probabilityFilterCheck(Long planHash) {
		return false;
	}
	
	/**
	 * Advice rows are always rebuilt from the batch's plan pieces, but reconciliation with the old
	 * advice only runs when the batch added plan hashes; validatePlanAdvice edits the rows' IDs in
	 * place, so those edits are what gets inserted.
	 */
	protected void insertSQLAdviceBatch(List<SQLPlanRow> sqlPlanRowBatch, List<Long> batchAddedPlanHashes, List<SQLServerPlanAdvice> oldPlanAdviceList) {
		List<SQLServerAdviceRow> adviceRowsBatchList = buildSQLServerAdviceRows(sqlPlanRowBatch);
		
		// validate plan advice prior to inserting the advice rows
		if (batchAddedPlanHashes != null && !batchAddedPlanHashes.isEmpty()) {
			validatePlanAdvice(oldPlanAdviceList, adviceRowsBatchList);
		}
		
		if (!adviceRowsBatchList.isEmpty()) {
			getSqlPlanDao().insertSQLPlanAdviceRowsBatch(adviceRowsBatchList);
		}
	}
	
	/**
	 * Commits the handle rows in a transaction of their own, then marks each hash TRUE in the
	 * has-handle cache. On any failure from the insert or the commit, it rolls back if the
	 * transaction is still open and drops the cache entries, and the exception then propagates to
	 * the caller.
	 */
	private void insertSQLPlanHandleBatch(List<SQLPlanHandleRow> sqlPlanHandleRowBatch) {
		boolean success = false;
		// run the insert in its own transaction
		DefaultTransactionDefinition txnDef = new DefaultTransactionDefinition(
				TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus txnStatus = transactionManager.getTransaction(txnDef);
		try {
			getSqlPlanDao().insertSQLPlanHandleRowsBatch(sqlPlanHandleRowBatch);
			transactionManager.commit(txnStatus);
			// Cache plans for successful rows
			for (SQLPlanHandleRow row : sqlPlanHandleRowBatch) {
				Long planHash = row.getPlanHash();
				// Not lock protected but it doesn't matter if two threads put it
				// at the same time because it is a NOOP if processed twice
				logger.trace("Caching already has plan handle for SQL plan hash [{}]", planHash);
				putInHasSqlPlanHandleCache(planHash, Boolean.TRUE);
			}
			// cheap "clear" of collection
			sqlPlanHandleRowBatch.clear();
			success = true;
		} finally {
			if (!success) {
				// Demarcate unsuccessful transactions and remove cached entries.
				if (txnStatus != null && !txnStatus.isCompleted()) {
					transactionManager.rollback(txnStatus);
				}
				// Remove related cache entries
				for (SQLPlanHandleRow row : sqlPlanHandleRowBatch) {
					removeFromHasSqlPlanHandleCache(row.getPlanHash());
				}
			}
		}
	}
	
	/**
	 * Turns advice rows into SQLServerPlanAdvice objects, lets IndexAnalysisUtils reconcile them
	 * with the stored advice, writes any reassigned IDs back into the rows and deletes obsolete
	 * analysis records. It does nothing when there is no old advice.
	 */
	private void validatePlanAdvice(List<SQLServerPlanAdvice> oldPlanAdviceList, List<SQLServerAdviceRow> adviceRowsBatchList) {
		if (logger.isTraceEnabled()) {
			logger.trace("oldPlanAdviceList: {}", oldPlanAdviceList);
		}
		
		// only compare if values exist for oldPlanAdviceList
		if (oldPlanAdviceList != null && !oldPlanAdviceList.isEmpty()) {
			// build map of index advice using SQLServerAdviceRow as the value
			Map<String, SQLServerAdviceRow> newAdviceRowMap = new HashMap<String, SQLServerAdviceRow>();
			List<SQLServerPlanAdvice> newPlanAdviceList = new ArrayList<SQLServerPlanAdvice>();
			// Only rows with both an ADVICE and an ID entry are converted, and each takes the
			// first AdviceType whose description prefixes its text; rows matching no type keep
			// their ID untouched.
			for(SQLServerAdviceRow adviceRow : adviceRowsBatchList) {
				if (adviceRow.getValueMap().containsKey(ADVICE) && adviceRow.getValueMap().containsKey(ID)) {
					// IDs are stored as Integer by buildSQLServerAdviceRows, so the toString
					// round-trip parses back to the same number.
					int id = Integer.parseInt(adviceRow.getValueMap().get(ID).toString());
					String adviceString = adviceRow.getValueMap().get(ADVICE).toString();
					for (PlanAdvice.AdviceType adviceType : PlanAdvice.AdviceType.values()) {
						if (adviceString.startsWith(adviceType.getDescription())) {
							SQLServerPlanAdvice newAdvice = new SQLServerPlanAdvice(adviceRow.getPlanHash(), id, adviceString, adviceType);
							newPlanAdviceList.add(newAdvice);
							// The key is plan hash plus advice text, so if two rows share both,
							// the later row replaces the earlier one in the map and is the one
							// that receives any ID change.
							newAdviceRowMap.put(buildAdviceMapKey(newAdvice), adviceRow);
							break;
						}
					}
				}
			}
			
			if (logger.isTraceEnabled()) {
				logger.trace("newPlanAdviceList: {}", newPlanAdviceList);
			}
			
			// The snapshot exists only when tracing, so the trace block below can tell whether
			// reconciliation changed the list.
			String newPlanAdviceStr = null;
			if (logger.isTraceEnabled()) {
				newPlanAdviceStr = newPlanAdviceList.toString();
			}
		
			// examine and update newPlanAdviceList for records that need to be deleted as well as setting ID values
			List<Long> deleteList = IndexAnalysisUtils.validatePlanAdvice(oldPlanAdviceList, newPlanAdviceList);
			
			// update advice rows with correct ID values
			for (SQLServerPlanAdvice newPlanAdvice : newPlanAdviceList) {
				// The map holds the same row objects as adviceRowsBatchList, so the put below
				// changes the row that gets inserted; for example, a row built with ID 1 whose
				// advice IndexAnalysisUtils matched to stored ID 2 is inserted as 2.
				SQLServerAdviceRow adviceRow = newAdviceRowMap.get(buildAdviceMapKey(newPlanAdvice));
				if (adviceRow != null) {
					int id = Integer.parseInt(adviceRow.getValueMap().get(ID).toString());
					if (newPlanAdvice.getId() != id) {
						adviceRow.getValueMap().put(ID, newPlanAdvice.getId());
					}
				}
			}
			
			if (logger.isTraceEnabled()) {
				if (!newPlanAdviceList.toString().equals(newPlanAdviceStr)) {
					logger.trace("newPlanAdviceList (modified): {}", newPlanAdviceList);
					logger.trace("Modified adviceRowsBatchList: {}", adviceRowsBatchList);
				}
				if (!deleteList.isEmpty()) {
					logger.trace("The following plans will be deleted from CON_INDEX_ANALYSIS_{} due to refreshed plans: {}", getMonitoredDatabaseProperties().getId(), deleteList);
				}
			}
			
			// delete obsolete missing index data from CON_INDEX_ANALYSIS_# table
			if (deleteList != null && !deleteList.isEmpty()) {
				repoIndexAnalysisDao.deleteAdviceAnalysisRecords(deleteList);
				logger.trace("deleting obsolete missing index records from CON_INDEX_ANALYSIS_{}: {}", getMonitoredDatabaseProperties().getId(), deleteList);
			}
		}

	}

	private String buildAdviceMapKey(SQLServerPlanAdvice planAdvice) {
		// For plan hash 123 and advice text "abc", the key is "123|abc"; the text on the new side
		// is the ADVICE value from the row, already cut to the chunk length.
		return planAdvice.getPlanHashValue() + "|" + planAdvice.getAdviceString();
	}

	@Override
	public boolean isPlanPollSupported() {
		// Three checks in order, each only when the previous one passed: the parent's, the version
		// check and a probe of "sys.dm_exec_text_query_plan(0x00, 0, -1)"; the warning is logged
		// only when that probe fails.
		boolean isPlanPollSupported = super.isPlanPollSupported();
		if (isPlanPollSupported) {
			DatabaseVersion dbVersion = getMonitoredDatabaseProperties().getDatabaseVersion();
			isPlanPollSupported = PlanUtils.isPlanPollSupported(dbVersion);
			if (isPlanPollSupported) {
				isPlanPollSupported = isTableAccessible(getMonitoredDatabaseDataSource(), GET_PLAN_TABLE + GET_PLAN_TABLE_PARAM);
				if (!isPlanPollSupported) {
					logger.warn("Plan polling is currently disabled due to [could not access table " + GET_PLAN_TABLE + "]. To enable plan polling, grant SELECT privileges on this table to the monitoring user and restart the monitor.");
				}
			}
		}
		return isPlanPollSupported;
	}

	@Override
	protected void customizeConnection(Connection connection) {
		// no connection customization for SQL Server
	}

	@Override
	protected void resetConnection(Connection connection) {
		// unused. See customizeConnection.
	}

	@Override
	public List<SQLPlanRow> getSQLPlanRows(List<PlanSqlWaitEvent> sqlPlanHashList) {
		// Fetches the plans for the given events in a single query and returns their chunked rows,
		// or an empty list. A SQL failure that is not a connection problem is handled by retrying
		// each event alone and, for a lone event, recording it so later calls skip it.
		List<SQLPlanRow> sqlPlanRowList = new ArrayList<>();
		
		if (sqlPlanHashList != null && !sqlPlanHashList.isEmpty()) {
			// remove WaitEvents with SQL that has previously had exceptions
			for (int i = 0; i < sqlPlanHashList.size(); i++) {
				Boolean exceptionSeen = getFromSqlPlanPollExceptionCache(sqlPlanHashList.get(i).getSqlHash());
				if (exceptionSeen != null && exceptionSeen) {
					sqlPlanHashList.remove(i);
					i--;
				}
			}
			
			if (sqlPlanHashList.isEmpty()) {
				return sqlPlanRowList;
			}
			
			// remove plans that are old/stale
			List<PlanSqlWaitEvent> sqlPlanHashList2 = new ArrayList<>();
			for (PlanSqlWaitEvent event : sqlPlanHashList) {
				if (!event.getPlanIsStale()) {
					sqlPlanHashList2.add(event);
				}
			}
			
			if (!sqlPlanHashList2.isEmpty()) {
				Connection connection = null;
				PreparedStatement ps = null;
				ResultSet rs = null;
				List<Object> params = new ArrayList<>();
				String getPlanSql = null;
				// True for both algorithms that include the query plan hash, which turns on the
				// check of each returned plan against the value its event carries.
				boolean planHashQueryPlanHash = ("PH_SS_SE_QPH".equals(planhashAlgorithm.getValue()) || "QPH".equals(planhashAlgorithm.getValue()));
				
				try {
					getPlanSql = getPlanPollQuery(sqlPlanHashList2);
					connection = getConnection();
					ps = connection.prepareStatement(getPlanSql);
					
					if (logger.isTraceEnabled()) {
						logger.trace("Executing SQL [{}].", getPlanSql);
					}
					
					Integer planCharacterLimit = getPlanCharacterLimit();
					
					int paramCounter = 1;
					// Three parameters per event; before event i paramCounter is 3i+1, which is
					// below 3n for every i < n, so for two events the guard passes at 1 and 4 and
					// binds all six.
					int planHashListSize = sqlPlanHashList2.size() * 3;
					for (int i = 0; i < sqlPlanHashList2.size() && paramCounter < planHashListSize; i++) {
						PlanSqlWaitEvent currentEvent = sqlPlanHashList2.get(i);
						String planHandle = currentEvent.getPlanHandle(); // actual handle in HEX
						byte[] planHandleBytes = null;
						// A null or empty handle string is bound as a VARBINARY NULL instead of
						// bytes.
						if (StringUtils.isNotEmpty(planHandle)) {
							planHandleBytes = StringUtils.toByteArray(planHandle);
						}
						final Integer planStatementStartOffset = currentEvent.getPlanStatementStartOffset();
						final Integer planStatementEndOffset = currentEvent.getPlanStatementEndOffset();
						
						if (planHandleBytes == null) {
							ps.setNull(paramCounter++, Types.VARBINARY);
						} else {
							ps.setBytes(paramCounter++, planHandleBytes);
						}
						// The offsets are unboxed, so a null one throws NullPointerException,
						// which the SQLException handler below does not catch.
						ps.setLong(paramCounter++, planStatementStartOffset);
						ps.setLong(paramCounter++, planStatementEndOffset);
						
						// Collected only to log the bound values when the query fails.
						params.add(planHandle);
						params.add(planStatementStartOffset);
						params.add(planStatementEndOffset);
					}
					
					rs = ps.executeQuery();
					
					while(rs.next()) {
						Long planHash = getLong(rs, "plan_hash");
						String queryPlanXml = rs.getString("query_plan");
						// Length is checked first, so an over-limit plan becomes LARGE_PLAN even
						// without a QueryPlan element; query_plan cannot be null here because of
						// the WHERE clause.
						if (queryPlanXml.length() > planCharacterLimit) {
							queryPlanXml = SQLServerTruePlan.LARGE_PLAN;
						} else if (!queryPlanXml.contains("<QueryPlan")) {
							queryPlanXml = SQLServerTruePlan.EMPTY_PLAN;
						}
						
						boolean exceptionFound = false;
						// double check that QueryPlanHash == actual value seen in plan in order to overcome
						// PlanHash and QueryPlanHash collisions.
						// This is done if either of the hash algorithms that include the QueryPlanHash value is
						// being used
						if (planHashQueryPlanHash) {
							// get the query plan hash value stored with the PlanSqlWaitEvent so that it can be compared to the
							// value from the extracted plan
							String queryPlanHashInitial = null;
							// The lookup scans the unfiltered event list, and the first event with
							// this plan hash supplies the expected value.
							for (PlanSqlWaitEvent wEvent : sqlPlanHashList) {
								if (wEvent.getPlanHash().equals(planHash)) {
									queryPlanHashInitial = wEvent.getQueryPlanHash();
									break;
								}
							}
							
							String queryPlanHashRetrieved = PlanUtils.getQueryPlanHashFromSqlServerPlan(queryPlanXml);
							// The leading "0x" is dropped so the plan's value can be compared,
							// ignoring case, with the event's stored value.
							if (StringUtils.isNotEmpty(queryPlanHashRetrieved) && queryPlanHashRetrieved.startsWith("0x")) {
								queryPlanHashRetrieved = queryPlanHashRetrieved.substring(2);
							}
							
							// if the plan has no QueryPlanHash value, fall back to the value in the PlanSqlWaitEvent
							if (StringUtils.isNotEmpty(queryPlanHashInitial) && StringUtils.isEmpty(queryPlanHashRetrieved)) {
								queryPlanHashRetrieved = queryPlanHashInitial;
								if (logger.isTraceEnabled()) {
									logger.trace("Plan retrieved for planHash {} contained an invalid QueryPlanHash value [{}]. Using plan but it may be invalid.", planHash, queryPlanHashRetrieved);
								}
							}
							
							// If both values are missing the plan is still rejected, since
							// equalsIgnoreCase is false against null, for example "" compared with
							// null.
							if (queryPlanHashRetrieved == null || !queryPlanHashRetrieved.equalsIgnoreCase(queryPlanHashInitial)) {
								exceptionFound = true;
								
								if (logger.isTraceEnabled()) {
									logger.trace("Plan retrieved for planHash {} contained an incorrect QueryPlanHash value. Expected QueryPlanHash: {}, retrieved QueryPlanHash: {}. Ignoring plan and setting cached value to false.", new Object[]{planHash, queryPlanHashInitial, queryPlanHashRetrieved});
								}

								// cache false so that future plans using the same plan hash value are retrieved
								// instead of being bypassed
								putInHasSqlPlanCache(planHash, Boolean.FALSE);
							}
						}
						
						// do not add this plan to sqlPlanRowList if exception was found
						if (!exceptionFound) {
							// separate plan into chunks if too large for a single column
							List<SQLPlanRow> chunkList = chunkPlanRow(planHash, queryPlanXml);
							
							if (!chunkList.isEmpty()) {
								sqlPlanRowList.addAll(chunkList);
							}
						}
					}
				} catch (SQLException e) {
					// Closing here frees this attempt's statement and result set before the
					// per-event retries below open their own; the nulls make the finally block's
					// cleanup act on nothing.
					cleanupDatabaseResources(ps, rs);
					ps = null;
					rs = null;
					if (logger.isDebugEnabled()) {
						logger.debug("Failed SQL Server plan poll query was executed with parameters [{}] (query and exception follow below).", params);
					}
					// A connection problem is translated and thrown, ending the whole poll instead
					// of retrying events.
					if (ExceptionUtils.isConnectionProblem(e)) {
						throw getExceptionTranslator().translate("SQLServerGetPlanRows", getPlanSql, e);
					}
					// Partial results are dropped and each event is re-polled alone; every
					// recursive call gets a one-element list, so a failure there reaches the else
					// branch and stops recursing.
					if (sqlPlanHashList.size() > 1) {
						sqlPlanRowList.clear();
						for (PlanSqlWaitEvent wEvent : sqlPlanHashList) {
							List<PlanSqlWaitEvent> tmpList = new ArrayList<PlanSqlWaitEvent>();
							tmpList.add(wEvent);
							sqlPlanRowList.addAll(getSQLPlanRows(tmpList));
						}
					} else {
						PlanSqlWaitEvent wEvent = sqlPlanHashList.get(0);
						logger.warn("Error occurred in getSQLPlanRows for {} : {}", wEvent, e);
						logger.trace("SQLException: ", e);
						
						// save exception in cache
						putInSqlPlanPollExceptionCache(wEvent.getSqlHash(), Boolean.TRUE);
					}
				} finally {
					cleanupDatabaseResources(ps, rs);
				}
			}
		}
		
		return sqlPlanRowList;
	}

	@Override
	protected boolean supportsPlanHandles() {
		return true;
	}

	@Override
	protected void savePlanHandles(Collection<PlanSqlWaitEvent> sqlPlanHashList) {
		// This class always returns true, so the early return only matters for a subclass that
		// overrides supportsPlanHandles.
		if (!supportsPlanHandles()) {
			return;
		}
		try {
			int batchSize = getBatchSize();
			List<SQLPlanHandleRow> sqlPlanHandleRowBatch = new ArrayList<>(batchSize);
			for (PlanSqlWaitEvent currentEvent : sqlPlanHashList) {
				// only save non-empty handles of valid plans
				if (!StringUtils.isEmpty(currentEvent.getPlanHandle()) && planIsValid(currentEvent)) {
					Long planHash = currentEvent.getPlanHash();
					Boolean inHasSqlPlanHandleCache = getFromHasSqlPlanHandleCache(planHash);
					
					// The cache has three states: TRUE means the handle row is stored, FALSE means
					// this hash is already queued for insert, and null means the database has to
					// be asked.
					boolean planUnavailable = inHasSqlPlanHandleCache != null && inHasSqlPlanHandleCache.booleanValue();
					boolean planUnknown = inHasSqlPlanHandleCache != null && !inHasSqlPlanHandleCache.booleanValue();
					
					if (planUnavailable) {
						logger.trace("Cache already has plan handle for SQL plan hash [{}]", planHash);
						continue;
					}
					if (planUnknown) {
						logger.trace("Cache does not yet have plan handle for SQL plan hash [{}]", planHash);
						continue;
					}
					// not in cache so let's check DB
					if (getSqlPlanDao().hasSqlPlanHandle(planHash)) {
						// found it in the DB but not in cache
						// Not lock protected but it doesn't matter if two threads put it at the
						// same time because it is a NOOP the second time
						putInHasSqlPlanHandleCache(planHash, Boolean.TRUE);
						logger.trace("Cache  has plan for SQL plan hash [{}]", planHash);
					} else {
						// Not in cache and not in DB. Looks like an insert is required.
						putInHasSqlPlanHandleCache(planHash, Boolean.FALSE);
						logger.trace("Cache does not yet have plan for SQL plan hash [{}]", planHash);
						SQLPlanHandleRow row = buildSQLPlanHandleRow(currentEvent);
						sqlPlanHandleRowBatch.add(row);
						// A full batch is flushed at once, and the flush clears the list so it can
						// keep filling.
						if (sqlPlanHandleRowBatch.size() >= batchSize) {
							insertSQLPlanHandleBatch(sqlPlanHandleRowBatch);
						}
					}
				}
			}
			if (!sqlPlanHandleRowBatch.isEmpty()) {
				insertSQLPlanHandleBatch(sqlPlanHandleRowBatch);
			}
		} catch (Exception e) {
			logger.trace("An error occurred while attempting to save plan handle data", e);
		}
	}
	
	@Override
	protected void handleStalePlanHashes() {    
	    // Events sharing the same plan handle and statement offsets are compared by query start time;
		// the older ones are marked as stale
		DatabaseVersion dbVer = getMonitoredDatabaseProperties().getDatabaseVersion();
		// Stale marking only runs when plan polling is supported and either the major version is 9
		// or lower or the algorithm is "PH_SS_SE".
		boolean getLatestSqlId = PlanUtils.isPlanPollSupported(dbVer) && (dbVer.getMajorVersionNumber() <= 9 || "PH_SS_SE".equals(planhashAlgorithm.getValue()));
		
		if (getLatestSqlId) {
			HashMap<String, PlanSqlWaitEvent> sqlIdMap = new HashMap<String, PlanSqlWaitEvent>();
			PlanSqlWaitEvent event;
			String sqlId;
			Long queryStartTimeInitial;
			Long queryStartTimNew;
			// One event per plan hash, keyed by handle and offsets: if A (start 100) is tracked
			// and B (start 200) arrives with the same key, A is marked stale and B is kept; on
			// equal times the event being visited is marked stale, and null times count as zero.
			for (Long currentPlanHash : sqlPlanHashMap.keySet()) {
				event = sqlPlanHashMap.get(currentPlanHash);
				sqlId = buildKey(event);
				PlanSqlWaitEvent innerEvent = sqlIdMap.get(sqlId);
				if (innerEvent == null) {
					sqlIdMap.put(sqlId, event);
				} else {				
					PlanSqlWaitEvent planRef = null;
					queryStartTimeInitial = event.getQueryStartTime();
					queryStartTimNew = innerEvent.getQueryStartTime();
					
					// Use zero if either of these values are null
					if (queryStartTimeInitial == null) {
						queryStartTimeInitial = 0l;
					}
					
					if (queryStartTimNew == null) {
						queryStartTimNew = 0l;
					}
					
					// check to see which one to set the state
					if (queryStartTimeInitial > queryStartTimNew) {
						planRef = innerEvent;
						sqlIdMap.put(sqlId, event); // save new value to ensure previous time is tracked
					} else { // tracked event is at least as new
						planRef = event;
					}
					
					if (planRef != null) {
						planRef.setPlanIsStale(true);
						
						if (logger.isTraceEnabled()) {
							Long stalePlanHash = planRef.getPlanHash();
							Long uniquePlanHash = sqlIdMap.get(sqlId).getPlanHash();
							logger.trace("Setting stale planHash {} as planHash {} is newer.", stalePlanHash, uniquePlanHash);
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean planIsValid(PlanSqlWaitEvent currentEvent) {
		boolean planIsValid = true;
		if (currentEvent.getPlanIsStale()) {
			planIsValid = false;
			if (logger.isTraceEnabled()) {
				logger.trace("Ignoring stale planHash {}: {}", currentEvent.getPlanHash(), currentEvent);
			}
		}
		if (planIsValid) {
			// Stale events are rejected before the bag is consulted; with a frequency count of 3,
			// a hash seen only twice is invalid.
			int planFrequencySeen = sqlPlanHashBag.getCount(currentEvent.getPlanHash());
			int planFrequencyCount = getPlanFrequencyCount();
			if (planFrequencySeen < planFrequencyCount) {
				planIsValid = false;
				if (logger.isTraceEnabled()) {
					logger.trace("Ignoring plan {} because it was only seen {} time(s). {} is set to {}.", new Object[] {currentEvent.getPlanHash(), planFrequencySeen, Parameter.PLANPOLL_SQL_SERVER_FREQUENCY_COUNT.getName(),  planFrequencyCount});
				}
			}
		}
		return planIsValid;
	}

	@Override
	protected int getTopLimit() {
		// Per-database parameter, looked up again on every call, like the other limits below.
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.PLANPOLL_SQL_SERVER_TOP_LIMIT).getInteger();
	}

	@Override
	public void updateSqlHashCache(List<SQLPlanRow> rows) {
		// not used for SQL Server
	}

	protected int getPlanFrequencyCount() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.PLANPOLL_SQL_SERVER_FREQUENCY_COUNT).getInteger();
	}
    
    protected int getPlanCharacterLimit() {
	    return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.PLANPOLL_SQL_SERVER_PLAN_CHARACTER_LIMIT).getInteger();
	}
    
    private String buildKey(PlanSqlWaitEvent event) {
    	// For handle "AB12" with offsets 10 and 200 this gives "AB12 | 10 | 200"; a null handle
    	// becomes the text "null".
    	return event.getPlanHandle() + " | " + event.getPlanStatementStartOffset() + " | " + event.getPlanStatementEndOffset();
    }
    
    private SQLPlanHandleRow buildSQLPlanHandleRow(PlanSqlWaitEvent event) {
    	Long planHash = event.getPlanHash();
		Map<String, Object> values = new HashMap<>();
		values.put(PLAN_HASH_VALUE, planHash);
		values.put(PLAN_HANDLE, event.getPlanHandle());
		values.put(START_OFFSET, event.getPlanStatementStartOffset());
		values.put(END_OFFSET, event.getPlanStatementEndOffset());
		// The query plan hash is stored with the handle in addition to the four columns init
		// checks.
		values.put(QUERY_PLAN_HASH, event.getQueryPlanHash());
		return new SQLPlanHandleRow(planHash, values);
    }

    private String getPlanPollQuery(List<PlanSqlWaitEvent> sqlItemList){
        StringBuilder sqlBuilder = new StringBuilder();
        // Spring's Assert.notEmpty throws IllegalArgumentException on a null or empty list, so no
        // empty statement is ever built.
        Assert.notEmpty(sqlItemList, "SQL plan hash list must not be empty");
        int count = sqlItemList.size();
        for (int i = 0; i < count; i++) {
        	// The plan hash is a long, so the replacement holds only digits and possibly a minus
        	// sign, with no regex replacement characters; hashes 11 and 22 give "SELECT 11 as
        	// plan_hash ... where query_plan is not null UNION ALL SELECT 22 as plan_hash ...".
        	sqlBuilder.append(GET_PLAN_SQL.replaceAll("SELECT @@@@", "SELECT " + sqlItemList.get(i).getPlanHash()));
        	sqlBuilder.append(GET_PLAN_SQL_WHERE);
            if (i < count - 1) {
            	sqlBuilder.append(GET_PLAN_SQL_UNION);
            }
        }
        return sqlBuilder.toString();
    }
    
    /**
     * Splits the XML into consecutive pieces of at most the chunk length, numbered from 0; for
     * 2500 characters and a limit of 1000, pieces 0, 1 and 2 cover [0,1000), [1000,2000) and
     * [2000,2500). Null or empty XML gives an empty list.
     */
    protected List<SQLPlanRow> chunkPlanRow(Long planHash, String planXml) {
    	List<SQLPlanRow> consptRowList = new ArrayList<>();
		if (StringUtils.isNotEmpty(planXml)) {
			int planMaxLen = planXml.length();
			if (planMaxLen > 0) {
	    		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
	    		int pieceCounter = 0;
	    		int start = 0;
	    		int stop = 0;
	    		int maxSqlTextLength = getMaxSqlTextLength();
	    		String planCol;
				while (stop < planMaxLen) {
					stop = start + Math.min(maxSqlTextLength, planMaxLen - start);
					planCol = planXml.substring(start, stop);
					consptRowList.add(buildSQLPlanRow(planHash, timestamp, pieceCounter, planCol));
					pieceCounter++;
					start = stop;
				}
			}
		}
    	
    	return consptRowList;
    }

	private SQLPlanRow buildSQLPlanRow(Long planHash, Timestamp timestamp, int pieceCounter, String planCol) {
		Map<String, Object> values = new HashMap<>();
		values.put(PLAN_HASH_VALUE, planHash);
		values.put(PIECE, pieceCounter);
		values.put(QUERY_PLAN_XML, planCol);
		// Only piece 0 carries the timestamp; every later piece stores null there.
		if (pieceCounter == 0) {
			values.put(TIMESTAMP, timestamp);
		} else {
			values.put(TIMESTAMP, null);
		}
		
		return new SQLPlanRow(planHash, values);
	}
	
	private int getMaxSqlTextLength() {
		// The chunk length depends on whether the server uses double-byte characters, and the same
		// length also caps advice text.
		if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
			return getRepositoryParameter(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
		}
		return getRepositoryParameter(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
	}

	/**
	 * Groups plan pieces by hash, reassembles each plan in piece order, parses its advice and
	 * builds one row per advice with IDs 1, 2, … per plan in the factory's order; advice text is
	 * cut to the chunk length, so 1200 characters against a limit of 1000 keeps the first 1000.
	 */
	private List<SQLServerAdviceRow> buildSQLServerAdviceRows(List<SQLPlanRow> sqlPlanRowList) {
		List<SQLServerAdviceRow> adviceRowList = new ArrayList<SQLServerAdviceRow>();
		HashMap<Long, QueryPlanXMLHelper> adviceHelperList = new HashMap<Long, QueryPlanXMLHelper>();
		// split apart the query plan xml and organize by plan hash value
		for (SQLPlanRow planRow : sqlPlanRowList) {
			QueryPlanXMLHelper helperBasket = adviceHelperList.computeIfAbsent(planRow.getPlanHash(), planHash -> new QueryPlanXMLHelper(planHash));
			Map<String, Object> valueMap = planRow.getValueMap();
			// The casts hold because buildSQLPlanRow stores PIECE as a boxed int and
			// QUERY_PLAN_XML as a String.
			helperBasket.addPiece((Integer) valueMap.get(PIECE), (String) valueMap.get(QUERY_PLAN_XML));
		}
		
		// iterate through adviceHelperList to determine if advice is present and add rows to adviceRowList
		for (QueryPlanXMLHelper helperBasket : adviceHelperList.values()) {
			List<SQLServerPlanAdvice> adviceList = SQLServerAdviceFactory.createSQLServerAdviceFromXML(helperBasket.getXML());
			if (adviceList != null && !adviceList.isEmpty()) {
				int adviceIdCounter = 1;
				int maxSqlTextLength = getMaxSqlTextLength();
				for (SQLServerPlanAdvice planAdvice : adviceList) {
					Map<String, Object> valueMap = new HashMap<String, Object>();
					valueMap.put(PLAN_HASH_VALUE, helperBasket.getPlanHash());
					valueMap.put(ID, adviceIdCounter++);
					valueMap.put(ADVICE_TYPE, planAdvice.getAdviceType().getAbbreviation());
					
					// prevent ADVICE text from exceeding max allowed characters for db
					StringBuilder adviceSB = new StringBuilder(planAdvice.getAdviceString());
					if (adviceSB.length() > maxSqlTextLength) {
						adviceSB.setLength(maxSqlTextLength);
					}
					valueMap.put(ADVICE, adviceSB.toString());
					adviceRowList.add(new SQLServerAdviceRow(helperBasket.getPlanHash(), valueMap));
				}
			}				
		}
		
		return adviceRowList;
	}
	
	/**
	 * Gathers the pieces of one plan: the TreeMap keeps them in piece-number order however the
	 * rows arrive, and a repeated piece number replaces the earlier text.
	 */
	class QueryPlanXMLHelper {
		final Long planHash;
		final TreeMap<Integer, String> queryPlanXmlPieceMap;
		
		QueryPlanXMLHelper(Long planHash) {
			queryPlanXmlPieceMap = new TreeMap<Integer, String>();
			this.planHash = planHash;
		}
		
		public void addPiece(Integer pieceNumber, String queryPlanXmlPiece) {
			queryPlanXmlPieceMap.put(pieceNumber, queryPlanXmlPiece);
		}
		
		public Long getPlanHash() {
			return planHash;
		}
		
		/**
		 * Concatenates the pieces in ascending piece number, which rebuilds the XML that
		 * chunkPlanRow split.
		 */
		public String getXML() {
			StringBuilder sb = new StringBuilder();
			for (Integer pieceNumber : queryPlanXmlPieceMap.keySet()) {
				sb.append(queryPlanXmlPieceMap.get(pieceNumber));
			}
			
			return sb.toString();
		}
		
		@Override
		public int hashCode() {
			// Equality and hash both use only the plan hash, so two helpers with the same hash are
			// equal whatever pieces they hold.
			return planHash.hashCode();
		}
		
		@Override
		public boolean equals(Object othObject) {
			if (othObject instanceof QueryPlanXMLHelper) {
				return this.planHash.equals(((QueryPlanXMLHelper)othObject).planHash);
			}
			return false;
		}
	}
}
