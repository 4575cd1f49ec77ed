/*
 * Accumulates wait time for one file over a time range, split by dimension and by item name, and
 * turns the sums into sorted item lists. Callers add per-item values through addSqlData or
 * addDimensionData and add to the total separately through incrementTotalWaitTime. The total is
 * never derived from the item sums, so the percentages depend on callers keeping both in step. For
 * SQL, the hashes from getSqlHashes are resolved and passed back through setSqlTextMap before
 * getSqlList is read, and that is when each item picks up its text.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableDouble;

public class FileDetailTabDataImpl implements FileDetailTabData {

  private Integer databaseId;
  private String key;
  private Long fileId;
  private long startTime;
  private long endTime;

  private double totalWaitTime = 0D;

  /** Stores mapping of sql name to its hash */
  private Map<String, String> sqlNameToHashMap = new HashMap<>();
  /** Stores mapping of sql hash to its entity */
  private Map<String, SQLText> sqlHashToTextMap = new HashMap<>();
  /** Stores mapping of dimension to item names and their wait time */
  private Map<DataDimension, Map<String, MutableDouble>> dimensionDataMap = new HashMap<>();

  public FileDetailTabDataImpl(Integer databaseId, Long fileId, long startTime, long endTime) {
    this.databaseId = databaseId;
    this.fileId = fileId;
    this.startTime = startTime;
    this.endTime = endTime;
    // The key joins the four identifiers with pipes. For example, database 3, file 7 and range 100
    // to 200 give "3|7|100|200"; a null id appears as "null".
    this.key = "" + databaseId + "|" + fileId + "|" + startTime + "|" + endTime;
  }

  public String getKey() {
    return key;
  }

  public Integer getDatabaseId() {
    return databaseId;
  }

  public Long getFileId() {
    return fileId;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void incrementTotalWaitTime(double value) {
    this.totalWaitTime += value;
  }

  public void addSqlData(String sqlHash, String displayName, double value) {
    // A repeated display name overwrites its earlier hash. Two hashes sharing one name therefore
    // collapse into a single item, whose value is their combined sum and whose text comes from the
    // last hash added.
    sqlNameToHashMap.put(displayName, sqlHash);
    addDimensionData(DataDimension.SQL, displayName, value);
  }

  public void addDimensionData(DataDimension dimension, String displayName, double value) {
    Map<String, MutableDouble> namedValuesMap = dimensionDataMap.get(dimension);
    if (namedValuesMap == null) {
      namedValuesMap = new HashMap<>();
      dimensionDataMap.put(dimension, namedValuesMap);
    }
    // Values accumulate per name, starting from a zero MutableDouble. Adding 2.0 and then 3.0 for
    // the same program leaves 5.0.
    MutableDouble name = namedValuesMap.get(displayName);
    if (name == null) {
      name = new MutableDouble();
      namedValuesMap.put(displayName, name);
    }
    name.add(value);
  }

  public String[] getSqlHashes() {
    if (this.sqlNameToHashMap.isEmpty()) {
      return new String[0];
    } else {
      // Several names can map to the same hash, so the array may contain duplicates.
      return this.sqlNameToHashMap.values().toArray(new String[this.sqlNameToHashMap.size()]);
    }
  }

  /**
   * Map should have reference for each item in hashes array returned from {@link #getSqlHashes()}.
   */
  public void setSqlTextMap(Map<String, SQLText> sqlTextMap) {
    // Replaces the whole map rather than merging into it. Any hash missing from the new map
    // produces a SQL item with null text.
    this.sqlHashToTextMap = sqlTextMap;
  }

  @Override
  public List<FileDetailSqlItem> getSqlList() {
    List<FileDetailSqlItem> retval = null;
    Map<String, MutableDouble> namesMap = this.dimensionDataMap.get(DataDimension.SQL);
    if (namesMap != null) {
      retval = new ArrayList<FileDetailSqlItem>();
      for (Map.Entry<String, MutableDouble> namesEntry : namesMap.entrySet()) {
        String sqlName = namesEntry.getKey();
        String sqlHash = sqlNameToHashMap.get(sqlName);
        SQLText sqlText = sqlHashToTextMap.get(sqlHash);
        retval.add(new FileDetailSqlItem(sqlName, namesEntry.getValue().doubleValue(), totalWaitTime, sqlText));
      }
      // Sorted by descending wait time and then by name, following the item's compareTo.
      Collections.sort(retval);
    }
    // When no SQL data was ever added, the result is an immutable empty list, which keeps the
    // interface's never-null promise.
    return retval != null ? retval : Collections.<FileDetailSqlItem> emptyList();
  }

  @Override
  public List<FileDetailDimensionItem> getProgramList() {
    return getDimensionItemList(DataDimension.PROGRAM);
  }

  @Override
  public List<FileDetailDimensionItem> getDatabaseUserList() {
    return getDimensionItemList(DataDimension.DBUSER);
  }

  @Override
  public List<FileDetailDimensionItem> getMachineList() {
    return getDimensionItemList(DataDimension.MACHINE);
  }

  /**
   * Follows the same steps as getSqlList but without the text lookup. A dimension that was never
   * added returns an immutable empty list.
   */
  private List<FileDetailDimensionItem> getDimensionItemList(DataDimension dimension) {
    List<FileDetailDimensionItem> retval = null;
    Map<String, MutableDouble> namesMap = this.dimensionDataMap.get(dimension);
    if (namesMap != null) {
      retval = new ArrayList<FileDetailDimensionItem>();
      for (Map.Entry<String, MutableDouble> namesEntry : namesMap.entrySet()) {
        retval.add(new FileDetailDimensionItem(namesEntry.getKey(), namesEntry.getValue().doubleValue(), totalWaitTime));
      }
      Collections.sort(retval);
    }
    return retval != null ? retval : Collections.<FileDetailDimensionItem> emptyList();
  }
}
