/*
 * Reports every index that has an identical counterpart on the same table: the same schema, table,
 * type and uniqueness, and the same column list, with names compared case-insensitively. Each such
 * index gets a true boolean result keyed by its full name.
 */
package com.zaltadex.iwc.alerts.definitions.redundantindexes;

import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.util.ArrayList;
import java.util.List;

public class DuplicateIndexAlert extends AbstractIndexAlert {

	@Override
	protected void runAlert() throws Exception {
		List<IndexInfo> indexesInfo = new IndexDao().getIndexesInfo();
		List<IndexInfo> duplicateIndexes = filterDuplicateIndexes(indexesInfo);
		for (IndexInfo duplicateIndex : duplicateIndexes) {
			BooleanAlertResultValue resultValue = new BooleanAlertResultValue(true, duplicateIndex.toString());
			addResultValue(duplicateIndex.getFullName(), resultValue);
		}
	}
	
	private List<IndexInfo> filterDuplicateIndexes(List<IndexInfo> indexesInfo) {
		List<IndexInfo> duplicateIndexes = new ArrayList<>();
		// Compares every pair, so both members of a duplicate pair are reported, each with the
		// other as its superIndex. The break keeps each index in the list at most once and records
		// the first match in query order.
		for (IndexInfo index1 : indexesInfo) {
			for (IndexInfo index2 : indexesInfo) {
				if (isDuplicateIndex(index1, index2)) {
					index1.setSuperIndex(index2);
					duplicateIndexes.add(index1);
					break;
				}
			}
		}
		return duplicateIndexes;
	}
	
	protected boolean isDuplicateIndex(IndexInfo index1, IndexInfo index2) {
		// The identity check keeps an index from matching itself.
		if (index1 == null || index2 == null || index2 == index1) {
			return false;
		}
		return (
				index2.getTableSchema().equalsIgnoreCase(index1.getTableSchema()) &&
				index2.getTableName().equalsIgnoreCase(index1.getTableName()) &&
				index2.getIndexType() == index1.getIndexType() &&
				index2.isIndexUnique() == index1.isIndexUnique() &&
				index2.getColumns().equalsIgnoreCase(index1.getColumns())
				);
	}

}
