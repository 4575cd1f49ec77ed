/*
 * Hands out increasing numeric keys per named sequence, backed by a table row holding each
 * sequence's last issued value. initDao validates the configured table and column names and builds
 * the three SQL strings once; generateKeys then reads the last value from an in-memory cache or
 * the table, reserves a block by writing the new high value, and returns the block. The cache is
 * dropped whenever a RepositoryDataSource starts pointing at a different JDBC URL.
 */
package com.zaltadex.idc.core.dao;

import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class KeyGeneratorDaoImpl extends JdbcDaoSupport implements KeyGeneratorDao {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyGeneratorDaoImpl.class);
  
  private String updateSQL;
  private String selectSQL;
  private String insertSQL;
  
  private String sequenceTable = "CONPRM";
  private String sequenceNameColumn = "P";
  private String sequenceValueColumn = "V";
  private String sequenceNameSuffix = "-GLOBAL-SEQ";
  /**
   * Raw map from sequence name (without suffix) to the last key written to the table; it is only
   * touched inside the synchronized generateKeys, which guards it.
   */
  private Map lastKeys = new HashMap();
  /**
   * JDBC URL seen on the previous call, used to detect a switch of target database; it stays null
   * until a RepositoryDataSource is seen.
   */
  private String lastJdbcUrl;

  public void setSequenceTableName(String sequenceTable) {
    this.sequenceTable = sequenceTable;
  }

  public void setSequenceNameColumn(String sequenceNameColumn) {
    this.sequenceNameColumn = sequenceNameColumn;
  }

  public void setSequenceValueColumn(String sequenceValueColumn) {
    this.sequenceValueColumn = sequenceValueColumn;
  }

  /**
   * The SQL strings depend on the configured table and column names, so setters must be applied
   * before this runs; later setter calls do not rebuild the SQL.
   */
  protected void initDao() throws Exception {
    if (StringUtils.isEmpty(sequenceTable)) {
      throw new IllegalStateException("sequenceTable is required");
    }
    if (StringUtils.isEmpty(sequenceNameColumn)) {
      throw new IllegalStateException("sequenceNameColumn is required");
    }
    if (StringUtils.isEmpty(sequenceValueColumn)) {
      throw new IllegalStateException("sequenceValueColumn is required");
    }
    
    
    StringBuffer buffer = new StringBuffer();
    buffer
        .append("UPDATE ").append(sequenceTable)
        .append(" SET ").append(sequenceValueColumn).append(" = ?")
        .append(" WHERE ").append(sequenceNameColumn).append(" = ?");
    updateSQL = buffer.toString();
    
    StringBuffer buffer2 = new StringBuffer();
    buffer2
    .append("SELECT ").append(sequenceValueColumn)
    .append(" FROM ").append(sequenceTable)
    .append(" WHERE ").append(sequenceNameColumn).append(" = ?");
    selectSQL = buffer2.toString();
    
    StringBuffer buffer4 = new StringBuffer();
    buffer4
        .append("INSERT INTO ").append(sequenceTable)
        .append(" (").append(sequenceNameColumn).append(", ").append(sequenceValueColumn).append(")")
        .append(" VALUES ( ?, ? ) ");
    insertSQL = buffer4.toString();
  }

  /**
   * Reserves a block of one key and returns its only element.
   */
  public Long generateKey(String sequenceName) {
    return generateKeys(sequenceName, 1)[0];
  }

  /**
   * Synchronized so concurrent callers in this instance never receive overlapping blocks. Example:
   * cached last key 10 and numKeys 3 give lastGeneratedKey 11, keyToSave 13 written to the table,
   * and the result [11, 12, 13]. With numKeys 0 the previous value is written back and an empty
   * array is returned.
   */
  public synchronized Long[] generateKeys(String sequenceName, int numKeys) {
    LOGGER.trace("Entered in KeyGeneratorDaoImpl.generateKeys(..) method.. SequenceName = {}, numKeys = {} ", sequenceName, numKeys);
    
    // Must run before the cache lookup, so a changed target database never serves keys cached from
    // the old one.
    clearCacheIfNecessary();

    // The table row is named with the suffix, while the cache is keyed by the bare name.
    String fullSequenceName = sequenceName + sequenceNameSuffix;
    
    Long lastKey = (Long)lastKeys.get(sequenceName);
    
    boolean rowExists;
    long lastGeneratedKey;
    if (lastKey != null) {
      rowExists = true;
      lastGeneratedKey = lastKey + 1;
    } else {
      Long key;
      try {
        // A missing row raises EmptyResultDataAccessException, which is treated the same as a null
        // value.
        key = getJdbcTemplate().queryForObject(selectSQL, new Object[] { fullSequenceName }, Long.class); 
      } catch (EmptyResultDataAccessException ex) {
        key = null;
      }
          
      if (key != null) {
        rowExists = true;
        lastGeneratedKey = key + 1;
      } else {
        // A sequence with no row starts at 1, and the row is created by INSERT rather than UPDATE.
        rowExists = false;
        lastGeneratedKey = 1L;
      }
    }
    LOGGER.trace("Inside KeyGeneratorDaoImpl.generateKeys(..) method.. sequenceName = {}, numKeys = {}, rowExists = {} ", sequenceName, numKeys, rowExists);
    // Highest key in the reserved block; this is what later calls continue from.
    Long keyToSave = lastGeneratedKey + numKeys - 1;
    
    if (rowExists) {
      getJdbcTemplate().update(updateSQL, new Object[] {keyToSave, fullSequenceName});
    } else {
      getJdbcTemplate().update(insertSQL, new Object[] {fullSequenceName, keyToSave});
    }
    // The cache is updated only after the write, so a failed UPDATE or INSERT makes the next call
    // read the table again.
    lastKeys.put(sequenceName, keyToSave);
    LOGGER.trace("Inside KeyGeneratorDaoImpl.generateKeys(..) method.. sequenceName = {}, numKeys = {} ", sequenceName, numKeys);
    Long[] nextValues = new Long[numKeys];
    long startNum = lastGeneratedKey;
    for (int i = 0; i < numKeys; i++) {
      nextValues[i] = startNum;
      startNum++;
    }
    LOGGER.trace("End of KeyGeneratorDaoImpl.generateKeys(..) method.. sequenceName = {}, numKeys = {} ", sequenceName, numKeys);
    return nextValues;
  }
  
  /**
   * Only runs its check when the data source is a RepositoryDataSource. On the first call it just
   * records the URL; later calls clear every cached sequence when the URL differs.
   */
  private void clearCacheIfNecessary() {
    DataSource dataSource = getDataSource();
    if (dataSource instanceof RepositoryDataSource) {
      RepositoryDataSource repoDs = (RepositoryDataSource)dataSource;
      String jdbcUrl = repoDs.getTargetJdbcUrl();
      if (lastJdbcUrl != null && !lastJdbcUrl.equals(jdbcUrl)) {
        LOGGER.debug("Clearing cached keys");
        lastKeys.clear();
      }
      lastJdbcUrl = jdbcUrl;
    }
  }
}
