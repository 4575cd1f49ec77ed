/*
 * Checks that the MySQL predicate parser extracts column names from a condition written with fully
 * qualified, backquoted identifiers.
 */
package com.telletix.dpa.database.mysql.indexadvisor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MySQLPredicateParserTest {

    @Test
    void readsComparedColumns() {
        // Columns come back unqualified, in order of first appearance and without duplicates:
        // status appears twice but is listed once. The column inside date(...) is found, and the
        // quoted literal containing "and" does not split the predicate.
        assertEquals(List.of("customer_id", "status", "created"), MySQLPredicateParser.getPredicateColumns(
                "((`shop`.`orders`.`customer_id` = 42) and (`shop`.`orders`.`status` <> 'a and b')"
                        + " and (date(`shop`.`orders`.`created`) > '2024-01-01') and (`shop`.`orders`.`status` is not null))"));
        // Null input gives an empty list.
        assertEquals(List.of(), MySQLPredicateParser.getPredicateColumns(null));
    }
}
