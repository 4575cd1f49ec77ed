package com.zaltadex.iwc.data.currentdefs;

import com.zaltadex.iwc.data.currentdefs.domain.IndexColumn;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Current definitions helper methods.
 */
public final class BestPracticesUtils {

  /**
   * Static helpers only, so the class is never instantiated.
   */
  private BestPracticesUtils() {
  }

  /**
   * Compares functionally two indexes and evaluates if they have enough columns overlapping to be declared as
   * overlapping indexes.
   *
   * @param tableIndex1 first index to be compared
   * @param tableIndex2 second index to be compared
   * @return number of overlapping columns if both indexes matches, 0 - otherwise
   */
  static int countOverlappingColumns(final TableIndex tableIndex1, final TableIndex tableIndex2) {
    // Included columns are dropped first, so only key columns take part in the prefix comparison.
    final List<IndexColumn> columnList1 = getLeadingEdgeColumns(tableIndex1);
    final List<IndexColumn> columnList2 = getLeadingEdgeColumns(tableIndex2);

    // When either index has no leading-edge columns, minSize is 0 and the method returns 0.
    final int minSize = Math.min(columnList1.size(), columnList2.size());

    int result = 0;

    // iterate over columns until difference found or minimum size reached
    for (int i = 0; i < minSize; i++) {

      // Name and ordering are joined before comparing, so the same column with a different sort
      // direction breaks the match; comparison is case-sensitive here.
      if ((columnList1.get(i).getName() + columnList1.get(i).getOrdering())
          .equals(columnList2.get(i).getName() + columnList2.get(i).getOrdering())) {
        // Counts matching columns from the front; the loop stops at the first mismatch because
        // only a shared prefix counts.
        result++;
      } else {
        // first difference found, impossible to get matching subindexes
        break;
      }
    }
    // if number of matching columns equals minSize of both column lists then we have potential overlap
    return result == minSize ? result : 0;
  }

  /**
   * Compares functionally an index with a list of columns and evaluates if they have enough columns overlapping to be
   * declared as overlapping indexes.
   *
   * @param tableIndex1 first index to be compared
   * @param columnList2 columns (name followed by ordering) to be compared
   * @return number of overlapping columns if both indexes matches, 0 - otherwise
   */
  public static int countOverlappingColumns(final TableIndex tableIndex1, final String[] columnList2) {
    // Unlike the two-index form, entries in columnList2 must already hold name and ordering
    // joined, and matching ignores case.
    final List<IndexColumn> columnList1 = getLeadingEdgeColumns(tableIndex1);

    final int minSize = Math.min(columnList1.size(), columnList2.length);

    int result = 0;

    // iterate over columns until difference found or minimum size reached
    for (int i = 0; i < minSize; i++) {

      // Example: a column named "ID" with ordering "ASC" matches the entry "idasc".
      if ((columnList1.get(i).getName() + columnList1.get(i).getOrdering())
          .equalsIgnoreCase(columnList2[i])) {
        result++;
      } else {
        // first difference found, impossible to get matching subindexes
        break;
      }
    }
    // if number of matching columns equals minSize of both column lists then we have potential overlap
    return result == minSize ? result : 0;
  }

  /**
   * Return list of index columns without included columns.
   *
   * @param tableIndex defined index
   * @return list of columns that are leading edge of the index.
   */
  static List<IndexColumn> getLeadingEdgeColumns(final TableIndex tableIndex) {
    // A null included flag is treated as a key column, not an included one.
    return tableIndex.getColumns().stream().filter(e -> e.isIncludedColumn() == null || !e.isIncludedColumn())
        .collect(Collectors.toList());
  }

}
