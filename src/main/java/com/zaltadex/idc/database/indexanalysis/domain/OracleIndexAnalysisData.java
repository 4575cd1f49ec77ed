/*
 * Holds one analysed execution-plan entry: statement and plan identifiers, the schema and table
 * accessed, cost, cardinality and byte estimates, the access and filter predicate texts, CPU and
 * I/O cost, and I/O per execution. Every field is set once by the constructor and only read
 * through getters, and toString prints them all.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

/**
 * PoJo to represent the results of an Index Execution Plan Analysis
 *
 */
public class OracleIndexAnalysisData {
	private long sqlhash;
	private long planhash;
	private long sqlId;
	private String schema;
	private String tableName;
	private long cost;
	private long cardinality;
	private long bytes;
	private String accessPredicate;
	private String filterPredicates;
	private long cpuCost;
	private long ioCost;
	private long ioPerExec;
	
	/**
	 * Arguments are positional and many share the long type, so swapping two of them still
	 * compiles; they must follow the field order declared above.
	 */
	public OracleIndexAnalysisData(long sqlhash, long planhash, long sqlId,
			String schema, String tableName, long cost, long cardinality,
			long bytes, String accessPredicate, String filterPredicates,
			long cpuCost, long ioCost, long ioPerExec) {
		super();
		this.sqlhash = sqlhash;
		this.planhash = planhash;
		this.sqlId = sqlId;
		this.schema = schema;
		this.tableName = tableName;
		this.cost = cost;
		this.cardinality = cardinality;
		this.bytes = bytes;
		this.accessPredicate = accessPredicate;
		this.filterPredicates = filterPredicates;
		this.cpuCost = cpuCost;
		this.ioCost = ioCost;
		this.ioPerExec = ioPerExec;
	}
	
	public long getSqlhash() {
		return sqlhash;
	}

	public long getPlanhash() {
			return planhash;
	}
	
	public long getSqlId() {
		return sqlId;
	}
	
	public String getSchema() {
		return schema;
	}

	public String getTableName() {
		return tableName;
	}

	public long getCost() {
		return cost;
	}
	public long getCardinality() {
		return cardinality;
	}

	public long getBytes() {
		return bytes;
	}

	public String getAccessPredicate() {
		return accessPredicate;
	}

	public String getFilterPredicates() {
		return filterPredicates;
	}
	public long getCpuCost() {
		return cpuCost;
	}

	public long getIoCost() {
		return ioCost;
	}

	public long getIoPerExec() {
		return ioPerExec;
	}

	@Override
	public String toString() {
		// Uses a literal class name instead of getSimpleName, so a subclass would still print as
		// OracleIndexAnalysisData.
		return "OracleIndexAnalysisData [sqlhash=" + sqlhash + ", planhash=" + planhash
				+ ", sqlId=" + sqlId + ", schema=" + schema + ", tableName="
				+ tableName + ", cost=" + cost + ", cardinality=" + cardinality
				+ ", bytes=" + bytes + ", accessPredicate=" + accessPredicate
				+ ", filterPredicates=" + filterPredicates + ", cpuCost=" + cpuCost
				+ ", ioCost=" + ioCost + ", ioPerExec=" + ioPerExec + "]";
	}

}
