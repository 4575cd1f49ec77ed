package com.zaltadex.idc.util.sql;

import com.zaltadex.idc.database.service.sqlexample.SQLExample;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Parses SQL example rows. The flag in column 3 indicates whether a row represents a single unique example_sql_text or a portion of the
 * example_sql_text of the prior row. This parser joins the multiple rows into one example. The top level row has the flag set to 0, so use that as a
 * trigger to read the various columns from it, and then for subsequent rows, simply append that example_sql_text to the running total.
 */
public class SQLExampleResultSetExtractor implements ResultSetExtractor<List<SQLExample>> {

    public SQLExampleResultSetExtractor() {
    }

    public List<SQLExample> extractData(final ResultSet resultSet) throws SQLException, DataAccessException {
        SQLExample sqlExample = null;
        List<SQLExample> sqlExamples = new ArrayList<SQLExample>();
        while (resultSet.next()) {
            // A row with flag 0 starts a new example; other rows continue the last one and need a
            // flag-0 row before them, or a NullPointerException is thrown.
            if (resultSet.getInt(3) == 0) {
                // This is the primary query text: it should be the first in the list.
                Long userID = resultSet.getLong(1);
                Long sqlHash = resultSet.getLong(2);
                Integer seqNo = resultSet.getInt(4);
                String exampleSQLText = resultSet.getString(5);
                String cached = resultSet.getString(6);
                // wasNull reflects only the getString just before it, so the check is tied to that
                // position.
                if (resultSet.wasNull())
                    cached = null;
                boolean isBindCached = "Y".equalsIgnoreCase(cached);
                Date lastUpdateTimestamp = resultSet.getDate(7);
                if (resultSet.wasNull())
                    lastUpdateTimestamp = null;
                sqlExample = new SQLExample(userID, sqlHash, seqNo, exampleSQLText, isBindCached, lastUpdateTimestamp);
                sqlExamples.add(sqlExample);
            } else {
                String additionalTextPiece = resultSet.getString(5);
                // Pieces are joined in result-set order, so the query must sort them; a null piece
                // appends "null".
                sqlExample.setExampleSqlText(sqlExample.getExampleSqlText() + additionalTextPiece);
            }
        }
        return sqlExamples;
    }

}
