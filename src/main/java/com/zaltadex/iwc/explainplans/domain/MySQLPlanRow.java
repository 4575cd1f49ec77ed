/*
 * Models one row of a MySQL explain result in one of three shapes, chosen by constructor. The
 * first is a bare id, level, parent and text row passed to the base class. The second is a
 * node-based row whose operation becomes the row text and whose cost and row count are stored as
 * statistics. The third is a row carrying the classic EXPLAIN columns. MySQLExplainPlan.addRow
 * sets the parent and child links through setParent and addChild. getFormattedRowTextImpl renders
 * the classic columns as one line, and getPlanRowAsText builds the cells that
 * MySQLExplainPlan.getFormattedPlanText lays out in its table.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MySQLPlanRow extends AbstractPlanRow {

    //Execution plan:
    //------------------------------------------------------------------------------------------
    //| id | select_type | table | partitions | type | possible_keys | key | key_len | ref | rows | filtered   | extra |
    //------------------------------------------------------------------------------------------

    private MySQLExplainPlan plan;
    /**
     * Classic EXPLAIN columns, filled by the twelve-argument constructor; partitions and filtered
     * are set only through their setters because those columns are optional.
     */
    private Integer selectIdentifier;
    private String selectType;
    private String table;
    private String partitions;
    private String type;
    private String possibleKeys;
    private String key;
    private Integer keyLen;
    private String ref;
    private Integer rows;
    /**
     * Printed with two decimals by getFormattedRowTextImpl when the plan reports a filtered
     * column.
     */
    private Float filtered;
    private String extra;
    private String planHashValue;
    /**
     * Node-based fields, filled by the many-argument constructor; nodeId also becomes the base id
     * and level there.
     */
    private int nodeId;
    private String operation;
    private boolean isInactive;
    private String databaseName;
    private String accessType;
    private String planNode;
    private int parentNodeId;
    private String hasChildNodes;
    private String nodeKey;
    private String usedKeyParts;
    private String nodeRef;
    private String usingIndex;
    private String schemaName;
    private String tableName;
    private String aliasName;
    private String indexName;
    private String filter;
    private String timestamp;
    private String cost;
    private String noOfRows;
    private String width;
    private String sqlHash;
    private String formatType;

    /**
     * Set by MySQLExplainPlan.addRow when this row's parent was already in the plan; stays null
     * for root rows.
     */
    private MySQLPlanRow parentRow;

    /**
     * Created on the first addChild call, so it stays null for leaf rows; getChildren returns an
     * empty list in that case.
     */
    private List<MySQLPlanRow> childRows;

    /**
     * Used only to check which optional columns exist; with no plan, getFormattedRowTextImpl
     * prints both optional fields.
     */
    public MySQLExplainPlan getPlan() {
        return plan;
    }

    public void setPlan(MySQLExplainPlan plan) {
        this.plan = plan;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSelectIdentifier(Integer selectIdentifier) {
        this.selectIdentifier = selectIdentifier;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPossibleKeys(String possibleKeys) {
        this.possibleKeys = possibleKeys;
    }

    public void setKeyLen(Integer keyLen) {
        this.keyLen = keyLen;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPlanHashValue() {
        return planHashValue;
    }

    public void setPlanHashValue(String planHashValue) {
        this.planHashValue = planHashValue;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getPlanNode() {
        return planNode;
    }

    public void setPlanNode(String planNode) {
        this.planNode = planNode;
    }

    public int getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(int parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getHasChildNodes() {
        return hasChildNodes;
    }

    public void setHasChildNodes(String hasChildNodes) {
        this.hasChildNodes = hasChildNodes;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    public String getUsedKeyParts() {
        return usedKeyParts;
    }

    public void setUsedKeyParts(String usedKeyParts) {
        this.usedKeyParts = usedKeyParts;
    }

    public String getNodeRef() {
        return nodeRef;
    }

    public void setNodeRef(String nodeRef) {
        this.nodeRef = nodeRef;
    }

    public String getUsingIndex() {
        return usingIndex;
    }

    public void setUsingIndex(String usingIndex) {
        this.usingIndex = usingIndex;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getNoOfRows() {
        return noOfRows;
    }

    public void setNoOfRows(String noOfRows) {
        this.noOfRows = noOfRows;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getSqlHash() {
        return sqlHash;
    }

    public void setSqlHash(String sqlHash) {
        this.sqlHash = sqlHash;
    }

    public boolean isInactive() {
        return isInactive;
    }

    /**
     * Arguments go straight to the base constructor in the order given, with nothing else set.
     */
    public MySQLPlanRow(int id, int level, int parentId, String rowText) {
        super(id, level, parentId, rowText);
    }

    public void setInactive(boolean inactive) {
        isInactive = inactive;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }


    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }


    /**
     * Builds a node-based row. Level and id are both taken from nodeId, the parent id from
     * parent_node_id, and the row text is the operation alone. A null operation becomes the text
     * 'null' through StringBuilder.append. Cost and row count are kept as fields and also recorded
     * as statistics, which getPlanRowAsText later reads back to fill its Cost and Rows cells.
     */
    public MySQLPlanRow(String plan_hash_value, int nodeId, String operation, String planNode,
                        int parent_node_id, String possible_keys, String database_name, String usingIndex, String noderef,
                        String used_key_parts, String node_key, String access_type, String schema_name, String tablename,
                        String alias_name, String index_name, String filter, String timestamp, String cost, String noOfRows,
                        String sqlHash, String formatType) {
        this.possibleKeys = possible_keys;
        this.databaseName = database_name;
        this.sqlHash = sqlHash;
        this.noOfRows = noOfRows;
        this.cost = cost;
        this.timestamp = timestamp;
        this.filter = filter;
        this.indexName = index_name;
        this.tableName = tablename;
        this.aliasName = alias_name;
        this.schemaName = schema_name;
        this.usingIndex = usingIndex;
        this.nodeRef = noderef;
        this.usedKeyParts = used_key_parts;
        this.nodeKey = node_key;
        this.parentNodeId = parent_node_id;
        this.planNode = planNode;
        this.accessType = access_type;
        this.operation = operation;
        this.planHashValue = plan_hash_value;
        this.nodeId = nodeId;
        this.formatType = formatType;

        StringBuilder sb = new StringBuilder();
        sb.append(operation);
        // Because level equals nodeId, getPlanRowAsText indents by nodeId - 1 spaces; for example,
        // node 4 is shown with three leading spaces.
        setLevel(nodeId);
        setId(nodeId);
        setParentId(parent_node_id);

        setRowText(sb.toString());

        //statistics
        addStatistic(PlanRowStatistic.MYSQL_COST, cost);
        addStatistic(PlanRowStatistic.MYSQL_NO_OF_ROWS, noOfRows);
    }


    public MySQLPlanRow getParent() {
        return parentRow;
    }

    /**
     * Called by MySQLExplainPlan.addRow together with addChild on the parent, so both directions
     * of a link are set at the same time.
     */
    protected void setParent(MySQLPlanRow mySQLPlanRow) {
        this.parentRow = mySQLPlanRow;
    }

    public Collection<MySQLPlanRow> getChildren() {
            return (childRows != null) ? Collections.unmodifiableList(childRows) : Collections.<MySQLPlanRow>emptyList();
    }

    /**
     * Appends in call order, so children keep the order in which addRow received them.
     */
    protected void addChild(MySQLPlanRow mySQLPlanRow) {
        if (this.childRows == null)
            this.childRows = new ArrayList<MySQLPlanRow>();

        this.childRows.add(mySQLPlanRow);

    }

    /**
     * Builds a classic EXPLAIN row. Only the id is passed to the base class; level, parent id and
     * row text are not set here. The plan is kept so that formatting can check which optional
     * columns exist.
     */
    public MySQLPlanRow(int id, MySQLExplainPlan plan, Integer selectIdentifier, String selectType, String table, String type, String possibleKeys,
                        String key, Integer keyLen, String ref, Integer rows, String extra) {

        setId(id);
        this.plan = plan;
        this.selectIdentifier = selectIdentifier;
        this.selectType = selectType;
        this.table = table;
        this.type = type;
        this.possibleKeys = possibleKeys;
        this.key = key;
        this.keyLen = keyLen;
        this.ref = ref;
        this.rows = rows;

        //"partitions" and "filtered" are not set here; they are optional columns.

        this.extra = extra;
    }


    @Override
    String getFormattedRowTextImpl() {
        StringBuilder sb = new StringBuilder();
        // Twelve is the most the format can hold: three leading fields, partitions, six middle
        // fields, filtered and extra when both optional columns are printed.
        ArrayList<Serializable> params = new ArrayList<Serializable>(12);//probably max 12
        sb.append("(id=%d, select_type=%s, table=%s");
        params.addAll(Arrays.asList(selectIdentifier, selectType, table));
        // Each placeholder is appended together with its parameter so that the two stay aligned;
        // an unset value prints as 'null', including through %d and %.2f.
        if ((plan == null) || (plan.hasPartitionsColumn())) {
            sb.append(", partitions=%s");
            params.add(partitions);
        }
        sb.append(", type=%s, possibleKeys=%s, key=%s, keyLen=%d, ref=%s, rows=%d");
        params.addAll(Arrays.asList(type, possibleKeys, key, keyLen, ref, rows));
        if ((plan == null) || (plan.hasFilteredColumn())) {
            sb.append(", filtered=%.2f");
            params.add(filtered);
        }
        sb.append(", extra=%s)");
        params.add(extra);

        // Example result: (id=1, select_type=SIMPLE, table=t, partitions=null, type=ALL,
        // possibleKeys=null, key=null, keyLen=null, ref=null, rows=10, filtered=100.00,
        // extra=null).
        return String.format(sb.toString(), params.toArray(new Object[params.size()]));
    }



    /**
     * Builds the display strings used by MySQLExplainPlan.getFormattedPlanText: id, indented
     * operation, access type, cost and row count.
     */
    public PlanRowTextMySql getPlanRowAsText() {

        PlanRowTextMySql res;

        res = new PlanRowTextMySql();

        // The id comes from the base class id, which for node-based rows equals nodeId.
        res.setNodeId(String.valueOf(getId()));
        StringBuilder sb = new StringBuilder();
        // Indent is level minus one spaces, so level 1 or lower gets no indent.
        for (int i = 0; i < this.getLevel() -1; i++) {
            sb.append(" ");
        }
        sb.append(this.getRowText());

        res.setOperation(sb.toString());
        // The access type fills the AccessType column; without one it stays empty.
        if (accessType != null) {
            res.setWidth(accessType);
        }

        final Map<PlanRowStatistic, String> rowStatisticsMap = getRowStatisticsMap();

        // Only the Cost and NoOfRows statistics are copied. When the map is null or empty, those
        // cells keep whatever a new PlanRowTextMySql holds.
        if (rowStatisticsMap != null && !rowStatisticsMap.isEmpty()) {

            for (Map.Entry<PlanRowStatistic, String> stringEntry : rowStatisticsMap.entrySet()) {

                final PlanRowStatistic key = stringEntry.getKey();
                final String stringValue = stringEntry.getValue();

              // Matching is by display name, so these two labels must equal the display names of
              // the statistics added in the node-based constructor; any other name is ignored.
              switch (key.getDisplayName()) {

                  case "Cost":
                       res.setCost(stringValue);
                      break;
                  case "NoOfRows":
                       res.setNoOfRows(stringValue);
                      break;
              }
            }

        }


        return res;

    }




    public Integer getSelectIdentifier() {
        return selectIdentifier;
    }

    public String getSelectType() {
        return selectType;
    }

    public String getTable() {
        return table;
    }

    public String getPartitions() {
        return partitions;
    }

    public void setPartitions(String partitions) {
        this.partitions = partitions;
    }

    public String getType() {
        return type;
    }

    public String getPossibleKeys() {
        return possibleKeys;
    }

    public String getKey() {
        return key;
    }

    public Integer getKeyLen() {
        return keyLen;
    }

    public String getRef() {
        return ref;
    }

    public Integer getRows() {
        return rows;
    }

    public Float getFiltered() {
        return filtered;
    }

    public void setFiltered(Float filtered) {
        this.filtered = filtered;
    }

    public String getExtra() {
        return extra;
    }
}
