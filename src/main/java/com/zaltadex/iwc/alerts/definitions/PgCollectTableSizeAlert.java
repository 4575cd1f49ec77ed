/*
 * Collects the 50 largest relations outside the PostgreSQL system schemas, named schema.relation
 * with sizes in KB, through the shared multiple-number runner with an empty parameter map.
 */
package com.zaltadex.iwc.alerts.definitions;

import java.util.Map;

import org.intellij.lang.annotations.Language;

public class PgCollectTableSizeAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    @Language("SQL")
    private static final String SQL =
      "select nspname || '.' || relname, pg_relation_size(c.oid)/1024 from pg_class c left join pg_namespace n ON (n.oid = c.relnamespace) where nspname not in ('pg_catalog', 'information_schema', 'pg_toast') order by pg_relation_size(c.oid) desc limit 50;";

    @Override
    protected void runAlert() throws Exception {
        runAlert(SQL, Map.of());
    }
}
