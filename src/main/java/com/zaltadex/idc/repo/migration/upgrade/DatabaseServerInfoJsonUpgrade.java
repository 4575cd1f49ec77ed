/*
 * Rebuilds each registered database's pipe-separated server properties string as a
 * DatabaseServerInfo and stores its JSON form through the repository DAO. The field positions
 * depend on the database type. An edition found in the string is mapped to a DatabaseEdition
 * constant. Each record is handled in its own try block, so one failing record is logged and the
 * rest still run.
 */
package com.zaltadex.idc.repo.migration.upgrade;

import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseServerInfoUtils;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.dao.RegisteredDatabaseRecord;
import com.zaltadex.ignite.license.dao.RegistrationInformationDao;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Converts the old server properties of registered databases into server
 * info JSON.
 */
public final class DatabaseServerInfoJsonUpgrade {
    private DatabaseServerInfoJsonUpgrade() {
    }

    public static void doUpdate(RepositoryMigrationContext ctx, Logger logger) {
        ApplicationContext applicationContext = ctx.getApplicationContext();
        RepositoryDao repositoryDao = (RepositoryDao) applicationContext.getBean("repositoryDao");
        RegistrationInformationDao registrationInformationDao = (RegistrationInformationDao) applicationContext.getBean("registrationInformationDao");

        List<RegisteredDatabaseRecord> records = registrationInformationDao.getDatabaseRecords();
        for (RegisteredDatabaseRecord record : records) {
            try {
                DatabaseType type = record.getDatabaseType();
                String serverProperties = record.getServerProperties();
                if (serverProperties != null && !serverProperties.trim().isEmpty()) {
                    // The regex escapes the pipe so it splits on a literal bar, e.g. "h|x|inst"
                    // becomes three fields. Fields are not trimmed.
                    String[] propArray = serverProperties.split("\\|");
                    String edition = null;
                    // Records with fewer than two fields are left without JSON. Field 0 is always
                    // the host name.
                    if (propArray.length >= 2) {
                        DatabaseServerInfo info = new DatabaseServerInfo(type);
                        info.setHostName(propArray[0]);
                        // For SQL Server, field 2 is the instance and fields 3, 4 and 5 are
                        // optional: virtual server, clustered flag and edition. Field 1 is not
                        // read.
                        if (type == DatabaseType.SQLSERVER) { // SQL Server
                            info.setInstance(propArray[2]);
                            if (propArray.length >= 4) {
                                info.setVirtualServer(propArray[3]);
                            }
                            if (propArray.length >= 5) {
                                info.setClustered(propArray[4]);
                            }
                            if (propArray.length >= 6) {
                                edition = propArray[5];
                            }
                        } else if (type == DatabaseType.AZURESQLDB) { // Azure Sql Db
                            info.setVirtualServer(info.getHostName());
                            info.setDatabaseName(propArray[1]);
                            if (propArray.length == 3) {
                                edition = propArray[2];
                            } else if (propArray.length == 4) {
                                info.setServiceObjective(propArray[2]);
                                edition = propArray[3];
                            }
                        } else if (type == DatabaseType.DB2
                                && propArray.length == 4) { // DB2
                            info.setInstance(propArray[2]);
                            edition = propArray[3];
                        } else if (propArray.length == 3) {
                            edition = propArray[2];
                        } else if ((type == DatabaseType.MYSQL
                                || type == DatabaseType.MARIADB) && propArray.length == 2) {
                            edition = propArray[1];
                        }
                        if (edition != null && !edition.trim().isEmpty()) {
                            try {
                                // valueOf needs the exact constant name. Any other text, including
                                // differing case or padding, becomes UNKNOWN.
                                info.setDatabaseEdition(DatabaseEdition.valueOf(edition));
                            } catch (Exception e) {
                                info.setDatabaseEdition(DatabaseEdition.UNKNOWN);
                            }
                            info.setEditionString(record.getEditionString());
                        }
                        // Written even when no edition was found. In that case the edition fields
                        // stay unset.
                        repositoryDao.setMonitoredDatabaseLicense(record.getId(), DatabaseServerInfoUtils.toJson(info));
                    }
                }
            } catch (Exception e) {
                // The trailing exception is taken as the throwable by SLF4J, so its stack trace is
                // logged after the two placeholders are filled.
                logger.error("Failed to process database server info for DB(id=[{}],type=[{}])",
                        record.getId(), record.getDatabaseType(), e);
            }
        }
    }
}
