/*
 * Checks that a repository limited to no databases gives an empty name array from the log filter,
 * which keeps the limit in force instead of lifting it.
 */
package com.zaltadex.iwc.logs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.zaltadex.iwc.repository.Repository;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class RepositoryLogFilterTest {

    @Test
    void aUserLimitedToNoDatabaseGetsAnEmptyNameListRatherThanNoRestriction() {
        Repository repository = (Repository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Repository.class }, (proxy, method, args) -> {
                    // Only the two methods the filter is expected to call are answered. Any other
                    // call throws, so the test also fails if the filter asks for more.
                    switch (method.getName()) {
                        case "isDatabaseAccessLimited": return Boolean.TRUE;
                        case "getDatabaseNames": return new String[0];
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });

        RepositoryLogFilter filter = new RepositoryLogFilter(repository);

        assertArrayEquals(new String[0], filter.getDatabaseApplicationServerNames());
    }
}
