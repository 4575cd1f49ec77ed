/*
 * Holds the per-statement counters for one monitored database and one statement hash over a
 * start-to-end time window, and exposes each counter both as a raw long and as a locale-formatted
 * string. Callers fill values through setStatisticValue, keyed by SQLStatisticType. Each typed
 * getter then goes through getStatisticValue, which first checks whether the statistic applies to
 * the database type and version read from the MonitoredDatabase in the constructor. A result of -1
 * marks a statistic that is inapplicable or was never set, and each formatted getter turns that -1
 * into an empty string.
 */
package com.zaltadex.iwc.sqlstatement;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class SQLStatistics {

	/**
	 * One default-locale number formatter shared by every formatted getter; in an English locale
	 * 1234567 prints as "1,234,567".
	 */
	private static NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

	private Integer dbId;
	private String hash;
	private DatabaseType dbType;
	private DatabaseVersion dbVersion;
	private long startTime;
	private long endTime;

	/**
	 * Given by the caller and handed back by getTimesAdjusted; nothing else in the class reads it.
	 */
	private boolean timeAdjusted;

	/**
	 * Counter values keyed by statistic type; it stays empty until setStatisticValue is called,
	 * and getStatisticsFound reports exactly that.
	 */
	private Map<SQLStatisticType, Long> valueMap = new HashMap<SQLStatisticType, Long>();

	/**
	 * The database must be non-null, because its id, type and version are read here and kept for
	 * the applicability checks in getStatisticValue.
	 */
	public SQLStatistics(MonitoredDatabase database, String hash,
			long startTime, long endTime, boolean timeAdjusted) {
		this.dbId = database.getId();
		this.hash = hash;
		this.dbType = database.getDatabaseType();
		this.dbVersion = database.getDatabaseVersion();
		this.startTime = startTime;
		this.endTime = endTime;
		this.timeAdjusted = timeAdjusted;
	}

	/**
	 * True as soon as any value has been set, even a value for a type that does not apply to this
	 * database type and version.
	 */
	public boolean getStatisticsFound() {
		return !valueMap.isEmpty();
	}

	public Integer getDatabaseId() {
		return dbId;
	}

	public String getSQLHash() {
		return hash;
	}

	public DatabaseType getDatabaseType() {
		return dbType;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean getTimesAdjusted() {
		return timeAdjusted;
	}

	/**
	 * There are two -1 paths: the type does not apply to dbType and dbVersion, or nothing is
	 * stored for it. The lookup key is type.getMappedType(), not the type itself, so the value
	 * returned is whatever was stored under the mapped type.
	 */
	private long getStatisticValue(SQLStatisticType type) {
		if (!type.appliesTo(dbType, dbVersion)) {
			return -1;
		}

		Long value = valueMap.get(type.getMappedType());
		if (value != null) {
			return value.longValue();
		}
		else {
			return -1;
		}
	}

	/**
	 * Replaces any earlier value for the same type; the value is stored under the given type as
	 * passed, with no mapping.
	 */
	public void setStatisticValue(SQLStatisticType type, long value) {
		valueMap.put(type, value);
	}

	public long getBufferGets() {
		return getStatisticValue(SQLStatisticType.BUFFER_GETS);
	}

	/**
	 * Every *Formatted getter follows this pattern: -1 becomes "", and any other value goes
	 * through NUMBER_FORMAT, so 0 prints as "0" rather than blank.
	 */
	public String getBufferGetsFormatted() {
		long bufferGets = getBufferGets();
		return bufferGets == -1 ? "" : NUMBER_FORMAT.format(bufferGets);
	}

	public long getLogicalReads() {
		return getStatisticValue(SQLStatisticType.LOGICAL_READS);
	}

	public String getLogicalReadsFormatted() {
		long logicalReads = getLogicalReads();
		return logicalReads == -1 ? "" : NUMBER_FORMAT.format(logicalReads);
	}

	public long getRowsWritten() {
		return getStatisticValue(SQLStatisticType.ROWS_WRITTEN);
	}

	public String getRowsWrittenFormatted() {
		long rowsWritten = getRowsWritten();
		return rowsWritten == -1 ? "" : NUMBER_FORMAT.format(rowsWritten);
	}

	public long getDiskReads() {
		return getStatisticValue(SQLStatisticType.DISK_READS);
	}

	public String getDiskReadsFormatted() {
		long diskReads = getDiskReads();
		return diskReads == -1 ? "" : NUMBER_FORMAT.format(diskReads);
	}

	public long getPhysicalReads() {
		return getStatisticValue(SQLStatisticType.PHYSICAL_READS);
	}

	public String getPhysicalReadsFormatted() {
		long physicalReads = getPhysicalReads();
		return physicalReads == -1 ? "" : NUMBER_FORMAT.format(physicalReads);
	}

	public long getRowsRead() {
		return getStatisticValue(SQLStatisticType.ROWS_READ);
	}

	public String getRowsReadFormatted() {
		long rowsRead = getRowsRead();
		return rowsRead == -1 ? "" : NUMBER_FORMAT.format(rowsRead);
	}

	public long getExecutions() {
		return getStatisticValue(SQLStatisticType.EXECUTIONS);
	}

	public String getExecutionsFormatted() {
		long executions = getExecutions();
		return executions == -1 ? "" : NUMBER_FORMAT.format(executions);
	}

	public long getParses() {
		return getStatisticValue(SQLStatisticType.PARSES);
	}

	public String getParsesFormatted() {
		long parses = getParses();
		return parses == -1 ? "" : NUMBER_FORMAT.format(parses);
	}

	public long getLogicalWrites() {
		return getStatisticValue(SQLStatisticType.LOGICAL_WRITES);
	}

	public String getLogicalWritesFormatted() {
		long logicalWrites = getLogicalWrites();
		return logicalWrites == -1 ? "" : NUMBER_FORMAT.format(logicalWrites);
	}

	public long getCompilations() {
		return getStatisticValue(SQLStatisticType.COMPILATIONS);
	}

	public String getCompilationsFormatted() {
		long compilations = getCompilations();
		return compilations == -1 ? "" : NUMBER_FORMAT.format(compilations);
	}

	public long getRowsProcessed() {
		return getStatisticValue(SQLStatisticType.ROWS_PROCESSED);
	}

	public String getRowsProcessedFormatted() {
		long rowsProcessed = getRowsProcessed();
		return rowsProcessed == -1 ? "" : NUMBER_FORMAT.format(rowsProcessed);
	}

	public long getSorts() {
		return getStatisticValue(SQLStatisticType.SORTS);
	}

	public String getSortsFormatted() {
		long sorts = getSorts();
		return sorts == -1 ? "" : NUMBER_FORMAT.format(sorts);
	}

	public long getRowsSent() {
		return getStatisticValue(SQLStatisticType.ROWS_SENT);
	}

	public String getRowsSentFormatted() {
		long rowsSent = getRowsSent();
		return rowsSent == -1 ? "" : NUMBER_FORMAT.format(rowsSent);
	}

	public long getRowsExamined() {
		return getStatisticValue(SQLStatisticType.ROWS_EXAMINED);
	}

	public String getRowsExaminedFormatted() {
		long rowsExamined = getRowsExamined();
		return rowsExamined == -1 ? "" : NUMBER_FORMAT.format(rowsExamined);
	}

	/**
	 * Reads the CREATED_TMP_TABLES entry; like the other getters, it gives -1 when the type does
	 * not apply to this database.
	 */
	public long getCreatedTempTables() {
		return getStatisticValue(SQLStatisticType.CREATED_TMP_TABLES);
	}

	public String getCreatedTempTablesFormatted() {
		long createdTempTables = getCreatedTempTables();
		return createdTempTables == -1 ? "" : NUMBER_FORMAT
				.format(createdTempTables);
	}

	/**
	 * Reads the SELECT_FULL_JOIN entry under this getter's name.
	 */
	public long getSelectFullRangeJoin() {
		return getStatisticValue(SQLStatisticType.SELECT_FULL_JOIN);
	}

	public String getSelectFullRangeJoinFormatted() {
		long selectFullRangeJoin = getSelectFullRangeJoin();
		return selectFullRangeJoin == -1 ? "" : NUMBER_FORMAT
				.format(selectFullRangeJoin);
	}

	public long getSortRows() {
		return getStatisticValue(SQLStatisticType.SORT_ROWS);
	}

	public String getSortRowsFormatted() {
		long sortRows = getSortRows();
		return sortRows == -1 ? "" : NUMBER_FORMAT.format(sortRows);
	}

	/**
	 * The four block getters from here on read the BLKS_* types and follow the same -1 and
	 * formatting rules.
	 */
	public long getBlocksRead() {
		return getStatisticValue(SQLStatisticType.BLKS_READ);
	}

	public String getBlocksReadFormatted() {
		long blocksRead = getBlocksRead();
		return blocksRead == -1 ? "" : NUMBER_FORMAT.format(blocksRead);
	}

	public long getBlocksWritten() {
		return getStatisticValue(SQLStatisticType.BLKS_WRITTEN);
	}

	public String getBlocksWrittenFormatted() {
		long blocksWritten = getBlocksWritten();
		return blocksWritten == -1 ? "" : NUMBER_FORMAT.format(blocksWritten);
	}

	public long getBlocksHit() {
		return getStatisticValue(SQLStatisticType.BLKS_HIT);
	}

	public String getBlocksHitFormatted() {
		long blocksHit = getBlocksHit();
		return blocksHit == -1 ? "" : NUMBER_FORMAT.format(blocksHit);
	}

	public long getBlocksDirtied() {
		return getStatisticValue(SQLStatisticType.BLKS_DIRTIED);
	}

	public String getBlocksDirtiedFormatted() {
		long blocksDirtied = getBlocksDirtied();
		return blocksDirtied == -1 ? "" : NUMBER_FORMAT.format(blocksDirtied);
	}
}
