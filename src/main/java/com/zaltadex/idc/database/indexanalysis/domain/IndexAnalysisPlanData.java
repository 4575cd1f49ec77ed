/*
 * Describes one suggested index on a table: the database, schema and table names, an impact value
 * kept as text, and three column lists (equality, inequality and include). The constructor derives
 * a formatted copy of each name by stripping its first and last character and copies the lists,
 * and the getters expose either the raw or the formatted form. Joined column strings are built
 * lazily and feed both equals and hashCode, which compare the names plus the key columns and
 * handle include columns apart. getSuggestedMissingIndexName builds a repeatable name from the
 * formatted table name and that hash.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * PoJo to represent the results of an Index Analysis Plan
 *
 */
public class IndexAnalysisPlanData {
	private static final String INDEX_NAME_SEPARTOR = "_";
	private static final long MIN_HASH_VALUE = 4294967294L;
	
	private String databaseName;
	private String fmtDatabaseName;
	private String schemaName;
	private String fmtSchemaName;
	private String tableName;
	private String fmtTableName;
	private String impact;
	private List<String> equalityColumns;
	/**
	 * Cache for getEqualityColumnsStr, null until its first call; inEqualityColumnStr and
	 * includeColumnStr work the same way for their lists.
	 */
	private String equalityColumnStr;
	private List<String> inEqualityColumns;
	private String inEqualityColumnStr;
	private List<String> includeColumns;
	private String includeColumnStr;

	/**
	 * @param schemaName
	 * @param tableName
	 * @param equalityColumns
	 */
	public IndexAnalysisPlanData(String schemaName, String tableName,
			List<String> equalityColumns) {
		// Leaves the database, impact, inequality and include columns null, so the formatted
		// database name stays null and getImpactNumber returns 0.0.
		this(null, schemaName, tableName, null, equalityColumns, null, null);
	}
	
	public IndexAnalysisPlanData(
			String databaseName, 
			String schemaName,
			String tableName, 
			String impact,
			List<String> equalityColumns, 
			List<String> inEqualityColumns,
			List<String> includeColumns) {
		super();
		this.databaseName = databaseName;
		// A formatted name drops the first and last character, e.g. "[Orders]" becomes "Orders"; a
		// name shorter than two characters makes substring throw StringIndexOutOfBoundsException.
		if(databaseName != null) {		
			this.fmtDatabaseName = databaseName.substring(1, databaseName.length()-1);
		}
		this.schemaName = schemaName;
		if(schemaName != null) {
			this.fmtSchemaName = schemaName.substring(1, schemaName.length()-1);
		}
		this.tableName = tableName;
		if(tableName != null) {			
			this.fmtTableName = tableName.substring(1, tableName.length()-1);
		}
		this.impact = impact;
		// Each list is copied into a new ArrayList and null becomes an empty list, so later
		// changes to the caller's list do not reach this object and the column getters return a
		// list rather than null.
		if(equalityColumns == null) {
			this.equalityColumns = new ArrayList<String>();			
		} else {
			this.equalityColumns = new ArrayList<String>(equalityColumns);
		}
		if(inEqualityColumns == null) {
			this.inEqualityColumns = new ArrayList<String>();			
		} else {
			this.inEqualityColumns = new ArrayList<String>(inEqualityColumns);
		}
		if(includeColumns == null) {
			this.includeColumns = new ArrayList<String>();
		} else {
			this.includeColumns = new ArrayList<String>(includeColumns);
		}
	}

	public String getDatabaseName() {
		return getDatabaseName(false);
	}

	public String getDatabaseName(boolean formatted) {
		if(formatted) {
			return fmtDatabaseName;
		} else {			
			return databaseName;
		}
	}

	public String getSchemaName() {
		return getSchemaName(false);
	}

	public String getSchemaName(boolean formatted) {
		if(formatted) {
			return fmtSchemaName;
		} else {
			return schemaName;
		}
	}

	public String getTableName() {
		return getTableName(false);
	}
	
	public String getTableName(boolean formatted) {
		if(formatted) {
			return fmtTableName;
		} else {
			return tableName;
		}
	}

	public String getImpact() {
		return impact;
	}
	
