/*
 * Tests that getRepositoryLogDetail hands out an entry about database ORDERS to a repository with
 * unlimited access, or to one whose allowed names include that database in any letter case, and
 * throws InsufficientRepositoryPrivilegesException to a limited repository without it. The DAO and
 * the repositories are JDK dynamic proxies that throw on any call they don't expect.
 */
package com.zaltadex.iwc.logs;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaltadex.iwc.logs.dao.RepositoryLogDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class RepositoryLogServiceImplTest {

    @Test
    void aUserLimitedToOtherDatabasesGetsNoDetailOfAnEntryAboutThisOne() {
        RepositoryLogItemDetail entry = new RepositoryLogItemDetail("7");
        entry.setDBName("ORDERS");
        RepositoryLogServiceImpl service = new RepositoryLogServiceImpl();
        service.setRepositoryLogDao((RepositoryLogDao) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RepositoryLogDao.class }, (proxy, method, args) -> {
                    // Any call other than getLogDetail for id 7 throws, so the test fails if the
                    // service reaches the DAO some other way.
                    if (method.getName().equals("getLogDetail") && "7".equals(args[0])) {
                        return entry;
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));

        assertThrows(InsufficientRepositoryPrivilegesException.class,
                () -> service.getRepositoryLogDetail(repository(true, "SALES"), "7"));
        // Lower-case orders still matches the entry's ORDERS, so the name comparison ignores case.
        assertSame(entry, service.getRepositoryLogDetail(repository(true, "orders"), "7"));
        // An unlimited repository gets the entry even with an empty list of database names.
        assertSame(entry, service.getRepositoryLogDetail(repository(false), "7"));
    }

    /**
     * Builds a Repository proxy from the limit flag and the allowed names; getName and getUserName
     * both answer limited, and any other call throws.
     */
    private Repository repository(boolean limited, String... databaseNames) {
        return (Repository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Repository.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isDatabaseAccessLimited": return limited;
                        case "getDatabaseNames": return databaseNames;
                        case "getName": case "getUserName": return "limited";
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
