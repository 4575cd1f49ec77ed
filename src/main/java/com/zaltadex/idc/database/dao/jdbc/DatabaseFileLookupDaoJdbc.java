/*
 * Resolves the file identifiers a monitored database reports to internal IDs kept in a
 * per-database CONF_<databaseId> repository table, creating or reconciling rows as needed. The
 * identifiers are Oracle file numbers, SQL Server database/file id pairs, Azure SQL DB file ids,
 * MySQL file names and Oracle control file numbers. Each public lookup returns null on null input
 * and is cached by Spring under the repository database id plus its arguments. It delegates to a
 * Transacted wrapper that runs an Impl method inside the TransactionTemplate. The Impl methods
 * read the monitored database through getJdbcTemplate(), then reuse matching CONF rows, retire
 * stale ones by negating ORAFILENUM, or insert new rows with generated keys. SQL Server and Oracle
 * data files are also linked to a CONF_DRIVE_<id> row through CONF_DRIVE_MAP_<id>.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.DatabaseFileLookupDao;
import com.zaltadex.idc.database.dao.LookupDao;
import com.zaltadex.idc.database.domain.AzureSqlDbDataFile;
import com.zaltadex.idc.database.domain.DataFile;
import com.zaltadex.idc.database.domain.DataFileDrive;
import com.zaltadex.idc.database.domain.DatabaseFileId;
import com.zaltadex.idc.database.domain.DatabaseFileLookupDaos;
import com.zaltadex.idc.database.domain.FileInfo;
import com.zaltadex.idc.database.domain.MySQLDataFile;
import com.zaltadex.idc.database.domain.OracleDataFile;
import com.zaltadex.idc.database.domain.SqlServerDataFile;
import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

/**
 * Jdbc implementation
 *
 */
public class DatabaseFileLookupDaoJdbc extends AbstractDaoJdbc implements DatabaseFileLookupDao {

  /** Oracle SQL to retrieve max data files (for temp file detection) */
  public static final String ORACLE_SELECT_MAX_DATA_FILES =
      "SELECT value FROM v$parameter WHERE LOWER(name) = 'db_files'";

  /** Value of default max data files */
  public static final int DEFAULT_MAX_DATA_FILES = 200;

  /** Base name CONF repository tables */
  private static final String CONF_TABLE_PREFIX = "CONF";

  /** Base name CONF drive repository tables */
  private static final String CONF_DRIVE_TABLE_PREFIX = "CONF_DRIVE";

  /**
   * Serialises the check-then-insert sequences of the SQL Server, Oracle, Azure SQL DB and MySQL
   * lookups within this instance, so two threads that miss the cache for the same file cannot both
   * insert a CONF row; it is an instance field and does not coordinate with other DAO instances.
   */
  private final Object lookupMutex = new Object();

  /**
   * Template for the repository database that holds the CONF, CONF_DRIVE and CONF_DRIVE_MAP
   * tables, whereas getJdbcTemplate() is used for queries against the monitored database's system
   * views.
   */
  private JdbcTemplate repositoryJdbcTemplate;

  /**
   * Used only to turn a SQL Server database name into the conoDbId stored in CONO_ID_DBID.
   */
  private LookupDao lookupDao;

  private DatabaseFileLookupDaos databaseFileLookupDaos;

  /**
   * Runs each Transacted lookup; a RuntimeException inside marks the transaction rollback-only and
   * the lookup yields null.
   */
  private TransactionTemplate transactionTemplate;

  /**
   * Chooses the branches taken in lookupControlFile, getAllDataFiles and getDatabaseFiles; the
   * other per-type lookups only use it in log and assertion messages.
   */
  private DatabaseType databaseType;

  public void setLookupDao(LookupDao lookupDao) {
    this.lookupDao = lookupDao;
  }

  public void setDatabaseFileLookupDaos(DatabaseFileLookupDaos databaseFileLookupDaos) {
    this.databaseFileLookupDaos = databaseFileLookupDaos;
    // The argument must be non-null; this DAO joins the registry as soon as it is injected, and
    // destroy removes it again.
    this.databaseFileLookupDaos.register(this);
  }

