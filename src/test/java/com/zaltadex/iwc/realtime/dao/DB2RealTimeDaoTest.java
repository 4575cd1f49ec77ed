/*
 * Builds the DB2 session query for version 9.7 and checks that it orders by the snap_ai95 alias it
 * selects from.
 */
package com.zaltadex.iwc.realtime.dao;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;

import org.junit.jupiter.api.Test;

class DB2RealTimeDaoTest {

    @Test
    void theSessionQueryOfVersion97OrdersByTheAliasItSelectsFrom() {
        String query = new DB2RealTimeDao().getDb2SessionQuery(new DatabaseVersion(DatabaseType.DB2, "9.7"), true, true, -1);

        // No column may be qualified with snap_ai, an alias the query does not define.
        assertFalse(query.contains("snap_ai."), query);
        assertTrue(query.endsWith(" ORDER BY snap_ai95.agent_id"), query);
    }
}