	/**
	 * Parses the impact text, and any exception from Double.valueOf (NullPointerException for
	 * null, NumberFormatException for non-numeric text) is caught and yields 0.0, e.g. "12.5"
	 * gives 12.5 and "n/a" gives 0.0.
	 */
	public Double getImpactNumber() {
		Double impactNumber = null;
		try {
			impactNumber = Double.valueOf(getImpact());
		} catch(Exception ex) {
			/* default to zero */
			impactNumber = 0.0;
		}
		return impactNumber;
	}

	public List<String> getEqualityColumns() {
		return equalityColumns;
	}

	public String getEqualityColumnsStr() {
		// Built on the first call and reused afterwards, joining with ", ", e.g. [A] and [B]
		// become "[A], [B]" and an empty list gives ""; equals and hashCode both read this string.
		if (equalityColumnStr == null) {
			equalityColumnStr = "";
			String separator = "";
			for (String column : this.getEqualityColumns()) {
				this.equalityColumnStr += separator + column;
				separator = ", ";
			}
		}
		return this.equalityColumnStr;
	}	
	
	public List<String> getInEqualityColumns() {
		return inEqualityColumns;
	}
	
	public String getInEqualityColumnsStr() {
		if (inEqualityColumnStr == null) {
			inEqualityColumnStr = "";
			String separator = "";
			for (String column : this.getInEqualityColumns()) {
				this.inEqualityColumnStr += separator + column;
				separator = ", ";
			}
		}
		return this.inEqualityColumnStr;
	}	
	
	public boolean hasIncludeColumns() {
		List<String> includeColumns = this.getIncludeColumns();
		// True only when at least one include column is present.
		return (includeColumns != null && includeColumns.isEmpty() == false);
	}
	
	public List<String> getIncludeColumns() {
		return includeColumns;
	}
	
	public List<String> getFmtIncludeColumns() {
		List<String> columns = new ArrayList<String>();
		// Applies the same stripping as the formatted names: each column loses its first and last
		// character, in list order.
		for(String column : this.getIncludeColumns()) {
			columns.add(column.substring(1, column.length()-1));
		}
		return columns;
	}

	public String getIncludeColumnsStr() {
		if (includeColumnStr == null) {
			includeColumnStr = "";
			String separator = "";
			for (String column : this.getIncludeColumns()) {
				this.includeColumnStr += separator + column;
				separator = ", ";
			}
		}
		return this.includeColumnStr;
	}
	
	/**
	 * Returns a new list each call, with equality columns first and then inequality columns, the
	 * same order getFmtKeyColumns uses.
	 */
	public List<String> getKeyColumns() {
		List<String> columns = new ArrayList<String>();
		columns.addAll(this.getEqualityColumns());
		columns.addAll(this.getInEqualityColumns());
		return columns;
	}
	
	public List<String> getFmtKeyColumns() {
		List<String> columns = new ArrayList<String>();
		for(String column : this.getEqualityColumns()) {
			columns.add(column.substring(1, column.length()-1));
		}
		for(String column : this.getInEqualityColumns()) {
			columns.add(column.substring(1, column.length()-1));
		}
		return columns;
	}
	
	public int getNumberOfKeyColumns() {
		return this.getEqualityColumns().size() + this.getInEqualityColumns().size();
	}
	
	/**
	 * 
	 * @return Fully Qualified table name to be used in a Query. Ex. <database>.<schema>.<table> 
	 */
	public String getFullyQualifiedTableName() {
		// Joins the raw, unformatted names with dots, so any delimiters kept in the stored names
		// stay in the result, unlike getSuggestedMissingIndexName, which uses the formatted table
		// name.
		return this.getDatabaseName() + "." + this.getSchemaName() + "." + this.getTableName();
	}
	
