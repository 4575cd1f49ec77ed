package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;

/**
 * The overload with a default host name uses it as the PostgreSQL host name when the server reports no address.
 */
public interface DatabaseServerInfoDao {
    DatabaseServerInfo getDatabaseServerInfo(DatabaseType dbType, DatabaseVersion dbVersion);
    DatabaseServerInfo getDatabaseServerInfo(DatabaseType dbType, DatabaseVersion dbVersion, String defaultHostName);
}
