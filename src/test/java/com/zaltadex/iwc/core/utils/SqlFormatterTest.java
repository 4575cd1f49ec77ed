/*
 * Feeds the formatter very long generated statements and checks that the last generated term still
 * appears in the output, which shows the whole input came through.
 */
package com.zaltadex.iwc.core.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SqlFormatterTest {

    @Test
    void statementsWithManyKeywordsAreFormatted() {
        StringBuilder sql = new StringBuilder("select a from t where x = 1");
        // 2100 extra conditions of four tokens each make several thousand keywords and tokens
        // after the where.
        for (int i = 0; i < 2100; i++) {
            sql.append(" and c").append(i).append(" = ").append(i);
        }
        String formatted = new SqlFormatter().format(sql.toString());
        assertTrue(formatted.contains("c2099 = 2099"), formatted);
    }

    @Test
    void statementsLongerThanFourThousandLinesAreFormatted() {
        StringBuilder sql = new StringBuilder("select c0");
        // 4500 select-list items exceed the four thousand lines the test name refers to if each
        // item gets its own line.
        for (int i = 1; i < 4500; i++) {
            sql.append(", c").append(i);
        }
        sql.append(" from t");
        String formatted = new SqlFormatter().format(sql.toString());
        assertTrue(formatted.contains("c4499"), formatted);
    }
}
