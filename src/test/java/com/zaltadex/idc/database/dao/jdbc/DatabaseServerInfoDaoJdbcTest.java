package com.zaltadex.idc.database.dao.jdbc;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DatabaseServerInfoDaoJdbcTest {

    @Test
    void mySqlServerInfoReleasesEveryConnectionItTakes() {
        AtomicInteger open = new AtomicInteger();
        DatabaseMetaData meta = proxy(DatabaseMetaData.class, (method, args) -> {
            switch (method) {
                case "getDriverName": return "MySQL Connector/J";
                case "getDatabaseProductVersion": return "8.0.36";
                default: return null;
            }
        });
        ResultSet noRows = proxy(ResultSet.class, (method, args) -> null);
        Statement statement = proxy(Statement.class, (method, args) -> "executeQuery".equals(method) ? noRows : null);
        Connection connection = proxy(Connection.class, (method, args) -> {
            switch (method) {
                case "getMetaData": return meta;
                case "createStatement": return statement;
                case "close": open.decrementAndGet(); return null;
                default: return null;
            }
        });
        DatabaseServerInfoDaoJdbc dao = new DatabaseServerInfoDaoJdbc();
        dao.setDataSource(proxy(DataSource.class, (method, args) -> {
            if ("getConnection".equals(method)) {
                open.incrementAndGet();
                return connection;
            }
            return null;
        }));

        for (int i = 0; i < 3; i++) {
            dao.getDatabaseServerInfo(DatabaseType.MYSQL, new DatabaseVersion(DatabaseType.MYSQL, "8.0.36"));
        }

        assertEquals(0, open.get());
    }
}
