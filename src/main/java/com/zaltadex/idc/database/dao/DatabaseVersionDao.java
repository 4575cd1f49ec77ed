/*
 * Declares two queries per database type: a structured version value and a display string for it.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;

public interface DatabaseVersionDao {
    DatabaseVersion getDatabaseVersion(DatabaseType dbType);

    String getDatabaseVersionDisplay(DatabaseType dbType);
}