	/**
	 * 
	 * @return a Suggested Missing Index Name
	 */
	public String getSuggestedMissingIndexName() {
		StringBuilder builder = new StringBuilder(128);
		builder.append("SWI").append(INDEX_NAME_SEPARTOR).append("IDX").append(INDEX_NAME_SEPARTOR);
		builder.append(this.getTableName(true)).append(INDEX_NAME_SEPARTOR);
		// Uses hashCode, which leaves out include columns, so plans differing only in include
		// columns get the same name. A negative hash is negated before it is appended, e.g. table
		// "[Order Items]" with hash -1234 gives "SWI_IDX_Order_Items_1234" once spaces become
		// underscores.
		int hashCode = this.hashCode();
		if(hashCode < 0) {
			hashCode = -1 * hashCode;
		}
		builder.append(hashCode);
		return builder.toString().replace(" ", INDEX_NAME_SEPARTOR);
	}

	@Override
	public int hashCode() {
		final int PRIME = 17;
		final int PRIME2 = 37;
		
		/* Include columns are not hashed */
		HashCodeBuilder builder = new HashCodeBuilder(PRIME, PRIME2);
		// Equal plans must hash alike, and equals treats include columns as a one-way subset, so
		// they are left out here. Plans that differ only in include columns hash the
		// same.
		builder.append(this.getDatabaseName())
			.append(this.getSchemaName())
			.append(this.getTableName())
			.append(this.getEqualityColumnsStr())
			.append(this.getInEqualityColumnsStr());

		return builder.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		/* null case */
		if (obj == null) {
			return false;
		}
		
		/* same case */
		if (obj == this) {
			return true;
		}
		
		/* wrong type */
		if(obj instanceof IndexAnalysisPlanData == false) {
			return false;
		}
		
		IndexAnalysisPlanData indexAnalysisResultsData = (IndexAnalysisPlanData)obj;
		
		/* compare the attributes */
		EqualsBuilder builder = new EqualsBuilder();
		// Compares the joined column strings rather than the lists, so the same key columns in a
		// different order make two plans unequal.
		builder.append(this.getDatabaseName(), indexAnalysisResultsData.getDatabaseName())
			.append(this.getSchemaName(), indexAnalysisResultsData.getSchemaName())
			.append(this.getTableName(), indexAnalysisResultsData.getTableName())
			.append(this.getEqualityColumnsStr(), indexAnalysisResultsData.getEqualityColumnsStr())
			.append(this.getInEqualityColumnsStr(), indexAnalysisResultsData.getInEqualityColumnsStr());
		
		if(builder.isEquals()) {
			/* all the attributes are equal */
			List<String> includeColumns = this.getIncludeColumns();
			List<String> otherIncludeColumns = indexAnalysisResultsData.getIncludeColumns();
			boolean allColumnsExist = true;
			// Each include column of this plan must be found in the other plan's include list,
			// while extra columns on the other side are allowed, e.g. [X] against [X, Y] is equal
			// but [X, Y] against [X] is not.
			for(String column : includeColumns) {
				if(StringUtils.stringExistInList(column, otherIncludeColumns) == false) {
					/* column doesn't exist */ 
					allColumnsExist = false;
				}
			}
			
			if(allColumnsExist) {
				/* all the include columns exist in the other object's include columns */
				return true;
			} else {				
				return false;
			}
		} else {
			return false;
		}
	}	
	
	@Override
	public String toString() {
		// Lists the columns in stored order and prints the impact as its raw text, not the parsed
		// number.
		StringBuilder builder = new StringBuilder(128);
		builder.append("Database Name: ").append(this.getDatabaseName())
			.append(" Schema Name: ").append(this.getSchemaName())
			.append(" Table Name: ").append(this.getTableName())
			.append(" Impact: ").append(this.getImpact());
		
		String equalitySeparator = "";
		builder.append(" Equality Columns: ");
		for(String column : this.getEqualityColumns()) {
			builder.append(equalitySeparator).append(column);
			equalitySeparator = ", ";
		}
		
		String inEqualitySeparator = "";
		builder.append(" Inequality Columns: ");
		for(String column : this.getInEqualityColumns()) {
			builder.append(inEqualitySeparator).append(column);
			inEqualitySeparator = ", ";
		}
		
		String includeSeparator = "";
		builder.append(" Include Columns: ");
		for(String column : this.getIncludeColumns()) {
			builder.append(includeSeparator).append(column);
			includeSeparator = ", ";
		}
		
		return builder.toString();
	}
}
