/*
 * Checks that a DatasourceTimeoutHashMap built with false does not call destroy on a data source
 * removed from it.
 */
package com.zaltadex.iwc.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class DatasourceTimeoutHashMapTest {

    /**
     * A minimal data source whose destroy only sets a flag, so the test can see whether the map
     * called it.
     */
    public static class SharedDataSource {
        boolean destroyed;

        public void destroy() {
            destroyed = true;
        }
    }

    @Test
    void aDataSourceIsKeptOnRemoveWhenTheMapMustNotDestroyIt() {
        DatasourceTimeoutHashMap<String, SharedDataSource> map = new DatasourceTimeoutHashMap<>(false);
        SharedDataSource dataSource = new SharedDataSource();
        map.put("alice_7", dataSource);

        map.remove("alice_7");

        assertFalse(dataSource.destroyed);
    }
}
