/*
 * Immutable four-part object name (database, schema, table and index) whose database, schema and
 * index parts are returned as Optionals and whose table part is returned as stored. A missing
 * index name marks it as a table and a present one as an index. Equality and hashing both go
 * through the fully qualified object name built by IndexAnalysisUtils, so two names match exactly
 * when those strings match.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;

import java.io.Serializable;
import java.util.Optional;

/**
 * Represents the standard object name that a database will use (ie. Database.Schema.Table.Index)
 *
 */
public class ObjectName implements Serializable {
	private static final long serialVersionUID = -927716795981824989L;
	
	private final String databaseName;
	private final String schemaName;
	private final String tableName;
	private final String indexName;
	
	public ObjectName() {
		this(null, null, null, null);
	}
	
	public ObjectName(String databaseName, String schemaName, 
			String tableName, String indexName) {
		super();
		this.databaseName = databaseName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.indexName = indexName;
	}
	
	public Optional<String> getDatabaseName() {
		return Optional.ofNullable(databaseName);
	}
	public Optional<String> getSchemaName() {
		return Optional.ofNullable(schemaName);
	}
	/**
	 * Returned as stored rather than wrapped, so it is null when the no-argument constructor was
	 * used.
	 */
	public String getTableName() {
		return tableName;
	}
	public Optional<String> getIndexName() {
		return Optional.ofNullable(indexName);
	}
	
	public boolean isTable() {
		return getIndexName().isPresent() == false;
	}
	
	public boolean isIndex() {
		return getIndexName().isPresent();
	}

	public String getFullyQualifiedObjectName() {
		return IndexAnalysisUtils.getFullyQualifiedObjectName(getDatabaseName().orElse(null), 
				getSchemaName().orElse(null), 
				getTableName(),
				getIndexName().orElse(null));
	}
	
	public String getFullyQualifiedTableName() {
		return IndexAnalysisUtils.getFullyQualifiedTableName(getDatabaseName().orElse(null),
				getSchemaName().orElse(null),
				getTableName());
	}

	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [databaseName='" + databaseName
				+ "', schemaName='" + schemaName + "', tableName='"
				+ tableName + "', indexName='" + indexName + "']";
	}

	@Override
	public boolean equals(Object obj) {	
		/* check the class and null cases */
		if(obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		
		ObjectName other = (ObjectName)obj;
		
		/* compare the attributes */
		return getFullyQualifiedObjectName().equals(other.getFullyQualifiedObjectName());
	}
	
	@Override
	public int hashCode() {
		// Hashes the same string that equals compares, so equal names always produce equal hash
		// codes.
		return getFullyQualifiedObjectName().hashCode();
	}
}
