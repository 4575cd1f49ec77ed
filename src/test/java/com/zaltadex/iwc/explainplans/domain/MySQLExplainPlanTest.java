/*
 * Formats a two-row MySQL plan as a text table and checks the header cells, each row's cells in
 * column order, and that the column separators line up. Rows are built with most fields null; only
 * ids, operation, access type, cost and row count are filled.
 */
package com.zaltadex.iwc.explainplans.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MySQLExplainPlanTest {

    @Test
    void eachRowShowsItsAccessTypeCostAndRowsUnderTheirHeaders() {
        MySQLExplainPlan plan = new MySQLExplainPlan();
        plan.addRow(row(1, 0, "Nested loop inner join", null, "250.5", "1000"));
        plan.addRow(row(2, 1, "Table scan on orders", "ALL", "100.25", "1000"));

        // The header is the second line and the rows are the fourth and fifth; the other lines are
        // not checked.
        String[] lines = plan.getFormattedPlanText().split("\n");
        assertEquals(List.of("Id", "Operation", "AccessType", "Cost", "Rows"), cells(lines[1]));
        // A null access type prints as an empty cell.
        assertEquals(List.of("1", "Nested loop inner join", "", "250.5", "1000"), cells(lines[3]));
        assertEquals(List.of("2", "Table scan on orders", "ALL", "100.25", "1000"), cells(lines[4]));
        // Equal pipe positions in the header and the last row mean the columns are padded to a
        // shared width.
        assertEquals(separators(lines[1]), separators(lines[4]));
    }

    private static List<String> cells(String line) {
        List<String> cells = new ArrayList<>();
        // Cuts off the first and last characters, taken as the outer pipes, then splits on the
        // inner pipes and trims the padding.
        for (String cell : line.substring(1, line.length() - 1).split("\\|")) {
            cells.add(cell.trim());
        }
        return cells;
    }

    private static List<Integer> separators(String line) {
        List<Integer> positions = new ArrayList<>();
        // Collects the index of every pipe, from left to right.
        for (int i = line.indexOf('|'); i >= 0; i = line.indexOf('|', i + 1)) {
            positions.add(i);
        }
        return positions;
    }

    private static MySQLPlanRow row(int nodeId, int parentNodeId, String operation, String accessType, String cost, String rows) {
        // By position, operation is third, parent id fifth, access type twelfth, and cost and rows
        // nineteenth and twentieth.
        return new MySQLPlanRow("7", nodeId, operation, null, parentNodeId, null, "shop", null, null, null, null,
                accessType, "shop", null, null, null, null, null, cost, rows, "42", null);
    }
}
