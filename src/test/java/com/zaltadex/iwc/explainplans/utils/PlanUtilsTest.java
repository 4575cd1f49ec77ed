/*
 * Checks that the verb check accepts a MySQL query preceded by a block comment over three lines,
 * which it must skip to reach select.
 */
package com.zaltadex.iwc.explainplans.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.database.DatabaseType;

import org.junit.jupiter.api.Test;

class PlanUtilsTest {

    @Test
    void aMySqlQueryAfterACommentOverSeveralLinesIsValid() {
        assertTrue(PlanUtils.queryVerbValidation("/* nightly report\n   by customer */\nselect id from orders", DatabaseType.MYSQL));
    }
}
