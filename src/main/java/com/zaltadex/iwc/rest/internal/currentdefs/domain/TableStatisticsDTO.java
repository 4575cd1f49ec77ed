/*
 * REST view of a table's storage statistics. fromProperty copies rows, size, blocks, block size,
 * time since the last statistics update and the partitioned flag from the data-layer
 * TableStatistics. The average data churn is passed in as a separate argument rather than read
 * from that object.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_NULL drops only wrapper fields left null, such as unknown rows or a missing churn value.
 * size and partitioned are primitives and always appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableStatisticsDTO {
	private final Long rows;
	private final long size;
	private final Long blocks;
	private final Long blockSize;
	private final Long millisSinceLastStatsUpdate;
	private final Double avgDataChurn;
	private final boolean partitioned;

	public TableStatisticsDTO(Long rows, long size, Long blocks, Long blockSize, Long millisSinceLastStatsUpdate, Double avgDataChurn, boolean partitioned) {
		this.rows = rows;
		this.size = size;
		this.blocks = blocks;
		this.blockSize = blockSize;
		this.millisSinceLastStatsUpdate = millisSinceLastStatsUpdate;
		this.avgDataChurn = avgDataChurn;
		this.partitioned = partitioned;
	}

	public static TableStatisticsDTO fromProperty(TableStatistics statistics, Double avgDataChurn) {
		return new TableStatisticsDTO(statistics.getRows(), statistics.getSize(), statistics.getBlocks(),
				statistics.getBlockSize(), statistics.getMillisSinceLastStatsUpdate(), avgDataChurn, statistics.isPartitioned());
	}

	public Long getRows() {
		return rows;
	}

	public long getSize() {
		return size;
	}

	public Long getBlocks() {
		return blocks;
	}

	public Long getBlockSize() {
		return blockSize;
	}

	public Long getMillisSinceLastStatsUpdate() {
		return millisSinceLastStatsUpdate;
	}

	public Double getAvgDataChurn() {
		return avgDataChurn;
	}

	public boolean isPartitioned() {
		return partitioned;
	}
}
