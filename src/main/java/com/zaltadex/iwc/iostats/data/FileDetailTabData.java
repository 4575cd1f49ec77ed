package com.zaltadex.iwc.iostats.data;

import java.util.List;

/**
 * Breakdown of one file's wait time by SQL, program, database user and machine. Each list is
 * sorted by descending wait time, and percentages are relative to the same total.
 */
public interface FileDetailTabData {

  /**
   * List of all SQL that contributed to the total wait time for this file during this date range.
   * 
   * @return List never null, may be empty indicating no data
   */
  public List<FileDetailSqlItem> getSqlList();
  
  /**
   * List of all Programs that contributed to the total wait time for this file during this date range.
   * 
   * @return List never null, may be empty indicating no data
   */
  public List<FileDetailDimensionItem> getProgramList();
  
  /**
   * List of all Database Users that contributed to the total wait time for this file during this date range.
   * 
   * @return List never null, may be empty indicating no data
   */
  public List<FileDetailDimensionItem> getDatabaseUserList();
  
  /**
   * List of all Machines that contributed to the total wait time for this file during this date range.
   * 
   * @return List never null, may be empty indicating no data
   */
  public List<FileDetailDimensionItem> getMachineList();
}
