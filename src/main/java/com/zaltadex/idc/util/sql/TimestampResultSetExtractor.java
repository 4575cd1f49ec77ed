/*
 * Reads a single timestamp from the first row of a JDBC result set, from column 1 unless another
 * index is given.
 */
package com.zaltadex.idc.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class TimestampResultSetExtractor implements ResultSetExtractor<Timestamp> {

    private int columnIndex = 1;

    public TimestampResultSetExtractor() {
    }

    public TimestampResultSetExtractor(int colIndex) {
        columnIndex = colIndex;
    }

    public Timestamp extractData(ResultSet resultSet) throws SQLException, DataAccessException {
        if (resultSet.next()) {
            return resultSet.getTimestamp(columnIndex);
        }
        // An empty result set gives null; any rows after the first are ignored.
        return null;
    }

}
