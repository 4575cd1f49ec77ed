package com.zaltadex.idc.database.indexanalysis.dao;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The DAO's rules on the rows the dictionary views return, with a JDBC stand-in in place of an
 * Oracle server (it records the SQL and bind values and answers the given rows).
 */
class OracleIndexAnalysisDaoImplTest {

    private final List<String> statements = new ArrayList<>();
    private final List<Object> binds = new ArrayList<>();

    @Test
    void indexColumnRowsFoldIntoSchemaTableIndexKeysInColumnOrder() {
        OracleIndexAnalysisDaoImpl dao = dao(List.of(
                Map.of("TABLE_OWNER", "HR", "TABLE_NAME", "EMP", "INDEX_NAME", "EMP_PK", "COLUMN_NAME", "ID"),
                Map.of("TABLE_OWNER", "HR", "TABLE_NAME", "EMP", "INDEX_NAME", "EMP_NAME_IX", "COLUMN_NAME", "LAST_NAME"),
                Map.of("TABLE_OWNER", "HR", "TABLE_NAME", "EMP", "INDEX_NAME", "EMP_NAME_IX", "COLUMN_NAME", "FIRST_NAME")));

        Map<String, List<String>> indexNameMap = dao.getIndexNameMap(List.of(
                new ObjectName(null, "HR", "EMP", null), new ObjectName(null, "HR", "EMP", "EMP_PK")));

        assertEquals(Map.of("HR.EMP.EMP_PK", List.of("ID"), "HR.EMP.EMP_NAME_IX", List.of("LAST_NAME", "FIRST_NAME")), indexNameMap);
        // Only the table name is asked for, as bind values.
        assertEquals(List.of("HR", "EMP"), binds);
        assertTrue(statements.get(0).contains("DBA_IND_COLUMNS") && statements.get(0).endsWith("ic.COLUMN_POSITION"));
    }

    @Test
    void churnRowsCarryTheFqIdOfTheirTable() {
        OracleIndexAnalysisDaoImpl dao = dao(List.of(
                Map.of("TABLE_OWNER", "HR", "TABLE_NAME", "EMP", "PARTITION_NAME", "P1", "NUM_ROWS", 100L,
                        "INSERTS", 5L, "UPDATES", 6L, "DELETES", 7L),
                Map.of("TABLE_OWNER", "SALES", "TABLE_NAME", "ORDERS", "NUM_ROWS", 10L, "INSERTS", 0L, "UPDATES", 0L, "DELETES", 0L)));

        List<ChurnData> churn = dao.getTableChurn(List.of(new TableObject(11, null, "HR", "EMP"),
                new TableObject(12, null, "SALES", "ORDERS"), new TableObject(13, null, null, "NO_SCHEMA")));

        assertEquals(List.of("HR", "EMP", "SALES", "ORDERS"), binds);
        assertEquals(11, churn.get(0).getFqId());
        assertEquals("P1", churn.get(0).getPartitionName());
        assertEquals(100, churn.get(0).getRowCount());
        assertEquals(7, churn.get(0).getDeleteCount());
        assertEquals(12, churn.get(1).getFqId());
    }

    private OracleIndexAnalysisDaoImpl dao(List<Map<String, Object>> rows) {
        Iterator<Map<String, Object>> rowIterator = rows.iterator();
        Map<String, Object>[] current = new Map[1];
        ResultSet resultSet = proxy(ResultSet.class, (m, args) -> {
            switch (m) {
                case "next":
                    current[0] = rowIterator.hasNext() ? rowIterator.next() : null;
                    return current[0] != null;
                case "getString":
                    return (String) current[0].get(args[0]);
                case "getLong":
                    return current[0].getOrDefault(args[0], 0L);
                default:
                    return null;
            }
        });
        PreparedStatement statement = proxy(PreparedStatement.class, (m, args) -> {
            if (m.startsWith("set") && args.length == 2 && args[0] instanceof Integer) {
                binds.add(args[1]);
            }
            return "executeQuery".equals(m) ? resultSet : null;
        });
        Connection connection = proxy(Connection.class, (m, args) -> {
            if ("prepareStatement".equals(m)) {
                statements.add((String) args[0]);
                return statement;
            }
            return null;
        });
        OracleIndexAnalysisDaoImpl dao = new OracleIndexAnalysisDaoImpl();
        dao.setDataSource(proxy(DataSource.class, (m, args) -> "getConnection".equals(m) ? connection : null));
        return dao;
    }
}
