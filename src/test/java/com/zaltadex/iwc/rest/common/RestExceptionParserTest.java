/*
 * Feeds a read-only availability-group SQLException message to the parser and expects the quoted
 * database name back as one context parameter.
 */
package com.zaltadex.iwc.rest.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class RestExceptionParserTest {

    @Test
    void readOnlyAvailabilityGroupMessageGivesTheDatabaseName() {
        SQLException e = new SQLException("The target database ('Sales') is in an availability group and is currently accessible"
                + " for connections when the application intent is set to read only.");

        DpaContextParameter[] parameters = RestExceptionParser.parseSqlExReadOnly(e);

        // Only the name inside the quotes and parentheses, Sales, is kept, under the parameter
        // name dbName.
        assertEquals(1, parameters.length);
        assertEquals("dbName", parameters[0].getName());
        assertEquals("Sales", parameters[0].getValue());
    }
}
