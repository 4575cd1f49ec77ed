package com.zaltadex.idc.repo.datasource.customizer;

import java.sql.Connection;
import java.sql.Statement;

import org.springframework.jdbc.support.JdbcUtils;

/**
 * Turns NOCOUNT off on each new SQL Server connection so statements report affected-row counts.
 */
public class SQLServerC3PORepositoryConnectionCustomizer extends C3PORepositoryConnectionCustomizer {

    private static final String SET_NOCOUNT_OFF_SQL = "SET NOCOUNT OFF";

    /**
     * Whenever a Connection is first acquired from the underlying pooled datasource by this customizer,
     * this method is invoked. Turns NOCOUNT off on the connection.
     *
     * @param connection  the connection
     * @param dataSourceName the parent data source
     */
    @Override
    public void onAcquire(final Connection connection, final String dataSourceName) throws Exception {
        super.onAcquire(connection, dataSourceName);

        Statement st = null;
        try {
            st = connection.createStatement();

            LOGGER.trace("Customizing connection [{}] with SQL [{}]", connection, SET_NOCOUNT_OFF_SQL);
            st.execute(SET_NOCOUNT_OFF_SQL);

        } finally {
            // Runs even if execute fails, so the statement is closed before the exception aborts
            // connection acquisition.
            JdbcUtils.closeStatement(st);
        }
    }

}
