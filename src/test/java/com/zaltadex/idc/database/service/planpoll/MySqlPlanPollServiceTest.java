/*
 * Flattens a MySQL FORMAT=JSON explain plan into one map per plan node and checks the rows
 * produced for a table that has a dependent attached subquery.
 */
package com.zaltadex.idc.database.service.planpoll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MySqlPlanPollServiceTest {

    @Test
    void subqueryAttachedToATableGetsItsOwnRows() throws Exception {
        // The outer query block reads orders, and its table entry attaches a dependent subquery
        // whose block reads lines by ref.
        String plan = "{\"query_block\": {\"select_id\": 1, \"table\": {\"table_name\": \"orders\", \"access_type\": \"ALL\","
                + " \"attached_subqueries\": [{\"dependent\": true, \"query_block\": {\"select_id\": 2,"
                + " \"table\": {\"table_name\": \"lines\", \"access_type\": \"ref\"}}}]}}}";

        // 42L and "shop" are passed straight through; the assertions below look only at TABLE_NAME
        // and PARENT_NODE_ID.
        List<Map<String, Object>> rows = new MySqlPlanPollService()
                .parseExplainPlanFormatOne(new ObjectMapper().readTree(plan), 42L, "shop");

        // The subquery gets a row of its own with an empty table name, placed between orders and
        // lines.
        assertEquals(List.of("orders", "", "lines"),
                rows.stream().map(row -> String.valueOf(row.get("TABLE_NAME"))).collect(Collectors.toList()));
        // orders and the subquery row have parent 0, and the lines row inside the subquery has
        // parent 1.
        assertEquals(List.of(0, 0, 1),
                rows.stream().map(row -> row.get("PARENT_NODE_ID")).collect(Collectors.toList()));
    }
}
