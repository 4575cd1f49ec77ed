package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.SQLPlanRow;
import com.zaltadex.idc.database.service.PlanPollService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.ParameterChangeListener;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.jdbc.support.JdbcUtils;

/**
 * 
 * Build plans for MySql queries
 *
 */
public class MySqlPlanPollService extends AbstractPlanPollService implements PlanPollService, ParameterChangeListener {

	private static final String QUERY_PREFIX = "EXPLAIN FORMAT=JSON ";
	private static final double PROB_RATE_PARAMETER = 1;
	private static final String QUERY_TO_SET_JSON_FORMAT_VERSION2 = "SET explain_json_format_version = 2 ";
	private static final String NODATABASE = "No Database";
	private static final Set exclusionElementsForPlanHash = Set.of("PLAN_NODE", "NODE_ID", "NODE_TYPE",
			"PARENT_NODE_ID", "PLAN_HASH_VALUE", "NO_OF_ROWS", "COST", "TIMESTAMP", "DATABASE_NAME", "SCHEMA_NAME",
			"FILTER");
	private Map<Boolean, Set<String>> monDbFilteredDbMap = new ConcurrentHashMap<>(2);

	@Override
	public void init() throws Exception {
		super.init();
		parameterService.addParameterChangeListener(this);
	}

	/**
	 * Stale plan hashes need no handling for MySQL.
	 * 
	 */
	@Override
	protected void handleStalePlanHashes() {

	}

	/**
	 * This method is not used in this context.
	 * 
	 * MySQL explain plans can only be obtained using an explain plan, so plan
	 * handles are not supported.
	 * 
	 */
	@Override
	protected boolean supportsPlanHandles() {
		return false;
	}

	/**
	 * This method is not used in this context, as plan handles are not supported
	 * for MySQL.
	 * 
	 */
	@Override
	protected void savePlanHandles(Collection<PlanSqlWaitEvent> collection) {

	}

