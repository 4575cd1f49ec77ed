/*
 * Bundles a table's statistics, column list, index list and best-practice flags into one REST
 * response, built by a caller from the other DTOs in this package and read back only through
 * getters.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NON_EMPTY drops null parts and also empty column or index lists, so a table with no indexes
 * yields no tableIndexes key at all.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CurrentDefinitionsDTO {
	private final TableStatisticsDTO tableStatistics;
	private final List<TableColumnDTO> tableColumns;
	private final List<TableIndexDTO> tableIndexes;
	private final BestPracticesDTO bestPractices;

	public CurrentDefinitionsDTO(TableStatisticsDTO tableStatistics, List<TableColumnDTO> tableColumns, List<TableIndexDTO> tableIndexes, BestPracticesDTO bestPractices) {
		this.tableStatistics = tableStatistics;
		this.tableColumns = tableColumns;
		this.tableIndexes = tableIndexes;
		this.bestPractices = bestPractices;
	}

	public TableStatisticsDTO getTableStatistics() {
		return tableStatistics;
	}

	public List<TableColumnDTO> getTableColumns() {
		return tableColumns;
	}

	public List<TableIndexDTO> getTableIndexes() {
		return tableIndexes;
	}

	public BestPracticesDTO getBestPractices() {
		return bestPractices;
	}
}