  public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
    this.transactionTemplate = transactionTemplate;
  }
  
  @Override
  public void destroy() throws Exception {
    // Superclass cleanup runs first; unregistering is skipped when no registry was ever injected.
    super.destroy();
    if (databaseFileLookupDaos != null) {
      databaseFileLookupDaos.unregister(this);
    }
  }

  /**
   * @return the databaseType
   */
  public DatabaseType getDatabaseType() {
    return databaseType;
  }

  /**
   * @param databaseType the databaseType to set
   */
  public void setDatabaseType(DatabaseType databaseType) {
    this.databaseType = databaseType;
  }

  public void setRepositoryDataSource(DataSource source) {
    // Every repository query goes through this template, so this setter must run before any
    // lookup.
    this.repositoryJdbcTemplate = createJdbcTemplate(source);
  }

  /**
   * @return the repositoryJdbcTemplate
   */
  private JdbcTemplate getRepositoryJdbcTemplate() {
    return repositoryJdbcTemplate;
  }

  @Override
  protected void initDao() {
  }

  @Override
  public int getMaxDataFiles() {
    // Falls back to 200 when the db_files row is missing or its value is null; a non-numeric value
    // makes Integer.parseInt throw NumberFormatException, which is not caught here.
    int maxDataFiles = DEFAULT_MAX_DATA_FILES;
    try {
      // Reads v$parameter on the monitored database, so this works only against Oracle; the result
      // is the threshold isTempFile compares file numbers against.
      String maxDataFilesStr =
          getJdbcTemplate().queryForObject(ORACLE_SELECT_MAX_DATA_FILES, String.class);
      if (maxDataFilesStr != null) {
        maxDataFiles = Integer.parseInt(maxDataFilesStr);
      }
    } catch (EmptyResultDataAccessException e) {
      // parameter not found, keep the default
    }
    return maxDataFiles;
  }

  /**
   * Results are cached under (databaseId, dbId, fileId); the unless clause keeps null results,
   * including every failed transaction, out of the cache so they are retried on the next call.
   */
  @Override
  @Cacheable(cacheNames = "lookupDatabaseFileOtherCache", key = "{#root.target.getDatabaseId(), #p0, #p1}", unless = "#result == null")
  public FileInfo lookupDatabaseFileSqlServer(Long dbId, Long fileId) {
    
    if (dbId == null || fileId == null) {
      return null;
    }
    return lookupDatabaseFileSqlServerTransacted(dbId, fileId);
  }
  
  private FileInfo lookupDatabaseFileSqlServerTransacted(final Long dbId, final Long fileId) {
    // Holding the mutex around the whole transaction means the lookup, any retire or update, and
    // the insert for one file all finish before another lookup in this instance begins.
    synchronized (lookupMutex) {
      return transactionTemplate.execute(status -> {
        try {
          return lookupDatabaseFileSqlServerImpl(dbId, fileId);
        } catch (RuntimeException e) {
          // Any RuntimeException, including Assert failures and the exceptions the Impl method
          // logs and rethrows, ends here after rollback is marked, so callers see null instead of
          // an exception.
          status.setRollbackOnly();
        }
        return null;
      });
    }
  }
  
  private FileInfo lookupDatabaseFileSqlServerImpl(Long dbId, Long fileId) {
    if (dbId == null || fileId == null) {
      return null;
    }
    SqlServerDataFile file = null;
    try {
      // Reads name, type and owning database name from sys.master_files on the monitored server;
      // the result is null when no row matches the pair.
      file = getSqlServerDataFile(dbId, fileId);
      // When no row is found and dbId is 32767, a synthetic SYSTEM file is built with both ids set
      // to SQL_SERVER_SYSTEM_ID, which setDataFileId keeps as the internal ID if the file has to
      // be inserted.
      if (file == null && dbId.intValue() == 32767) {
        file = new SqlServerDataFile(SQL_SERVER_SYSTEM_ID, SQL_SERVER_SYSTEM_ID);
        file.setFileType("SYSTEM");
        file.setFileName("System Resource Database Files");
      }
      if (file == null) {
        logger.trace("SQL Server data file not found [dbId: {}, fileId: {}]", dbId, fileId);
        return null;
      }
      // conoDbId is resolved only when a database name came back; the synthetic system file has
      // none, so its conoDbId stays null.
      if (StringUtils.isNotEmpty(file.getDatabaseName())) {
        Long conoDbId = lookupDao.lookupOsUsername(file.getDatabaseName());
        file.setConoDbId(conoDbId);
      }
      // isExistingDataFileSqlServer sets the internal ID on every match, and insertDataFile
      // assigns one otherwise, so file.getID() is non-null from here on.
      if (!isExistingDataFileSqlServer(file)) {
        insertDataFile(file);
      }
      // Negative internal IDs get no drive lookup or mapping; the returned FileInfo carries only
      // the conf ID and a null drive ID.
      if (file.getID() < 0) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setConfId(file.getID());
        fileInfo.setDriveId(null);
        return fileInfo;
      }
      FileInfo fileInfo = new FileInfo();
      fileInfo.setConfId(file.getID());
      // getDrive may insert a new CONF_DRIVE row; updateMapping then links this file to that drive
      // only if the file has no mapping yet.
      DataFileDrive drive = getDrive(file);
      if (drive != null) {
        updateMapping(file, drive);
        fileInfo.setDriveId(drive.getDriveId());
      }
      return fileInfo;
    } catch (Exception e) {
      logger.debug("Failed to get SQL Server data dbId/fileId: [{}/{}] due to [{}] {}", dbId,
          fileId, e.getMessage(), file, e);
      throw e;
    }
  }

  /**
   * Cached under (databaseId, fileNumber, maxDataFiles); because the threshold is part of the key,
   * a changed db_files value leads to fresh lookups instead of reusing results classified against
   * the old threshold.
   */
  @Override
  @Cacheable(cacheNames = "lookupDatabaseFileOracleCache", key = "{#root.target.getDatabaseId(), #p0, #p1}", unless = "#result == null")
  public FileInfo lookupDatabaseFileOracle(Long fileNumber, int maxDataFiles) {
    if (fileNumber == null) {
      return null;
    }
    return lookupDatabaseFileTransacted(fileNumber, maxDataFiles);
  }
  
  private FileInfo lookupDatabaseFileTransacted(final Long fileNumber, final int maxDataFiles) {
    synchronized (lookupMutex) {
      return transactionTemplate.execute(status -> {
        try {
          return lookupDatabaseFileImpl(fileNumber, maxDataFiles);
        } catch (RuntimeException e) {
          status.setRollbackOnly();
        }
        return null;
      });
    }
  }

  private FileInfo lookupDatabaseFileImpl(Long fileNumber, int maxDataFiles) {
    FileInfo info = null;
    // File numbers of zero or below return null without touching either database.
    if (fileNumber != null && fileNumber > 0) {
      OracleDataFile file = null;
      try {
        Long fileId;
        file = getOracleDataFile(fileNumber, maxDataFiles);
        if (file != null) {
          if (!isExistingDataFileOracle(file)) {
            insertDataFile(file);
          }
          fileId = file.getID();
        } else {
          // A number with no matching file still gets a FileInfo carrying the TEMP_FILE_NOT_FOUND
          // or DATA_FILE_NOT_FOUND marker, chosen by the same threshold, so the result is non-null
          // and gets cached.
          fileId = isTempFile(fileNumber, maxDataFiles) ? TEMP_FILE_NOT_FOUND : DATA_FILE_NOT_FOUND;
        }
        Assert.notNull(fileId, "File [" + file + "] must have an internal file ID!");


        info = new FileInfo();
        info.setConfId(fileId);
        // In the not-found branch file is null, so getDrive returns null and no drive ID is set.
        DataFileDrive drive = getDrive(file);
        if (drive != null) {
          updateMapping(file, drive);
          info.setDriveId(drive.getDriveId());
        }
        Assert.notNull(fileId, "File [" + file + "] must have an internal drive ID!");
      } catch (Exception e) {
        logger.debug("Failed to get Oracle data file# [{}] due to [{}] {}", fileNumber,
            e.getMessage(), file, e);
        throw e;
      }
    }
    return info;
  }
  
  @Override
  @Cacheable(cacheNames = "lookupControlFileCache", key = "{#root.target.getDatabaseId(), #p0}", unless = "#result == null")
  public Long lookupControlFile(Long fileNumber) {
    if (fileNumber == null) {
      return null;
    }
    return lookupControlFileTransacted(fileNumber);
  }
  
  private Long lookupControlFileTransacted(final Long fileNumber) {
    return transactionTemplate.execute(status -> {
      try {
        return lookupControlFileImpl(fileNumber);
      } catch (RuntimeException e) {
        status.setRollbackOnly();
      }
      return null;
    });
  }
  
  private Long lookupControlFileImpl(Long fileNumber) {
    Long fileId = null;
    // Zero is accepted here, unlike data file numbers, which must be positive; negative numbers
    // return null.
    if (fileNumber != null && fileNumber >= 0) {
      DataFile file = null;
      try {
        // Only Oracle control files are looked up; for any other database type file stays null and
        // the CTRL_FILE_NOT_FOUND marker is returned.
        if (getDatabaseType() == DatabaseType.ORACLE) {
          file = getOracleControlFile(fileNumber);
          // Matching uses the same Oracle reconciliation as data files, with type CONTROL; control
          // files get no drive mapping.
          if (file != null && !isExistingDataFileOracle(file)) {
            insertDataFile(file);
          }
        }
      } catch (Exception e) {
        logger.debug("Failed to get {} control file# [{}] due to [{}]", getDatabaseType(),
            fileNumber, e.getMessage(), e);
        throw e;
      }
      if (file != null) {
        fileId = file.getID();
      }
      if (fileId == null) {
        fileId = CTRL_FILE_NOT_FOUND;
      }
      Assert.notNull(fileId, "File [" + file + "] must have an internal ID!");
    }
    return fileId;

  }
  
  @Override
  @Cacheable(cacheNames = "lookupDatabaseFileOtherCache", key = "{#root.target.getDatabaseId(), #p0}", unless = "#result == null")
  public FileInfo lookupDatabaseFileAzureSqlDb(Long fileId) {
    if (fileId == null) {
      return null;
    }
    return lookupDatabaseFileAzureSqlDbTransacted(fileId);
  }
  
  private FileInfo lookupDatabaseFileAzureSqlDbTransacted(final Long fileId) {
    if (fileId == null) {
      return null;
    }
    synchronized (lookupMutex) {
      return transactionTemplate.execute(status -> {
        try {
          return lookupDatabaseFileAzureSqlDbImpl(fileId);
        } catch (RuntimeException e) {
          status.setRollbackOnly();
        }
        return null;
      });
    }
  }
  
  private FileInfo lookupDatabaseFileAzureSqlDbImpl(Long fileId) {
    if (fileId == null) {
      return null;
    }
    AzureSqlDbDataFile file = null;
    try {
      file = getAzureSqlDbDataFile(fileId);
      // A missing row or a blank name returns null, which the cache does not store.
      if (file == null || !StringUtils.hasText(file.getFileName())) {
        logger.warn("Azure SQL DB data file not found [fileId: {}]", fileId);
        return null;
      }
      Long confId;
      // Matches on the upper-cased name only, ignoring file id and type; MAX(ID) yields one row
      // holding null when nothing matches, which the null check below handles rather than the
      // EmptyResultDataAccessException catch.
      StringBuilder sb =
          new StringBuilder("SELECT MAX(ID) FROM ").append(CONF_TABLE_PREFIX).append("_")
              .append(getDatabaseId()).append(" WHERE UPPER(NAME)=?");
      try {
        String nameUpper = file.getFileName().toUpperCase();
        confId = getRepositoryJdbcTemplate().queryForObject(sb.toString(), new Object[] {nameUpper},
            Long.class);
      } catch (EmptyResultDataAccessException e) {
        confId = null;
      }
      if (confId == null) {
        // New Azure SQL DB files get a generated ID with null DBID and CONO_ID_DBID; no drive
        // mapping is made for them.
        insertDataFile(file);
        confId = file.getID();
      }
      FileInfo fileInfo = new FileInfo();
      fileInfo.setConfId(confId);
      return fileInfo;
    } catch (Exception e) {
      logger.debug("Failed to get Azure SQL DB data fileId: [{}] due to [{}] {}", fileId,
          e.getMessage(), file, e);
      throw e;
    }
  }

  @Override
  @Cacheable(cacheNames = "lookupDatabaseFileOtherCache", key = "{#root.target.getDatabaseId(), #p0}", unless = "#result == null")
  public FileInfo lookupDatabaseFileMySQL(String fileName) {
    if (StringUtils.isEmpty(fileName)) {
      return null;
    }
    return lookupDatabaseFileMySqlTransacted(fileName);
  }

  private FileInfo lookupDatabaseFileMySqlTransacted(String fileName) {
    synchronized (lookupMutex) {
      return transactionTemplate.execute(status -> {
        try {
          return lookupDatabaseFileMySqlImpl(fileName);
        } catch (RuntimeException e) {
          status.setRollbackOnly();
        }
        return null;
      });
    }
  }
  
  private FileInfo lookupDatabaseFileMySqlImpl(String fileName) {
    FileInfo fileInfo = null;
    if (StringUtils.isNotEmpty(fileName)) {
      // Every MySQL file is stored with ORAFILENUM 0, and this constant is concatenated into the
      // SQL, so rows are matched by exact name among the rows with ORAFILENUM 0.
      Long fileId = 0L;
      StringBuilder sb = new StringBuilder("SELECT ID, ORAFILENUM, NAME, FILETYPE FROM ")
          .append(CONF_TABLE_PREFIX).append('_').append(getDatabaseId()).append(
              " WHERE NAME = ? AND ORAFILENUM = " + fileId);
      Long confId = null;
      try {
        // queryForObject needs exactly one row: none leads to the insert branch, while several
        // raise IncorrectResultSizeDataAccessException, which the DataAccessException branch logs
        // and rethrows.
        ConfRow row = getRepositoryJdbcTemplate().queryForObject(sb.toString(),
            new Object[] {fileName}, (rs, rowNum) -> {
              ConfRow confRow = new ConfRow(rs.getLong("ID"), rs.getLong("ORAFILENUM"),
                  rs.getString("NAME"), rs.getString("FILETYPE"), null, null);
              return confRow;
            });
        confId = row.confId;
      } catch (EmptyResultDataAccessException e) {
        MySQLDataFile file = new MySQLDataFile(fileId);
        file.setFileName(fileName);
        // The type comes from the trimmed, lower-cased name: for example "Orders.FRM " becomes
        // SYSTEM and "orders.ibd" becomes DATA, while the stored name is the untrimmed original.
        String nameLower = fileName.trim().toLowerCase();
        String fileExtension = "DATA";
        if (nameLower.endsWith(".frm")) {
          fileExtension = "SYSTEM";
        }
        file.setFileType(fileExtension);
        insertDataFile(file);
        confId = file.getID();
      } catch (DataAccessException e) {
        logger.trace("Error looking for MySQL/MariaDB data file [{}].", fileName, e);
        throw e;
      }
      if (confId != null) {
        fileInfo = new FileInfo();
        fileInfo.setConfId(confId);
      }
    }
    return fileInfo;

  }

  /**
   * Get the appropriate data file for the Oracle database.
   *
   * @param fileNumber File number
   * @param maxDataFiles Value of database parameter db_files
   * @return Data file or null if not found.
   */
  private OracleDataFile getOracleDataFile(Long fileNumber, int maxDataFiles) {
    OracleDataFile file = null;
    String sql;
    String fileType;
    Long fileNumberQuery;
    // With maxDataFiles 200, file# 205 is a temp file queried as v$tempfile file# 5, and the
    // OracleDataFile carries 5 with type TEMP; file# 200 is not above the threshold and is queried
    // as a data file.
    if (isTempFile(fileNumber, maxDataFiles)) {
      // temp file, adjust file # for query lookup
      fileNumberQuery = fileNumber - maxDataFiles;
      sql = "SELECT name FROM v$tempfile WHERE file# = ?";
      fileType = "TEMP";
    } else {
      // data file
      fileNumberQuery = fileNumber;
      // COALESCE prefers the header name and falls back to v$datafile's name; the outer join keeps
      // header rows with no v$datafile match.
      sql = "SELECT COALESCE(dfh.NAME, df.NAME) NAME "
          + "FROM v$datafile_header dfh LEFT OUTER JOIN v$datafile df ON dfh.FILE# = df.FILE# "
          + "WHERE dfh.file# = ?";
      fileType = "DATA";
    }
    try {
      final Long fileNumberOracle = fileNumberQuery;
      final String fileTypeOracle = fileType;
      file = getJdbcTemplate().queryForObject(sql, new Object[] {fileNumberQuery}, (rs, rowNum) -> {
        OracleDataFile oracleFile = new OracleDataFile(fileNumberOracle);
        oracleFile.setFileName(rs.getString("name"));
        oracleFile.setFileType(fileTypeOracle);
        return oracleFile;
      });
    } catch (EmptyResultDataAccessException e) {
      // A missing file is logged and null returned so the caller can substitute the not-found
      // marker.
      logger.debug("Oracle {} file# [{}] not found.", fileType, fileNumber);
    }
    return file;
  }

  /**
   * Get the appropriate control file for the Oracle database.
   * 
   * @param controlFileNum Control file #
   * @return Control file or null if not found.
   */
  private OracleDataFile getOracleControlFile(Long controlFileNum) {
    OracleDataFile file = null;
    // Reads the control file name from x$kcccf by index; the number becomes the ORAFILENUM of a
    // file typed CONTROL.
    String sql = "SELECT cfnam FROM x$kcccf WHERE indx = ?";
    try {
      final Long fileNumberOracle = controlFileNum;
      file = getJdbcTemplate().queryForObject(sql, new Object[] {controlFileNum}, (rs, rowNum) -> {
        OracleDataFile oracleFile = new OracleDataFile(fileNumberOracle);
        oracleFile.setFileName(rs.getString("cfnam"));
        oracleFile.setFileType("CONTROL");
        return oracleFile;
      });
    } catch (EmptyResultDataAccessException e) {
      logger.debug("Oracle control file# [{}] not found.", controlFileNum);
    }
    return file;
  }

  /**
   * Inserts one CONF row for a file that has no internal ID yet and assigns that ID as a side
   * effect; any affected-row count other than 1 fails the Assert with an IllegalArgumentException.
   */
  private void insertDataFile(DataFile file) {
    StringBuilder sb = new StringBuilder("INSERT INTO ");
    sb.append(CONF_TABLE_PREFIX);
    sb.append('_').append(getDatabaseId()); // repository database id
    sb.append(
        " (ID, ORAFILENUM, CREATEDATE, NAME, FILETYPE, DBID, CONO_ID_DBID) VALUES (?, ?, ?, ?, ?, ?, ?)");
    // One timestamp, taken before the update, is used as CREATEDATE.
    Timestamp createDate = new Timestamp(System.currentTimeMillis());

    // throws DataAccessException
    Assert.isTrue(getRepositoryJdbcTemplate().update(sb.toString(), statement -> {
      // The ID is checked and generated inside the statement setter, so a file that reconciliation
      // already matched to a row fails here instead of being inserted again under a new ID.
      Assert.isNull(file.getID(), "New " + getDatabaseType() + " data file already has internal id!");
      setDataFileId(file);
      statement.setObject(1, file.getID(), Types.BIGINT);
      statement.setObject(2, file.getFileID(), Types.BIGINT);
      statement.setObject(3, createDate, Types.TIMESTAMP);
      statement.setObject(4, file.getFileName(), Types.VARCHAR);
      statement.setObject(5, file.getFileType(), Types.VARCHAR);

      Long dbId = null;
      Long conoDbId = null;
      // DBID and CONO_ID_DBID are filled only for SqlServerDataFile instances; every other file
      // type stores nulls.
      if (file instanceof SqlServerDataFile) {
        dbId = ((SqlServerDataFile) file).getDbID();
        conoDbId = ((SqlServerDataFile) file).getConoDbId();
      }
      statement.setObject(6, dbId, Types.BIGINT);
      statement.setObject(7, conoDbId, Types.BIGINT);
    }) == 1, "Failed to insert DataFile file!");
  }

  /**
   * The internal ID equals the file ID only when both the file ID and dbId equal
   * SQL_SERVER_SYSTEM_ID, as for the synthetic system file; every other file draws a new key from
   * the CONF key generator.
   */
  private void setDataFileId(DataFile file) {
    Long id = null;
    if (file instanceof SqlServerDataFile) {
      Long fileID = file.getFileID();
      if (SQL_SERVER_SYSTEM_ID.equals(fileID)) {
        Long dbID = ((SqlServerDataFile) file).getDbID();
        if (SQL_SERVER_SYSTEM_ID.equals(dbID)) {
          id = fileID;
        }
      }
    }
    if (id == null) {
      id = getKeyGeneratorDao().generateKey("CONF");
    }
    file.setID(id);
  }

  /**
   * Retire the row in the CONF repository table. This will set the orafilenum and dbId fields to
   * minus itself (effectively the negative)
   * 
   * @param confRow the CONF row
   */
  private void retireConfRowSqlServer(ConfRow confRow) {
    StringBuilder sb = new StringBuilder("UPDATE ");
    sb.append(CONF_TABLE_PREFIX);
    sb.append('_').append(getDatabaseId()); // repository database id
    // Negating both columns keeps the row and its ID but stops it matching ORAFILENUM = ? AND DBID
    // = ? lookups; for example orafilenum 3 with dbid 7 becomes -3 and -7.
    sb.append(" SET ORAFILENUM=-ORAFILENUM, DBID=-DBID WHERE ID = ?");

    Assert.isTrue(getRepositoryJdbcTemplate().update(sb.toString(),
        statement -> statement.setLong(1, confRow.confId)) == 1,
        "Failed to retire DataFile file! " + confRow);
    // The negated dbId is built only for the log message, and a null dbId stays null rather than
    // failing on unboxing.
    if (logger.isDebugEnabled()) {
      String negatedDbId = null;
      if (confRow.dbId != null) {
        negatedDbId = "" + (-confRow.dbId);
      }
      logger.debug("Retired {} with orafilenum={} and dbId={}", confRow, -confRow.fileId,
          negatedDbId);
    }
  }

  /**
   * Moves an existing row onto the file's current fileId, dbId, type and conoDbId, leaving NAME
   * unchanged; it runs both when a name-matched row's database name changed and when a row is
   * found by name after retirement.
   */
  private void updateConfRowSqlServer(ConfRow confRow, SqlServerDataFile existingFile) {
    StringBuilder sb = new StringBuilder("UPDATE ");
    sb.append(CONF_TABLE_PREFIX);
    sb.append('_').append(getDatabaseId()); // repository database id
    sb.append(" SET ORAFILENUM=?, DBID=?, FILETYPE=?, CONO_ID_DBID=? WHERE ID = ?");

    Assert.isTrue(getRepositoryJdbcTemplate().update(sb.toString(), statement -> {
      statement.setLong(1, existingFile.getFileID());
      statement.setLong(2, existingFile.getDbID());
      statement.setString(3, existingFile.getFileType());
      // setLong on a null Long throws a NullPointerException during unboxing, so this update
      // requires a non-null dbId and fileId; conoDbId may be null.
      statement.setObject(4, existingFile.getConoDbId(), Types.BIGINT);
      statement.setLong(5, confRow.confId);
    }) == 1, "Failed to update DataFile file! " + existingFile);
    logger.debug("Updated {} with orafilenum={}, dbId={}, fileType={}, conoDbId={}", confRow,
        existingFile.getFileID(), existingFile.getDbID(), existingFile.getFileType(),
        existingFile.getConoDbId());
  }

  /**
   * Decides whether the Oracle file already has a CONF row and, if so, sets its ID; a true result
   * means the caller must not insert.
   */
  private boolean isExistingDataFileOracle(DataFile file) {
    String sql;
    Object[] args;
    // A null name needs IS NULL because NAME = NULL never matches in SQL.
    if (file.getFileName() == null) {
      sql = "SELECT MAX(ID) FROM " + CONF_TABLE_PREFIX + "_" + getDatabaseId()
          + " WHERE ORAFILENUM = ? AND NAME IS NULL AND FILETYPE = ?";
      args = new Object[] {file.getFileID(), file.getFileType()};
    } else {
      args = new Object[] {file.getFileID(), file.getFileName(), file.getFileType()};
      sql = "SELECT MAX(ID) FROM " + CONF_TABLE_PREFIX + "_" + getDatabaseId()
          + " WHERE ORAFILENUM = ? AND NAME = ? AND FILETYPE = ?";
    }
    // MAX(ID) returns one row holding null when nothing matches, so null here means no exact
    // (number, name, type) row exists; with several matches the highest ID wins.
    Long maxConfId = getRepositoryJdbcTemplate().queryForObject(sql, args, Long.class);
    if (maxConfId != null) {
      // a file with this fileId, fileName and fileType already exists in CONF table, set the
      // confId and return true
      file.setID(maxConfId);
      return true;
    } else {
      // file with these ID values does not exist in CONF table, so the rows with the same file
      // number and type must now be retired
      List<ConfRow> confRowList = getConfByFileIdOracle(file);

      // A null list means the lookup failed and was logged, so retiring is skipped but the name
      // check still runs. Example: row (ID 10, orafilenum 7, "/a.dbf", DATA) becomes orafilenum -7
      // when file 7 is now "/b.dbf", and "/b.dbf" is then searched by name.
      if (confRowList != null) {
        for (ConfRow confRow : confRowList) {
          try {
            retireConfRowOracle(confRow);
          } catch (DataIntegrityViolationException e) {
            // the conf row has already been retired so we should get rid of it
            logger.warn("File has already been retired {}, removing file from CONF_{}", confRow,
                getDatabaseId());
            try {
              // A failed delete is only logged, so the remaining rows are still processed.
              removeConfRow(confRow);
            } catch (Exception e1) {
              logger.warn("Failed to remove duplicate {} - {}", confRow, e1.toString());
            }
          } catch (Exception e) {
            logger.warn("Failed to retire {} with orafilenum={} - {}", confRow, -confRow.fileId,
                e.toString());
          }
        }
      }
    }
    // Reached on every miss; a row found by name is reused and rewritten with this file's number
    // and type, otherwise false makes the caller insert.
    return confExistsByNameOracle(file);
  }

  private boolean isExistingDataFileSqlServer(SqlServerDataFile file) {
    boolean confExists = false;
    List<ConfRow> confRowList = getConfByFileIdSQL(file);

    // confRowList is empty if the orafilenum does not exist in the table, null if the lookup failed
    if (confRowList == null || confRowList.isEmpty()) {
      // the orafilenum is not in the repository table, so check if the file name exists
      return confExistsByNameSqlServer(file);
    }

    // Walks the rows with the same fileId and dbId: the first with a case-insensitively equal name
    // is reused, while each row with a different name is retired and the name lookup retried,
    // stopping at the first hit.
    for (ConfRow confRow : confRowList) {
      try {
        if (stringsAreEqual(file.getFileName(), confRow.file)) {
          // file names are the same, we may need to update the dbid of this row
          if (databaseNameChanged(file, confRow)) {
            updateConfRowSqlServer(confRow, file);
          }
          file.setID(confRow.confId);
          confExists = true;
          break;
        } else {
          // this row has an orafilenum that is in the table but with a different name, so set it
          // to its negative
          retireConfRowSqlServer(confRow);
          if (confExistsByNameSqlServer(file)) {
            confExists = true;
            break;
          }
        }
      } catch (Exception e) {
        // A failure on one row is logged and the loop moves on, leaving confExists false unless a
        // later row matches.
        logger.warn("Failed to retire {} with orafilenum={} - {}", confRow, -confRow.fileId,
            e.toString());
      }
    }

    return confExists;
  }

  /**
   * Compare the conoDbId fields of the data file and the CONF row for equality
   * 
   * @param dataFile the DataFile
   * @param confRow the CONF row
   * @return true if the conoDbId values are different
   */
  private boolean databaseNameChanged(SqlServerDataFile dataFile, ConfRow confRow) {
    if (dataFile == null || confRow == null) {
      return false;
    } else if (dataFile.getConoDbId() != null) {
      return (!dataFile.getConoDbId().equals(confRow.conoDbId));
    } else if (confRow.conoDbId != null) {
      return (!confRow.conoDbId.equals(dataFile.getConoDbId()));
    }
    return false;
  }

  /**
   * Case-insensitive comparison where null equals only null; mismatches are logged at debug.
   */
  private boolean stringsAreEqual(String first, String second) {
    if (first == null) {
      boolean same = second == null;
      if (!same) {
        logger.debug("File Names are not the same, this FileName: null, CONF FileName: {}", second);
      }
      return same;
    }

    boolean same = first.equalsIgnoreCase(second);
    if (!same) {
      logger.debug("File Names are not the same, this FileName: {}, CONF FileName: {}", first,
          second);
    }
    return same;
  }

  /**
   * Check if the file name exists in the CONF table
   * 
   * @param file the data file
   * @return true if an entry exists with a matching file name.
   */
  private boolean confExistsByNameOracle(DataFile file) {
    boolean confExists = false;
    List<ConfRow> confRowList = getConfByFileNameOracle(file);

    if (confRowList != null && !confRowList.isEmpty()) {
      confExists = true;
      // When several rows share the name, getConfRow picks the one whose absolute orafilenum
      // equals the file number, so a previously retired row for the same number is preferred and
      // reactivated by the update.
      ConfRow confRow = getConfRow(file, confRowList);
      updateConfRowOracle(confRow, file);
      file.setID(confRow.confId);
    }
    return confExists;
  }

  /**
   * Return the set of CONF rows that has the same orafilenum and filetype in the repository file
   * table
   * 
   * @param file the data file
   * @return a list of ConfRow objects that have the same id and filetype
   */
  private List<ConfRow> getConfByFileIdOracle(DataFile file) {
    String sql;
    sql = "SELECT ID, ORAFILENUM, NAME, FILETYPE FROM " + CONF_TABLE_PREFIX + "_" + getDatabaseId()
        + " WHERE ORAFILENUM = ? AND FILETYPE = ?";
    List<ConfRow> confRowList = null;
    try {
      confRowList =
          getRepositoryJdbcTemplate().query(sql, new Object[] {file.getFileID(), file.getFileType()},
              (RowMapper<ConfRow>) (rs, rowNum) -> {
                ConfRow confRow = new ConfRow(rs.getLong("ID"), rs.getLong("ORAFILENUM"),
                    rs.getString("NAME"), rs.getString("FILETYPE"), null, null);
                return confRow;
              });
    } catch (DataAccessException e) {
      logger.trace("Error looking for Oracle data file [{}, {}].", file.getFileID(),
          file.getFileType(), e);
    }
    return confRowList;
  }

  /**
   * Return a list of ConfRow objects that have the same file name.
   * 
   * @param file the data file
   * @return a list of ConfRows that have the same file name.
   */
  private List<ConfRow> getConfByFileNameOracle(DataFile file) {
    String sql;
    Object[] args;
    // Matches across all numbers and file types with an exact name; a null name matches every row
    // whose NAME is null.
    if (file.getFileName() == null) {
      args = new Object[] {};
      sql = "SELECT ID, ORAFILENUM, NAME, FILETYPE FROM " + CONF_TABLE_PREFIX + "_"
          + getDatabaseId() + " WHERE NAME IS NULL";
    } else {
      args = new Object[] {file.getFileName()};
      sql = "SELECT ID, ORAFILENUM, NAME, FILETYPE FROM " + CONF_TABLE_PREFIX + "_"
          + getDatabaseId() + " WHERE NAME = ?";
    }
    List<ConfRow> confRowList = null;
    try {
      confRowList = getRepositoryJdbcTemplate().query(sql, args, (RowMapper<ConfRow>) (rs, rowNum) -> {
        ConfRow confRow = new ConfRow(rs.getLong("ID"), rs.getLong("ORAFILENUM"),
            rs.getString("NAME"), rs.getString("FILETYPE"), null, null);
        return confRow;
      });
    } catch (DataAccessException e) {
      logger.error("Error looking for Oracle data file by name [{}].", file.getFileName(), e);
    }
    return confRowList;
  }

  /**
   * Update the passed in Oracle row with the incoming DataFile
   * 
   * @param confRow the CONF row
   * @param file the data file
   */
  private void updateConfRowOracle(ConfRow confRow, DataFile file) {
    StringBuilder sb = new StringBuilder("UPDATE ");
    sb.append(CONF_TABLE_PREFIX);
    sb.append('_').append(getDatabaseId()); // repository database id
    // Rewrites only number and type; the name already matches because the row was found by name.
    sb.append(" SET ORAFILENUM=?, FILETYPE=? WHERE ID = ?");

    Assert.isTrue(getRepositoryJdbcTemplate().update(sb.toString(), statement -> {
      statement.setLong(1, file.getFileID());
      statement.setString(2, file.getFileType());
      statement.setLong(3, confRow.confId);
    }) == 1, "Failed to update DataFile file! " + file);
    logger.debug("Updated {} with orafilenum={}, fileType={}", confRow, file.getFileID(),
        file.getFileType());
  }

  /**
   * Retire the row in the CONF repository table. This will set the orafilenum field to minus itself
   * (effectively the negative)
   * 
   * @param confRow the CONF row
   */
  private void retireConfRowOracle(ConfRow confRow) {
    StringBuilder sb = new StringBuilder("UPDATE ");
    sb.append(CONF_TABLE_PREFIX);
    sb.append('_').append(getDatabaseId()); // repository database id
    // For example orafilenum 7 becomes -7; the row keeps its ID and name, so a later name match
    // through getConfRow can restore it.
    sb.append(" SET ORAFILENUM=-ORAFILENUM WHERE ID = ?");

    Assert.isTrue(getRepositoryJdbcTemplate().update(sb.toString(),
        statement -> statement.setLong(1, confRow.confId)) == 1,
        "Failed to retire DataFile file! " + confRow);
    logger.debug("Retired {} with orafilenum={}", confRow, -confRow.fileId);
  }

  private void removeConfRow(ConfRow confRow) {
    StringBuilder sb = new StringBuilder("DELETE FROM ");
    sb.append(CONF_TABLE_PREFIX);
    sb.append('_').append(getDatabaseId()); // repository database id
    sb.append(" WHERE ID = ?");

    // Deletes exactly one row by ID, and is reached only when retiring that row raised
    // DataIntegrityViolationException.
    Assert.isTrue(getRepositoryJdbcTemplate().update(sb.toString(),
        statement -> statement.setLong(1, confRow.confId)) == 1, "Failed to remove DataFile file! " + confRow);
    logger.debug("Removed {} with orafilenum={}", confRow, confRow.fileId);
  }

  /**
   * Check if the file name exists in the CONF table
   * 
   * @param sqlServerDataFile the SQL Server data file
   * @return true if an entry exists with a matching file name.
   */
  private boolean confExistsByNameSqlServer(SqlServerDataFile sqlServerDataFile) {
    boolean confExists = false;
    List<ConfRow> confRowList = getConfByFileNameSQL(sqlServerDataFile);

    if (confRowList != null && !confRowList.isEmpty()) {
      // a file with the same name is in the repository table so lets not check if the databases are
      // the same
      confExists = true;
      // getConfRow prefers a row whose absolute orafilenum equals this fileId; that row then takes
      // over the file's current ids, type and conoDbId.
      ConfRow confRow = getConfRow(sqlServerDataFile, confRowList);
      updateConfRowSqlServer(confRow, sqlServerDataFile);
      sqlServerDataFile.setID(confRow.confId);
    }
    return confExists;
  }

  /**
   * Get the File id from the corresponding confRow.
   * 
   * @param dataFile the data file for which to look for ConfRows
   * @param confRows the list of ConfRows from which to get the correct row.
   * @return the correct ConfRow that either has the same orafilenum as the dataFile or the first
   *         one.
   */
  private ConfRow getConfRow(DataFile dataFile, List<ConfRow> confRows) {
    ConfRow confRow = null;

    if (dataFile.getFileID() != null) {
      for (ConfRow confRow2 : confRows) {
        // Math.abs lets a retired, negated row match, and the Long is unboxed for a numeric
        // comparison. For file 7, rows with orafilenum 3 and -7 give the -7 row, while rows 3 and
        // 4 fall back to the first row; confRows must be non-empty.
        if (Math.abs(confRow2.fileId) == dataFile.getFileID()) {
          confRow = confRow2;
          break;
        }
      }
    }
    if (confRow == null) {
      confRow = confRows.get(0);
    }
    return confRow;
  }

  /**
   * Return the CONF rows that have the same orafilenum and dbid in the repository file table
   * 
   * @param dataFile the data file
   * @return a list of ConfRow objects
   */
  private List<ConfRow> getConfByFileIdSQL(SqlServerDataFile dataFile) {
    List<ConfRow> confRowList = null;
    StringBuilder sb = new StringBuilder("SELECT ID, ORAFILENUM, NAME, FILETYPE, DBID, ");
    sb.append("CONO_ID_DBID");
    sb.append(" FROM ").append(CONF_TABLE_PREFIX).append("_").append(getDatabaseId());
    // Only unretired rows match, since retirement negates both ORAFILENUM and DBID; DBID and
    // CONO_ID_DBID go through getLongObject so SQL NULL stays null.
    sb.append(" WHERE ORAFILENUM = ? AND DBID = ?");

    try {
      confRowList =
          getRepositoryJdbcTemplate().query(sb.toString(), new Object[] {dataFile.getFileID(), dataFile.getDbID()},
              (RowMapper<ConfRow>) (rs, rowNum) -> {
                ConfRow confRow =
                    new ConfRow(rs.getLong("ID"), rs.getLong("ORAFILENUM"), rs.getString("NAME"),
                        rs.getString("FILETYPE"), getLongObject(rs, "DBID"), getLongObject(rs, "CONO_ID_DBID"));
                return confRow;
              });
    } catch (DataAccessException e) {
      logger.trace("Error looking for SQL Server data file [{}, {}].", dataFile.getFileID(),
          dataFile.getDbID(), e);
    }

    return confRowList;
  }

  /**
   * Return the CONF rows that have the same file name.
   * 
   * @param dataFile the data file
   * @return the CONF rows that have the same file name.
   */
  private List<ConfRow> getConfByFileNameSQL(SqlServerDataFile dataFile) {
    List<ConfRow> confRowList = null;
    StringBuilder sb = new StringBuilder("SELECT ID, ORAFILENUM, NAME, FILETYPE, DBID, ");
    sb.append("CONO_ID_DBID");
    sb.append(" FROM ").append(CONF_TABLE_PREFIX).append("_").append(getDatabaseId());
    // Case-insensitive name match across all databases and numbers; the data file's name must be
    // non-null for toUpperCase.
    sb.append(" WHERE UPPER(NAME) = ?");

    try {
      confRowList =
          getRepositoryJdbcTemplate().query(sb.toString(), new Object[] {dataFile.getFileName().toUpperCase()},
              (RowMapper<ConfRow>) (rs, rowNum) -> {
                ConfRow confRow =
                    new ConfRow(rs.getLong("ID"), rs.getLong("ORAFILENUM"), rs.getString("NAME"),
                        rs.getString("FILETYPE"), getLongObject(rs, "DBID"), getLongObject(rs, "CONO_ID_DBID"));
                return confRow;
              });
    } catch (DataAccessException e) {
      logger.error("Error looking for SQL Server data file by name [{}].", dataFile.getFileName(),
          e);
    }
    return confRowList;
  }

  private boolean isTempFile(Long fileNumber, int maxDataFiles) {
    // Strictly greater: with maxDataFiles 200, file 200 is a data file and 201 a temp file.
    return fileNumber > maxDataFiles;
  }

  private SqlServerDataFile getSqlServerDataFile(Long dbId, Long fileId) {
    SqlServerDataFile file = null;
    // The outer join keeps files whose database has no sysdatabases row; database_name is then
    // null and no conoDbId is looked up.
    String sql =
        "SELECT sd.name as database_name, mf.physical_name as path_and_name, mf.type_desc "
            + "FROM sys.master_files mf " + "LEFT OUTER JOIN master..sysdatabases sd ON sd.dbid = mf.database_id "
            + "WHERE mf.database_id = ? AND mf.file_id = ?";
    try {
      file = getJdbcTemplate().queryForObject(sql, new Object[] {dbId, fileId}, (rs, rowNum) -> {
        SqlServerDataFile sqlServerFile = new SqlServerDataFile(dbId, fileId);
        sqlServerFile.setFileName(rs.getString("path_and_name"));
        String fileTypeDesc = rs.getString("type_desc");
        sqlServerFile.setFileType(fileTypeDesc);
        String databaseName = rs.getString("database_name");
        sqlServerFile.setDatabaseName(databaseName);
        return sqlServerFile;
      });
    } catch (EmptyResultDataAccessException e) {
      logger.trace("SQL Server file for [dbId: {} fileId: {}] not found.", dbId, fileId);
    }
    return file;

  }

  private AzureSqlDbDataFile getAzureSqlDbDataFile(Long fileId) {
    AzureSqlDbDataFile file = null;
    // sys.database_files covers the current database only, so the file id alone identifies the
    // file; name is the logical file name.
    String sql = "select name, type_desc from sys.database_files where file_id=?";
    try {
      final Long id = fileId;
      file = getJdbcTemplate().queryForObject(sql, new Object[] {id}, (rs, rowNum) -> {
        AzureSqlDbDataFile azureFile = new AzureSqlDbDataFile(id);
        azureFile.setFileName(rs.getString("name"));
        String fileTypeDesc = rs.getString("type_desc");
        azureFile.setFileType(fileTypeDesc);
        return azureFile;
      });
    } catch (EmptyResultDataAccessException e) {
      logger.trace("Azure SQL DB file for [fileId: {}] not found.", fileId);
    }
    return file;

  }

  @Override
  public List<DataFile> getAllDataFiles() {
    List<DataFile> dataFiles = new ArrayList<>();

    // Copied to a final local so the row callback can read it.
    final DatabaseType databaseType = this.databaseType;
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ID, ORAFILENUM, NAME, FILETYPE, DBID, CONO_ID_DBID");
    sb.append(" FROM ").append(CONF_TABLE_PREFIX).append("_").append(getDatabaseId());
    // Rows map by type: ORACLE gives OracleDataFile, SQLSERVER and AZURESQLMI give
    // SqlServerDataFile with DBID and CONO_ID_DBID; other types skip every row, and retired rows
    // with negative numbers are included.
    getRepositoryJdbcTemplate().query(sb.toString(), (RowCallbackHandler) (rs) -> {
      DataFile dataFile = null;
      if (databaseType == DatabaseType.ORACLE) {
        dataFile = new OracleDataFile();
      } else if (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI) {
        SqlServerDataFile sqlDataFile = new SqlServerDataFile();
        sqlDataFile.setDbID(getLongObject(rs, "DBID"));
        sqlDataFile.setConoDbId(getLongObject(rs, "CONO_ID_DBID"));
        dataFile = sqlDataFile;
      }
      if (dataFile != null) {
        dataFile.setID(getLongObject(rs, "ID"));
        dataFile.setFileID(getLongObject(rs, "ORAFILENUM"));
        dataFile.setFileName(rs.getString("NAME"));
        dataFile.setFileType(rs.getString("FILETYPE"));
        dataFiles.add(dataFile);
      }
    });
    return dataFiles;
  }

  @Override
  public List<DatabaseFileId> getDatabaseFiles() {
    List<DatabaseFileId> dataFiles = null;
    try {
      // Only SQLSERVER and AZURESQLMI are enumerated; other types, and query failures logged
      // below, return null rather than an empty list.
      switch (getDatabaseType()) {
        case SQLSERVER:
        case AZURESQLMI:
          dataFiles = getAllSqlServerDatabaseFiles();
          break;
        default:
          // other database types are not handled
          break;
      }
    } catch (DataAccessException e) {
      logger.debug("Error getting all database files: {}", e.getMessage());
    }
    return dataFiles;
  }

  private List<DatabaseFileId> getAllSqlServerDatabaseFiles() {
    List<DatabaseFileId> dataFiles = new ArrayList<>();
    String sql = "SELECT database_id, file_id FROM sys.master_files";

    // Lists every file of every database on the monitored server as the same (database_id,
    // file_id) pair that lookupDatabaseFileSqlServer takes.
    getJdbcTemplate().query(sql, (RowCallbackHandler) (rs) -> {
      Long id = getLongObject(rs, "database_id");
      Long fileId = getLongObject(rs, "file_id");
      DatabaseFileId dbFileId = new DatabaseFileId(id, fileId);
      dataFiles.add(dbFileId);
    });
    return dataFiles;
  }

  private Long getLongObject(ResultSet rs, String columnName) throws SQLException {
    // Going through toString lets any numeric column type convert, e.g. INT 42 becomes 42L, and
    // SQL NULL returns null instead of the 0 that ResultSet.getLong would give.
    Object longObject = rs.getObject(columnName);
    if (longObject != null) {
      return Long.valueOf(longObject.toString());
    }
    return null;
  }

  private DataFileDrive getDrive(DataFile dataFile) {
    if (dataFile == null) {
      return null;
    }
    String fileName = dataFile.getFileName();
    if (fileName == null) {
      return null;
    }
    // A null prefix means none could be derived from the path, and the file is left without a
    // drive.
    String drivePrefix = FileUtils.getDrive(fileName, 32);
    if (drivePrefix == null) {
      logger.warn("Could not determine drive for dataFile: {}", dataFile);
      return null;
    }

    // get mountpoints from CONF_DRIVE for this drive prefix ordered by levels desc
    // (child->parent)
    List<DataFileDrive> drives = getFileDrives(drivePrefix);
    // With no drive rows under this prefix, a new drive is created whose name and path are both
    // the prefix, with LEVELS 1 and CUSTOM "N", and it is returned directly.
    if (drives.isEmpty()) {
      Long driveId = getKeyGeneratorDao().generateKey(CONF_DRIVE_TABLE_PREFIX);
      StringBuilder sb = new StringBuilder();
      sb.append("INSERT INTO ");
      sb.append(CONF_DRIVE_TABLE_PREFIX);
      sb.append("_");
      sb.append(getDatabaseId()); // repository database id
      sb.append(" (ID, NAME, PATH, LEVELS, CUSTOM) VALUES (?, ?, ?, ?, ?)");

      Assert.isTrue(getRepositoryJdbcTemplate().update(sb.toString(), preparedStatement -> {
        preparedStatement.setLong(1, driveId);
        preparedStatement.setString(2, drivePrefix);
        preparedStatement.setString(3, drivePrefix);
        preparedStatement.setInt(4, 1);
        preparedStatement.setString(5, "N");
      }) == 1, "Failed to insert DataFileDrive for " + dataFile);
      DataFileDrive dataFileDrive = new DataFileDrive();
      dataFileDrive.setDriveId(driveId);
      dataFileDrive.setDriveName(drivePrefix);
      dataFileDrive.setDrivePath(drivePrefix);
      dataFileDrive.setLevels(1);
      return dataFileDrive;
    }
    // find best match
    return IOStatsUtils.findBestMatch(fileName, drives);
  }


  private List<DataFileDrive> getFileDrives(String drivePrefix) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT * FROM ");
    sb.append(CONF_DRIVE_TABLE_PREFIX);
    sb.append("_");
    sb.append(getDatabaseId()); // repository database id
    sb.append(" WHERE UPPER(PATH) LIKE ? ORDER BY LEVELS DESC");

    // Case-insensitive prefix match: for example prefix "c:\" becomes "C:\%" and matches stored
    // paths "C:\" and "C:\DATA\".
    String drivePrefixQuery = drivePrefix.toUpperCase() + "%";

    final List<DataFileDrive> drives = new ArrayList<DataFileDrive>();
    getRepositoryJdbcTemplate().query(sb.toString(), new Object[] {drivePrefixQuery}, (RowCallbackHandler) rs -> {
      DataFileDrive drive = new DataFileDrive();
      drive.setDriveId(rs.getLong("ID"));
      drive.setDriveName(rs.getString("NAME"));
      drive.setDrivePath(rs.getString("PATH"));
      drive.setLevels(rs.getInt("LEVELS"));
      drive.setCustom(getBooleanFromChar(rs.getString("CUSTOM")));
      drives.add(drive);
    });
    return drives;
  }

  /**
   * Convert from Char Y/N to true/false
   * 
   * @param yOrN "Y" or "N"
   * @return Boolean value of true or false
   */
  private Boolean getBooleanFromChar(String yOrN) {
    // Only "Y" in either case gives true; "N", null or anything else gives false.
    if ("Y".equalsIgnoreCase(yOrN)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Update the mapping table of data files to drives
   * 
   * @param file the datafile
   * @param drive the drive
   */
  private void updateMapping(DataFile file, DataFileDrive drive) {
    if (file == null || drive == null) {
      return;
    }
    String sql =
        "SELECT COUNT(*) FROM CONF_DRIVE_MAP_" + getDatabaseId() + " WHERE FILEID=?";
    // The mapping is keyed on the file's internal ID; any existing mapping is left as is, so a
    // file keeps the first drive it was mapped to.
    int rows = repositoryJdbcTemplate.queryForObject(sql, Integer.class, file.getID());
    if (rows == 0) {
      sql = "INSERT INTO CONF_DRIVE_MAP_" + getDatabaseId()
          + " (FILEID,DRIVEID) VALUES (?, ?)";
      Assert.isTrue(repositoryJdbcTemplate.update(sql,
          new Object[] {file.getID(), drive.getDriveId()}) == 1,
          "Failed to insert DataFileDrive map for " + file);
    }

  }

  /**
   * This class is used by the DAO to hold the result set info from the CONF table.
   * 
   *
   */
  static class ConfRow {
    final long confId;
    /**
     * ORAFILENUM of the row; negative once the row has been retired.
     */
    final long fileId;
    /**
     * NAME column, which may be null.
     */
    final String file;
    final String fileType;
    /**
     * DBID and CONO_ID_DBID are read only by the SQL Server queries; the Oracle and MySQL mappers
     * pass null.
     */
    final Long dbId;
    final Long conoDbId;

    private ConfRow(long confId, long fileId, final String file, String fileType, Long dbId,
        Long conoDbId) {
      this.confId = confId;
      this.fileId = fileId;
      this.file = file;
      this.fileType = fileType;
      this.dbId = dbId;
      this.conoDbId = conoDbId;
    }

    @Override
    public String toString() {
      return "ConfRow [id=" + confId + ", orafilenum=" + fileId + ", name=" + file + ", filetype="
          + fileType + ", dbid=" + dbId + ", cono_db_id=" + conoDbId + "]";
    }
  }

  /**
   * The body only logs; the annotation evicts every entry of all three caches when the call goes
   * through the Spring cache proxy.
   */
  @Override
  @CacheEvict(cacheNames = {"lookupDatabaseFileOtherCache", "lookupDatabaseFileOracleCache",
      "lookupControlFileCache"}, allEntries = true)
  public void clearCache() {
    logger.trace("Clearing cache");
  }
  
  @Override
  protected void flushCache() {
    // Clears the same three caches by name through the inherited clearCache(String...) rather than
    // through the annotated method.
    clearCache("lookupDatabaseFileOtherCache", "lookupDatabaseFileOracleCache", "lookupControlFileCache");
  }

  /**
   * Empty body: the annotation evicts the single entry whose key matches the
   * lookupDatabaseFileSqlServer key (databaseId, dbId, fileId).
   */
  @Override
  @CacheEvict(cacheNames = "lookupDatabaseFileOtherCache", key = "{#root.target.getDatabaseId(), #p0, #p1}")
  public void clearCacheLookupDatabaseFileSqlServer(Long dbId, Long fileId) {
  }

  /**
   * Evicts one Oracle lookup entry; it must get the same maxDataFiles used for the lookup, since
   * that value is part of the cache key.
   */
  @Override
  @CacheEvict(cacheNames = "lookupDatabaseFileOracleCache", key = "{#root.target.getDatabaseId(), #p0, #p1}")
  public void clearCacheLookupDatabaseFileOracle(Long fileNumber, int maxDataFiles) {
  }

}