	/**
	 * For list of sql wait events , run the explain plan and process the output for
	 * each of those wait events. At the end of each explain plan processing convert
	 * the results into SQLPlanRow
	 * 
	 * The explain plan result set rows are appended into a single string, which
	 * holds the explain plan as JSON.
	 * 
	 * This JSON string will be converted to JASON object and read using parser. The
	 * parser will again loop through the json string and extract the relevant plan
	 * related details in a Java map object called rows. These Java map object will
	 * have the plan details as key-value pair. This map object will be added to the
	 * SQLPlanRow object with plan key value as key against which the details for
	 * that keys are stored as map.
	 * 
	 * After the processing all the explain-able queries the SQLPlanRow object final
	 * object will be returned and will be used to further process the plan to store
	 * it in the database
	 * 
	 * 
	 */
	@Override
	public List<SQLPlanRow> getSQLPlanRows(List<PlanSqlWaitEvent> planWaitEvents) {

		List<SQLPlanRow> planList = new ArrayList<>();
		if (planWaitEvents == null || planWaitEvents.isEmpty()) {
			logger.info("Input list is empty. ");
			return planList;
		}

		List<Map<String, Object>> rows = null;
		// Only events with complete SQL text and an accepted query verb are kept. Keying by SQL
		// hash keeps the last event for each duplicate hash.
		Map<Long, PlanSqlWaitEvent> finalSqlWaitEventMap = findExplainableQueries(planWaitEvents);
		String dbUsername = null;
		Connection conn = getConnection();
		try {
			// Group the list of sql hash by database user.
			Map<String, List<Map.Entry<Long, PlanSqlWaitEvent>>> queriesGroupByDB = finalSqlWaitEventMap.entrySet()
					.stream()
					.collect(Collectors.groupingBy(dbUser -> dbUser.getValue().getOsUsername()));
			logger.debug("groupQueriesByDb---> {}", queriesGroupByDB);
			for (Map.Entry<String, List<Map.Entry<Long, PlanSqlWaitEvent>>> q : queriesGroupByDB.entrySet()) {
				dbUsername = q.getKey();
				// Queries without a database are grouped under 'No Database' and are skipped
				if (NODATABASE.equalsIgnoreCase(dbUsername))
					continue;
				// The session JSON format version must be set, together with the USE for this
				// database, before any of the group's queries is explained.
				if (isMySQLPlanFormatTwo) {
					try {
						setJSONFormat2(dbUsername, conn);
					} catch (SQLException e) {
						logger.error("Error occurred while preparing session for database [{}] [{}]", dbUsername, e);
						continue;
					}
				}

				for (Map.Entry<Long, PlanSqlWaitEvent> sqlWaitEventPair : q.getValue()) {
					String queryPlanResult = explainQuery(sqlWaitEventPair.getValue(), conn);
					Long sqlhash = sqlWaitEventPair.getValue().getSqlHash();

					if (queryPlanResult.isEmpty())
						continue;
					logger.trace("Query Plan for MySQL database [{}] sqlhash [{}] is :: [{}] ",
							dbUsername, sqlhash, queryPlanResult);
					// Read the string query plan json
					JsonNode rootNode = new ObjectMapper().readTree(queryPlanResult);
					try {
						// Pass the JsonNode to process the formatTwo or formatOne explain plan
						rows = (isMySQLPlanFormatTwo) ? parseExplainPlanFormatTwo(rootNode, sqlhash, dbUsername)
								: parseExplainPlanFormatOne(rootNode, sqlhash, dbUsername);
						if (!rows.isEmpty()) {
							// Generate the plan hash value from the explain plan string

							String sb = rows
									// Stream / filter is used to select only relevant fields for plan hash
									.stream()
									.map(map -> map
											.entrySet()
											.stream()
											.filter(entry -> !exclusionElementsForPlanHash.contains(entry.getKey()))
											.collect(Collectors
													.toMap(Map.Entry::getKey, Map.Entry::getValue)))
									.filter(map -> !map.isEmpty())
									.map(Object::toString)
									.collect(Collectors.joining(","));
							// generate the plan hash value
							Long planHashValue = PlanUtils
									.getPlanHashForExplainPlanString(sb);
							logger.trace("String to generate planHash :: [{}] ", sb);
							logger.trace("Query Plan for MySQL database [{}] sqlhash [{}] planhash [{}] is :: [{}] ",
									dbUsername, sqlhash, planHashValue, queryPlanResult);

							// Create for each plan a PlanRow and add it to the planList.
							for (Map<String, Object> plan : rows) {
								// Every row of one plan shares the same hash, which is stored both
								// in the row map and on the SQLPlanRow.
								plan.put("PLAN_HASH_VALUE", planHashValue);
								planList.add(new SQLPlanRow(planHashValue, plan));
							}

						}
						logger.trace(
								"size of plan rows added in format{} is {}",
								isMySQLPlanFormatTwo ? "2" : "1",
								rows.size());
					} catch (Exception e) {
						logger.error("Error occurred during processing explain plan for sql hash [{}] [{}]",
								sqlhash, e);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error occurred during processing planSqlWaitEvent of database [{}] [{}]", dbUsername, e);
		} finally {
			logger.debug("Task finished for current MySQL queries batch");
		}
		logger.trace("Plan list size : {} ", planList.size());
		return planList;

	}

	/**
	 * Builds the flat row list for a version 2 JSON plan, in which child operations sit under
	 * "inputs" and "inputs_from_select_list". The root row gets parent id 0.
	 */
	public List<Map<String, Object>> parseExplainPlanFormatTwo(JsonNode rootNode, Long sqlhash, String dbUsername) {

		List<Map<String, Object>> rows = new ArrayList<>();

		iterateJsonFormatTwo(rows, rootNode, 0, sqlhash, dbUsername);
		return rows;
	}

	/**
	 * Rows are numbered in pre-order: a node takes the current list size as its id before any
	 * child is added, so every parent id is lower than its children's ids. For example, a root
	 * with two leaf inputs gives ids 0, 1 and 2, with parent ids 0, 0 and 0. The root row
	 * therefore carries its own id as its parent id.
	 */
	private void iterateJsonFormatTwo(List<Map<String, Object>> rows, JsonNode rootNode, int parentNodeId, Long sqlhash,
			String dbUsername) {
		int nodeId = rows.size();
		Timestamp planTimestamp = new Timestamp(new java.util.Date().getTime());
		// The node is copied and its "inputs" are removed so that PLAN_NODE holds only this node's
		// own fields, not the whole subtree. The cast to ObjectNode requires every visited node to
		// be a JSON object.
		ObjectNode planNode = rootNode.deepCopy();
		planNode.remove("inputs");
		rows.add(createSqlPlanRowForFormatTwo(parentNodeId, sqlhash, nodeId, planTimestamp, planNode,
				dbUsername));
		parentNodeId = nodeId;
		if (rootNode.has("inputs")) {
			for (JsonNode queryBlock : rootNode.get("inputs")) {
				iterateJsonFormatTwo(rows, queryBlock, parentNodeId, sqlhash, dbUsername);
			}
		}
		if (rootNode.has("inputs_from_select_list")) {
			for (JsonNode queryBlock : rootNode.get("inputs_from_select_list")) {
				iterateJsonFormatTwo(rows, queryBlock, parentNodeId, sqlhash, dbUsername);
			}
		}
	}

	/**
	 * Builds a plan row from a format two plan node.
	 * 
	 * @param parentNodeId
	 * @param sqlhash
	 * @param stepId
	 * @param planTimestamp
	 * @param stepObject
	 * @param dbUsername
	 * @return
	 */
	private Map<String, Object> createSqlPlanRowForFormatTwo(int parentNodeId,
			Long sqlhash, int stepId, Timestamp planTimestamp,
			ObjectNode stepObject, String dbUsername) {
		Map<String, Object> rows = new HashMap<>();
		/*
		 * Expected row: node_id plan_node node_type parent_node_id access_type
		 * operation possible_keys node_key using_index used_key_parts node_ref filter
		 * schema_name table_name alias_name index_name timestamp cost no_of_rows
		 * database_name sqlhash
		 * 
		 */
		rows.put("NODE_ID", stepId);
		rows.put("PLAN_NODE", stepObject.toString());
		rows.put("NODE_TYPE", "");
		rows.put("PARENT_NODE_ID", parentNodeId);

		String accessType = jsonFieldByName(stepObject, "access_type");
		rows.put("ACCESS_TYPE", accessType);
		// A node with access type "filter" is labelled as a Filter operation rather than with its
		// "operation" text.
		if (accessType.equals("filter")) {
			rows.put("OPERATION", "Filter");
		} else {
			rows.put("OPERATION", jsonFieldByName(stepObject, "operation"));
		}
		rows.put("POSSIBLE_KEYS",
				stepObject.has("possible_keys") ? stepObject.get("possible_keys").toString() : "");
		rows.put("NODE_KEY", "");
		rows.put("USING_INDEX", "");
		rows.put("USED_KEY_PARTS", "");
		rows.put("NODE_REF", "");
		rows.put("FILTER", jsonFieldByName(stepObject, "condition"));
		// Falls back to the grouping key, which is used as the database name, when the node names
		// no schema.
		rows.put("SCHEMA_NAME",
				stepObject.has("schema_name") ? jsonFieldByName(stepObject, "schema_name")
						: dbUsername);
		rows.put("TABLE_NAME", jsonFieldByName(stepObject, "table_name"));
		rows.put("ALIAS_NAME", jsonFieldByName(stepObject, "alias"));
		rows.put("INDEX_NAME", jsonFieldByName(stepObject, "index_name"));
		rows.put("TIMESTAMP", planTimestamp);
		rows.put("COST", jsonDecimalFieldByName(stepObject, "estimated_total_cost"));
		rows.put("NO_OF_ROWS", jsonDecimalFieldByName(stepObject, "estimated_rows"));
		rows.put("DATABASE_NAME", dbUsername);
		rows.put("SQLHASH", sqlhash);
		rows.put("FORMAT_TYPE", "2");

		return rows;
	}

	/**
	 * A present value is rounded up to two decimals, so 12.341 becomes 12.35. A missing field
	 * gives 0.
	 */
	private BigDecimal jsonDecimalFieldByName(ObjectNode obj, String name) {
		return obj.has(name)
				? new BigDecimal(obj.get(name).toString()).setScale(2, RoundingMode
						.CEILING) : new BigDecimal(0);
	}

	/**
	 * Walks the version 1 JSON plan from its top "query_block". Any failure during the walk is
	 * logged and returns null instead of a partial list.
	 */
	public List<Map<String, Object>> parseExplainPlanFormatOne(JsonNode rootNode, Long sqlhash,
			String dbUsername) {

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		int parentNodeId = 0;
		Timestamp planTimestamp = new Timestamp(new java.util.Date().getTime());
		try {
			iterateJsonFormatOne(rows, rootNode.path("query_block"), parentNodeId, sqlhash, dbUsername, planTimestamp);
		} catch (Exception e) {
			logger.error("Error occurred during parsing explain plan for sqlhash [{}]  ", sqlhash, e);
			return null;
		}
		return rows;
	}

	/**
	 * Only the keys listed here create rows or are walked into. All other keys are ignored, so
	 * their content never reaches the plan rows. Each handler records its row's id and then passes
	 * that id down as the parent of what it walks.
	 */
	private void iterateJsonFormatOne(List<Map<String, Object>> rows, JsonNode nodeFirst, int parentNodeId, Long sqlhash,
			String dbUsername, Timestamp planTimestamp) throws JsonProcessingException {
		Iterator<String> keys = nodeFirst.fieldNames();
		while (keys.hasNext()) {
			String key = keys.next();
			switch (key) {
				case "query_block":
					iterateJsonFormatOne(rows, nodeFirst.path("query_block"), parentNodeId, sqlhash, dbUsername,
							planTimestamp);
					break;
				case "table":
					parseTableNode(rows, nodeFirst.path("table"), parentNodeId, sqlhash, dbUsername, key,
							planTimestamp);
					break;
				case "nested_loop":
					parseNestedLoopNode(rows, nodeFirst.path("nested_loop"), parentNodeId, sqlhash, dbUsername, key,
							planTimestamp);
					break;
				case "union_result":
					parseUnionResult(rows, nodeFirst.path(key), parentNodeId, sqlhash, dbUsername, key, planTimestamp);
					break;
				case "select_list_subqueries":
				case "update_value_subqueries":
				case "insert_values_subqueries":
				case "insert_update_subqueries":
				case "having_subqueries":
				case "optimized_away_subqueries":
				case "order_by_subqueries":
				case "group_by_subqueries":
				case "attached_subqueries":
					parseListSubqueries(rows, nodeFirst.path(key), parentNodeId, sqlhash, dbUsername, key,
							planTimestamp);
					break;
				case "ordering_operation":
				case "grouping_operation":
					parseGroupingOperation(rows, nodeFirst.path(key), parentNodeId, sqlhash, dbUsername, key,
							planTimestamp);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Adds a row for the union, then walks each query_specifications entry and any nested
	 * union_result as children of that row. The "query_specifications" field must be present,
	 * because the loop reads it directly.
	 */
	private void parseUnionResult(List<Map<String, Object>> rows, JsonNode nodeFirst, int parentNodeId, Long sqlhash,
			String dbUsername, String key, Timestamp planTimestamp)
			throws JsonProcessingException {
		int nodeId = rows.size();
		rows.add(createSqlPlanRowForFormatOne(parentNodeId, sqlhash, nodeId, planTimestamp,
				(ObjectNode) nodeFirst, dbUsername, key));
		for (JsonNode item : nodeFirst.get("query_specifications")) {
			iterateJsonFormatOne(rows, item.path("query_block"), nodeId, sqlhash, dbUsername, planTimestamp);
		}
		iterateJsonFormatOne(rows, nodeFirst.path("union_result"), nodeId, sqlhash, dbUsername, planTimestamp);
	}

	private void parseGroupingOperation(List<Map<String, Object>> rows, JsonNode nodeFirst, int parentNodeId,
			Long sqlhash,
			String dbUsername, String key, Timestamp planTimestamp)
			throws JsonProcessingException {
		int nodeId = rows.size();
		rows.add(createSqlPlanRowForFormatOne(parentNodeId, sqlhash, nodeId, planTimestamp,
				nodeFirst, dbUsername, key));
		// The walk continues over the same node, so any tables, nested loops or subqueries inside
		// the operation become its children.
		iterateJsonFormatOne(rows, nodeFirst, nodeId, sqlhash, dbUsername, planTimestamp);
	}

	private void parseTableNode(List<Map<String, Object>> rows, JsonNode nodeFirst, int parentNodeId, Long sqlhash,
			String dbUsername, String key, Timestamp planTimestamp)
			throws JsonProcessingException {
		int nodeId = rows.size();
		rows.add(createSqlPlanRowForFormatOne(parentNodeId, sqlhash, nodeId, planTimestamp,
				nodeFirst, dbUsername, "table"));
		// Walks the table object itself and every value of it. Keys that the walker does not know,
		// such as scalar fields, add no rows.
		iterateJsonFormatOne(rows, nodeFirst, nodeId, sqlhash, dbUsername, planTimestamp);
		Iterator<JsonNode> elements = nodeFirst.iterator();
		while (elements.hasNext()) {
			JsonNode elementNode = elements.next();
			iterateJsonFormatOne(rows, elementNode, nodeId, sqlhash, dbUsername, planTimestamp);
		}
	}

	private void parseNestedLoopNode(List<Map<String, Object>> rows, JsonNode nodeFirst, int parentNodeId, Long sqlhash,
			String dbUsername, String key, Timestamp planTimestamp)
			throws JsonProcessingException {
		int nodeId = rows.size();
		rows.add(createSqlPlanRowForFormatOne(parentNodeId, sqlhash, nodeId, planTimestamp,
				nodeFirst, dbUsername, key));
		Iterator<JsonNode> elements = nodeFirst.iterator();
		while (elements.hasNext()) {
			JsonNode elementNode = elements.next();
			iterateJsonFormatOne(rows, elementNode, nodeId, sqlhash, dbUsername, planTimestamp);
		}
	}

	private void parseListSubqueries(List<Map<String, Object>> rows, JsonNode nodeFirst, int parentNodeId, Long sqlhash,
			String dbUsername, String key, Timestamp planTimestamp)
			throws JsonProcessingException {
		int nodeId = rows.size();
		rows.add(createSqlPlanRowForFormatOne(parentNodeId,
				sqlhash, nodeId, planTimestamp,
				nodeFirst, dbUsername, key));
		// Subquery lists are expected to be arrays of objects that each hold a "query_block". A
		// non-array value gets its own row but no children.
		if (nodeFirst.isArray()) {
			Iterator<JsonNode> elements1 = nodeFirst.iterator();
			while (elements1.hasNext()) {
				JsonNode elementNode1 = elements1.next();
				iterateJsonFormatOne(rows, elementNode1.path("query_block"), nodeId, sqlhash, dbUsername,
						planTimestamp);
			}
		}
	}

	/**
	 * Builds a plan row from a format one plan node.
	 * 
	 * @param parentNodeId
	 * @param sqlhash
	 * @param nodeId
	 * @param planTimestamp
	 * @param stepObject
	 * @param DBUsername
	 * @param operation
	 * @return
	 */
	public Map<String, Object> createSqlPlanRowForFormatOne(int parentNodeId, Long sqlhash,
			int nodeId, Timestamp planTimestamp, JsonNode stepObject,
			String DBUsername, String operation) {
		Map<String, Object> rows = new HashMap<>();
		/*
		 * Expected row: node_id plan_node node_type parent_node_id access_type
		 * operation possible_keys node_key using_index used_key_parts node_ref filter
		 * schema_name table_name alias_name index_name timestamp cost no_of_rows
		 * database_name sqlhash
		 * 
		 */
		try {
			rows.put("NODE_ID", nodeId);
			rows.put("PLAN_NODE", "");
			rows.put("NODE_TYPE", getNodeType(stepObject));
			rows.put("PARENT_NODE_ID", parentNodeId);
			rows.put("ACCESS_TYPE", jsonFieldByName(stepObject, "access_type"));
			rows.put("OPERATION", getNodeOperation(stepObject, operation));
			rows.put("POSSIBLE_KEYS",
					stepObject.has("possible_keys") ? stepObject.get("possible_keys").toString()
							: "");
			rows.put("NODE_KEY", stepObject.has("key") ? stepObject.get("key").toString() : "");
			rows.put("USING_INDEX", getUsingIndexValue(stepObject));
			rows.put("USED_KEY_PARTS", stepObject.has("used_key_parts") ? stepObject.get("used_key_parts").toString()
					: "");
			rows.put("NODE_REF", stepObject.has("ref") ? stepObject.get("ref").toString() : "");
			rows.put("FILTER", jsonFieldByName(stepObject, "attached_condition"));
			rows.put("SCHEMA_NAME", DBUsername);
			rows.put("TABLE_NAME", jsonFieldByName(stepObject, "table_name"));
			rows.put("ALIAS_NAME", jsonFieldByName(stepObject, "alias_name"));

			rows.put("INDEX_NAME",
					stepObject.has("key") ? stepObject.get("key").toString().replace("\"", "")
							: "");
			rows.put("TIMESTAMP", planTimestamp);
			// mysql records cost row wise
			rows.put("COST", jsonNumFieldByName(stepObject, "cost_info"));
			rows.put("NO_OF_ROWS", jsonNumFieldByName(stepObject, "rows_examined_per_scan"));
			rows.put("DATABASE_NAME", DBUsername);
			rows.put("SQLHASH", sqlhash);
			rows.put("FORMAT_TYPE", "1");

		} catch (Exception e) {
			logger.error("Error occurred during processing explain plan json for sql hash [{}] ",
					sqlhash);
			e.printStackTrace();
			return Collections.emptyMap();
		}
		return rows;
	}

	/*
	 * Returns value of following database(MySQL) usage. 'Y' is returned if used
	 * index else return ""
	 */
	private String getUsingIndexValue(JsonNode stepObject) {
		return "true".equals(jsonFieldByName(stepObject, "using_index")) ? "Y" : "";
	}

	/**
	 * Fetches field value by field name from json object
	 *
	 * @param stepObject
	 * @param fieldName
	 * @return
	 */
	private String jsonFieldByName(JsonNode stepObject, String fieldName) {
		return stepObject.has(fieldName) ? stepObject.get(fieldName).asText() : "";
	}

	/**
	 * returns NODE TYPE
	 *
	 * @param stepObject
	 * @return
	 */
	private String getNodeType(JsonNode stepObject) {
		/*
		 * returns "TEMP TABLE" if using_temporary_table else "HEADER" if table_name
		 * doesn't have any value else "TABLE"
		 */
		return (stepObject.has("table_name")) ? ((stepObject.has("using_temporary_table")
				&& stepObject.get("using_temporary_table").asBoolean()) ? "TEMP TABLE" : "TABLE") : "HEADER";
	}

	/*
	 * Returns the cost or the examined rows from json object
	 * 
	 */
	private BigDecimal jsonNumFieldByName(JsonNode stepObject, String fieldName) {
		BigDecimal estimatedRows = new BigDecimal(0);
		// Cost precedence is query_cost, then prefix_cost, then sort_cost, and 0 when none is
		// present. For example, {prefix_cost:"1.20", sort_cost:"3.00"} gives 1.20. A field name
		// other than these two returns 0.
		if (fieldName.equalsIgnoreCase("cost_info")) {
			if (stepObject.has(fieldName)) {
				JsonNode cost_info = stepObject.path(fieldName);
				String prefix_cost = jsonFieldByName(cost_info, "prefix_cost");
				String query_cost = jsonFieldByName(cost_info, "query_cost");
				String sort_cost = jsonFieldByName(cost_info, "sort_cost");
				if ("".equals(query_cost)) {
					if ("".equals(prefix_cost)) {
						if ("".equals(sort_cost)) {
							return estimatedRows;
						} else {
							return new BigDecimal(sort_cost);
						}
					} else {
						return new BigDecimal(prefix_cost);
					}
				} else {
					return new BigDecimal(query_cost);
				}
			}
		} else if (fieldName.equalsIgnoreCase("rows_examined_per_scan")) {
			estimatedRows = jsonNumFieldByName(stepObject, fieldName, estimatedRows);
		}

		return estimatedRows;
	}

	/*
	 * Returns the numeric field value from json object, or the given default if
	 * the field is absent
	 * 
	 */
	private BigDecimal jsonNumFieldByName(JsonNode stepObject, String fieldName, BigDecimal estimatedCost) {
		String fieldvalue = jsonFieldByName(stepObject, fieldName);
		estimatedCost = "".equals(fieldvalue) ? estimatedCost : new BigDecimal(fieldvalue);
		return estimatedCost;
	}

	/*
	 * Returns Operation from node.
	 */
	private String getNodeOperation(JsonNode stepObject, String operation) {
		String op = "";
		// For table nodes, access type ALL maps to TABLE SCAN; eq_ref, ref and index map to INDEX
		// SCAN; any other type is upper-cased, so "range" becomes RANGE. Other nodes use the key
		// they were found under, such as "nested_loop".
		switch (operation) {
			case "table":
				String tableName = jsonFieldByName(stepObject, "table_name");
				String accesstype = jsonFieldByName(stepObject, "access_type");
				// A table node with neither a name nor an access type gets an empty operation.
				if ("".equals(tableName) && "".equals(accesstype)) {
					break;
				}

				if (accesstype.equalsIgnoreCase("ALL")) {
					op = "TABLE SCAN";
				} else if (accesstype.equalsIgnoreCase("eq_ref") || accesstype.equalsIgnoreCase("ref")
						|| accesstype.equalsIgnoreCase("index")) {
					op = "INDEX SCAN";
				} else {
					op = accesstype.toUpperCase();
				}
				break;
			default:
				op = operation;
				break;
		}

		return op;
	}

	/**
	 * 
	 * Checks if MySQL database supports collection of plans, based on the database
	 * version.
	 * 
	 */
	@Override
	public boolean isPlanPollSupported() {
		boolean supported = super.isPlanPollSupported();
		if (supported) {
			supported = PlanUtils
					.isPlanPollSupported(getMonitoredDatabaseProperties().getDatabaseVersion());
		}
		return supported;
	}

	protected Map<Long, PlanSqlWaitEvent> findExplainableQueries(List<PlanSqlWaitEvent> sqls) {

		Map<Long, PlanSqlWaitEvent> resultList = new HashMap<>();
		for (PlanSqlWaitEvent psswe : sqls) {
			String sqlText = psswe.getRawSqlText();
			if (sqlText == null) {
				continue;
			}
			if (psswe.isSqlTextTruncated()) {
				logger.debug("Cannot get explain plan as query is truncated.");
				continue;
			}
			Long sqlhash = psswe.getSqlHash();
			// Select the explain-able queries by their query verb
			if (PlanUtils.queryVerbValidation(sqlText, DatabaseType.MYSQL)) {
				logger.trace("Query [{}] Pattern matched ", sqlText);
				resultList.put(sqlhash, psswe);
			} else {
				logger.trace("Query [{}] Pattern not matched ", sqlText);
			}
		}

		logger.debug("Size of explain-able queries list : {}", resultList.size());
		return resultList;
	}

	/*
	 * Builds the USE statement for the database, escaping backticks in its name
	 */
	private String useDatabaseQuery(String DBUserName) {
		// Backticks in the name are doubled so the name stays a single quoted identifier. For
		// example, a`b becomes USE `a``b`. A null name becomes the text "null".
		return "USE `" + String.valueOf(DBUserName).replace("`", "``") + "`";
	}

	/*
	 * This Function is used to set the json format version on user session
	 */
	private void setJSONFormat2(String DBUserName, Connection conn) throws SQLException {

		// The USE must run before the SET, on the same connection, because both statements act on
		// that session for the explains that follow.
		PreparedStatement psUseDB = null;
		PreparedStatement psSetJSONFormatVer = null;

		try {
			psUseDB = conn.prepareStatement(useDatabaseQuery(DBUserName));
			psUseDB.execute();

			psSetJSONFormatVer = conn.prepareStatement(QUERY_TO_SET_JSON_FORMAT_VERSION2);
			psSetJSONFormatVer.execute();

			logger.trace("setJSONFormat2 : {}", DBUserName);

		} finally {
			JdbcUtils.closeStatement(psUseDB);
			JdbcUtils.closeStatement(psSetJSONFormatVer);

		}
	}

	private String explainQuery(PlanSqlWaitEvent psswe, Connection conn) {

		String DBUserName = psswe.getOsUsername();
		String planResult = null;

		if (conn == null) {
			logger.debug("Connection not established to explain the query. ");
			return planResult;
		}

		PreparedStatement ps = null;
		PreparedStatement psUseDB = null;

		ResultSet rs = null;
		StringBuilder resultList = new StringBuilder();

		try {

			logger.trace("Database name is [{}] for the Explain-able query :[{}] ", DBUserName,
					psswe.getRawSqlText());
			// Switches to the query's database first, so that unqualified table names in the
			// explained text resolve against it.
			psUseDB = conn.prepareStatement(useDatabaseQuery(DBUserName));
			psUseDB.execute();

			// The explain runs on the same connection as the USE statement; its output
			// rows are appended into a single string
			ps = conn.prepareStatement(QUERY_PREFIX + psswe.getRawSqlText());
			// With FORMAT=JSON, each result row's first column holds JSON text. All rows are
			// concatenated, and an empty result yields an empty string.
			if (ps.execute()) {
				rs = ps.getResultSet();
				while (rs.next()) {
					String lines = rs.getString(1);
					resultList = resultList.append(lines);
				}
			}
		} catch (SQLException sqlEx) {
			// SQL errors, such as text that does not parse, are only traced. The empty string
			// returned afterwards makes the caller skip this query.
			logger.trace(
					"Failed to collect query plans due to either query is truncated or there is any sql syntax error: {}. ",
					sqlEx.getMessage());
		} catch (Exception e) {
			logger.error("Failed to get Explain plan for database [{}] : {}", psswe.getOsUsername(), e);
		} finally {
			cleanupDatabaseResources(ps, rs);
			JdbcUtils.closeStatement(psUseDB);
		}

		return resultList.toString();
	}

	@Override
	public boolean probabilityFilterCheck(Long sqlhash) {
		// Returns true when plan collection should be skipped for this hash. A hash with no
		// sampling time, either in the cache or in the DAO, is never skipped.
		boolean filtered = false;
		Timestamp sqlhashtimestamp = getSqlHashFromCache(sqlhash);
		if (sqlhashtimestamp == null) {
			sqlhashtimestamp = getSqlPlanDao().getQuerySamplingTime(sqlhash);
			if (sqlhashtimestamp == null) {
				return filtered;
			}
			logger.trace("Database has SQL hash [{}] for timestamp [{}] ", sqlhash, sqlhashtimestamp);

			putSqlHashInCache(sqlhash, sqlhashtimestamp);
		}

		long now = System.currentTimeMillis();
		// The chance to collect grows linearly with the time since the last sampling. With a skip
		// interval of 60000 ms, a hash sampled 30000 ms ago is collected about half the time, and
		// one sampled 60000 ms or more ago is always collected.
		long delta = now - sqlhashtimestamp.getTime();
		float prob = prob(delta);

		filtered = sample(prob);

		if (filtered) {
			logger.trace("Plan collection will run as sampled query of SQL hash [{}] passed the probability filter.",
					sqlhash);
			filtered = false;
		} else {
			logger.trace("Plan collection will NOT run as sampled query of SQL hash [{}] NOT passed the probability filter.",
					sqlhash);
			filtered = true;
		}
		return filtered;
	}

	/**
	 * 
	 * Update SQL Hash Cache with SQL hash and timestamp
	 * 
	 */
	@Override
	public void updateSqlHashCache(List<SQLPlanRow> planMapList) {

		for (SQLPlanRow row : planMapList) {
			putSqlHashInCache((Long) row.getValueMap().get("SQLHASH"),
					(Timestamp) row.getValueMap().get("TIMESTAMP"));
		}

	}

	/**
	 * Calculate the probability of running the explain plan for query based on the
	 * query interval configured in parameter
	 * 
	 */
	private float prob(float time) {
		return time / getPlanPollQuerySkipIntervalMillis();
	}

	/**
	 * Used to check if probability of selection of query for explain plan
	 * collection is within variable rate
	 * 
	 */
	private boolean sample(float prob) {
		double max = PROB_RATE_PARAMETER;
		// p lies in (0, 1], so a probability of 0 never passes and a probability of 1 or more
		// always passes.
		double p = 1.0 - new Random().nextFloat();
		return p <= (prob * max);
	}

	@Override
	protected boolean checkDbFilterConfig(Integer monitoredDbId) {
		// The filter map is built lazily and rebuilt after a repository parameter change clears
		// it. After it is built, it always holds both the true (include) and false (exclude) keys.
		if (this.monDbFilteredDbMap.isEmpty()) {
			// If Db name list not created for this monDb constrauct the list
			constructDbListFilter(monitoredDbId);
		}
		return (!this.monDbFilteredDbMap.get(false).isEmpty() || !this.monDbFilteredDbMap.get(true).isEmpty());
	}

	private void constructDbListFilter(Integer monDbId) {
		Set<String> filteredDbList = new HashSet<>();
		boolean isInclude = false;
		boolean isDbListAvblModeSet = false;

		try {
			Map<Boolean, Set<String>> mySqlDbListFilterMap = parameterService
					.getMySqlPlanCollectionGlobalDbList();
			Set<String> includeDbList = mySqlDbListFilterMap.get(true);
			Set<String> excludeDbList = mySqlDbListFilterMap.get(false);
			// The global include list wins over the global exclude list. Only one of them is used
			// as the starting list.
			if (!includeDbList.isEmpty()) {
				filteredDbList.addAll(includeDbList);
				isDbListAvblModeSet = true;
				isInclude = true;
			} else if (!excludeDbList.isEmpty()) {
				filteredDbList.addAll(excludeDbList);
				isDbListAvblModeSet = true;
			}
			// Got the global list now find if there is any monitored database specific
			String filterType = parameterService
					.getDatabaseParameterValue(monDbId, Parameter.MYSQL_PLANS_COLLECTION_FILTER_TYPE).getValue();
			boolean isFilterTypeInclude = "INCLUDE".equals(filterType);
			boolean isFilterTypeExclude = "EXCLUDE".equals(filterType);
			if (isFilterTypeInclude || isFilterTypeExclude) {
				String monDbDbListStr = parameterService
						.getDatabaseParameterValue(monDbId, Parameter.MYSQL_PLANS_LIST_DATABASES).getValue();
				Set<String> monDbDbList = StringUtils.splitStringIntoSet(monDbDbListStr, ",");
				if (!monDbDbList.isEmpty()) {
					// Got the monitored database list now check if we need to combine or override
					// parent Db list filter
					if (isDbListAvblModeSet && (isInclude && isFilterTypeExclude || !isInclude && isFilterTypeInclude)) {
						// remove elements present in include list
						filteredDbList.removeAll(monDbDbList);
					} else if (isFilterTypeInclude) {
						isInclude = true;
						filteredDbList.addAll(monDbDbList);
					} else if (isFilterTypeExclude) {
						// add db to exclude list
						filteredDbList.addAll(monDbDbList);
					}
				}

			}

		} catch (Exception e) {
			logger.error(
					"Exception occurred while preparing the database list for plan collection for monitoring db [{}]",
					monDbId, e);
		}
		// Initialize with empty list
		this.monDbFilteredDbMap.put(true, Collections.<String>emptySet());
		this.monDbFilteredDbMap.put(false, Collections.<String>emptySet());
		this.monDbFilteredDbMap.put(isInclude, filteredDbList);
		logger.trace(
				"Filtered DB list for MySql Plan collection: isIncludeList [{}], Monitoring DB Id: [{}], DB List [{}] ",
				isInclude, monDbId, filteredDbList);

	}

	@Override
	protected boolean checkDbNameSelectedForPlanColln(String sqlDBName) {
		boolean isDbSelected = true;

		try {

			// Names are trimmed and lower-cased before matching. The exclude list takes precedence
			// over the include list. When there is no filter, or when the check throws, every
			// database is selected.
			if (!this.monDbFilteredDbMap.isEmpty()) {
				Set<String> excludeDbList = this.monDbFilteredDbMap.get(false);
				Set<String> includeDbList = this.monDbFilteredDbMap.get(true);

				sqlDBName = sqlDBName.trim().toLowerCase();

				if (!excludeDbList.isEmpty()) {
					isDbSelected = !excludeDbList.contains(sqlDBName);
				} else if (!includeDbList.isEmpty()) {
					isDbSelected = includeDbList.contains(sqlDBName);
				}
			}
		} catch (Exception e) {
			logger.error("Exception occurred while checking database name [{}] against the filtered db list for plan collection:", 
					sqlDBName, e);
		}
		return isDbSelected;
	}

	@Override
	public void onRepositoryParameterChange(Parameter parameter, ParameterValue newValue) {
		if (Parameter.MYSQL_PLANS_COLLECTION_FILTER_TYPE == parameter
				|| Parameter.MYSQL_PLANS_LIST_DATABASES == parameter) {
			// Clearing the map here makes the next checkDbFilterConfig call rebuild it from the
			// new values.
			this.monDbFilteredDbMap.clear();
		}
	}

	@Override
	public void onDatabaseParameterChange(Integer databaseId, Parameter parameter, ParameterValue newValue) {
		if (databaseId.equals(getMonitoredDatabaseProperties().getId())) {
			if ((Parameter.MYSQL_PLANS_COLLECTION_FILTER_TYPE == parameter
					|| Parameter.MYSQL_PLANS_LIST_DATABASES == parameter)) {
				this.monDbFilteredDbMap.clear();
				// A change for this monitored database rebuilds the filter immediately, rather
				// than waiting for the next check.
				constructDbListFilter(databaseId);
			}
		}
	}

	@Override
	public void onVsphereParameterChange(Integer vsphereId, Parameter parameter, ParameterValue newValue) {
		// do nothing
	}
}
