package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.DataFile;
import com.zaltadex.idc.database.domain.DatabaseFileId;
import com.zaltadex.idc.database.domain.FileInfo;

import java.util.List;

/**
 * Maps database file ids to file details for each supported database type.
 */
public interface DatabaseFileLookupDao {
    String DATA_FILE_TYPE = "DATA";
    String TEMP_FILE_TYPE = "TEMP";
    String CTRL_FILE_TYPE = "CONTROL";
    String SYSTEM_FILE_TYPE = "SYSTEM";

    /**
     * Negative ids are sentinels that keep apart the kinds of lookup failure, so they must stay
     * distinct from each other and from real file ids.
     */
    Long DATA_FILE_NOT_FOUND = Long.valueOf(-1);
    Long TEMP_FILE_NOT_FOUND = Long.valueOf(-2);
    Long CTRL_FILE_NOT_FOUND = Long.valueOf(-3);
    Long RDS_CTRL_FILE = Long.valueOf(-4);

    // the system_resource value for SQL Server database files
    int SQL_SYSTEM_RESOURCE_DATABASE = 32767;
    /**
     * Id used for the SQL Server system resource files, which are grouped under
     * SQL_SERVER_SYSTEM_FILE.
     */
    Long SQL_SERVER_SYSTEM_ID = Long.valueOf(-10);
    String SQL_SERVER_SYSTEM_FILE = "System Resource Database Files";

    int getMaxDataFiles();

    /**
     * Oracle lookups take the maximum number of data files as well as the file id;
     * the matching cache clear takes the same pair.
     */
    FileInfo lookupDatabaseFileOracle(Long fileId, int maxDataFiles);

    Long lookupControlFile(Long fileId);

    FileInfo lookupDatabaseFileSqlServer(Long databaseId, Long fileId);

    FileInfo lookupDatabaseFileAzureSqlDb(Long fileId);

    /**
     * MySQL files are looked up by name, not by id.
     */
    FileInfo lookupDatabaseFileMySQL(String fileName);

    List<DatabaseFileId> getDatabaseFiles();

    /**
     * clearCache drops every cached lookup; the two keyed methods below drop a single entry.
     */
    void clearCache();

    void clearCacheLookupDatabaseFileOracle(Long fileId, int maxDataFiles);

    void clearCacheLookupDatabaseFileSqlServer(Long databaseId, Long fileId);

    List<DataFile> getAllDataFiles();

    Integer getDatabaseId();
}
