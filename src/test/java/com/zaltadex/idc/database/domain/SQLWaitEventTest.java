package com.zaltadex.idc.database.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.ignite.common.database.DatabaseType;

import org.junit.jupiter.api.Test;

class SQLWaitEventTest {

    @Test
    void cloneKeepsItsOwnSqlTextAndWaitCounts() throws Exception {
        SQLWaitEvent original = new SQLWaitEvent(DatabaseType.POSTGRESQL, null);
        original.setSqlText("select 1");
        original.addWaitEvent("CPU", 1);

        // The copy must not share the text or the wait counts. Changes to it leave the original at
        // "select 1" and CPU.
        SQLWaitEvent copy = (SQLWaitEvent) original.clone();
        copy.setSqlText("select * from orders");
        copy.addWaitEvent("IO", 5);

        assertEquals("select 1", original.getSqlText());
        assertEquals("CPU", original.getWaitEvent());
        assertEquals("select * from orders", copy.getSqlText());
        assertEquals("IO", copy.getWaitEvent());
    }
}
