/*
 * Reports each index covered by another index on the same table that has the same type and
 * uniqueness. For BTREE the covered columns must be a strict leading prefix of the other index's
 * columns, and for FULLTEXT a subset of them. Each covered index gets a true boolean result keyed
 * by its full name.
 */
package com.zaltadex.iwc.alerts.definitions.redundantindexes;

import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class RedundantIndexAlert extends AbstractIndexAlert {

	@Override
	protected void runAlert() throws Exception {
		List<IndexInfo> indexesInfo = new IndexDao().getIndexesInfo();
		List<IndexInfo> redundantIndexes = filterRedundantIndexes(indexesInfo);
		for (IndexInfo redundantIndex : redundantIndexes) {
			BooleanAlertResultValue resultValue = new BooleanAlertResultValue(true, redundantIndex.toString());
			addResultValue(redundantIndex.getFullName(), resultValue);
		}
	}
	
	private List<IndexInfo> filterRedundantIndexes(List<IndexInfo> indexesInfo) {
		List<IndexInfo> redundantIndexes = new ArrayList<>();
		for (IndexInfo index1 : indexesInfo) {
			for (IndexInfo index2 : indexesInfo) {
				// The first covering index in query order becomes the superIndex, and the break
				// keeps each index in the list at most once.
				if (isSuperIndex(index1, index2)) {
					index1.setSuperIndex(index2);
					redundantIndexes.add(index1);
					break;
				}
			}
		}
		return redundantIndexes;
	}
	
	protected boolean isSuperIndex(IndexInfo index1, IndexInfo index2) {
		if (index1 == null || index2 == null || index2 == index1) {
			return false;
		}
		// Both types must already be equal, so testing canBeRedundant on index2 alone covers both
		// indexes.
		if (
				index2.getTableSchema().equalsIgnoreCase(index1.getTableSchema()) &&
				index2.getTableName().equalsIgnoreCase(index1.getTableName()) &&
				index2.getIndexType() == index1.getIndexType() &&
				index2.isIndexUnique() == index1.isIndexUnique() &&
				index2.getIndexType().canBeRedundant()
				) {
			if (index2.getIndexType() == IndexType.BTREE) {
				// the sub index columns must form a leading prefix of the super index columns
				String superIndexColumns = index2.getColumns().toUpperCase();
				String subIndexColumns = index1.getColumns().toUpperCase();
				// Appending ", " forces whole-column matches: "A, B" is covered by "A, B, C", but
				// "A" is not covered by "AB, C", and "B" is not covered by "A, B".
				return superIndexColumns.startsWith(subIndexColumns + ", ") && !superIndexColumns.equals(subIndexColumns);
			}
			if (index2.getIndexType() == IndexType.FULLTEXT) {
				// every sub index column only needs to appear somewhere in the super index
				String[] superIndexColumns = index2.getColumns().toUpperCase().split(", ");
				// Column order is ignored here, so "B" is covered by "A, B". Two FULLTEXT indexes
				// with equal column lists each cover the other, so both are reported.
				String[] subIndexColumns = index1.getColumns().toUpperCase().split(", ");
				for (String subIndexColumn : subIndexColumns) {
					if (!ArrayUtils.contains(superIndexColumns, subIndexColumn)) {
						return false;
					}
				}
				return true;
			}
			throw new IllegalStateException("Index Type not supported: " + index2.getIndexType());
		}
		return false;
	}

}
