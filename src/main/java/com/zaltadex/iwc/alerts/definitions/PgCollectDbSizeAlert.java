/*
 * Collects the size in KB of every database in the PostgreSQL cluster, largest first, through the
 * shared multiple-number runner with an empty parameter map.
 */
package com.zaltadex.iwc.alerts.definitions;

import java.util.Map;

import org.intellij.lang.annotations.Language;

public class PgCollectDbSizeAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    @Language("SQL")
    private static final String SQL =
      "select pg_database.datname, pg_database_size(pg_database.datname)/1024 from pg_database order by 2 desc";

    @Override
    protected void runAlert() throws Exception {
        runAlert(SQL, Map.of());
    }
}
