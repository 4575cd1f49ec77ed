/*
 * Turns an index recommendation into PostgreSQL CREATE INDEX text for AbstractWhatIfJobService.
 * Every identifier is quoted with double quotes, and any quote inside it is doubled.
 */
package com.telletix.dpa.database.postgres.indexadvisor;

import com.telletix.dpa.database.whatif.AbstractWhatIfJobService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Index recommendations for PostgreSQL databases.
 */
public class PostgresIndexAdvisorJobService extends AbstractWhatIfJobService {

    @Override
    protected String buildIndexSql(final String indexName, final String database, final String schema, final String table,
                                   final List<String> columns) {
        // The index name is lower-cased and left unqualified, since PostgreSQL creates an index in
        // its table's schema; only the table takes the schema. Example: IX_A, schema s, table t
        // and column a give CREATE INDEX "ix_a" ON "s"."t" ("a").
        return "CREATE INDEX " + quote(indexName.toLowerCase()) + " ON " + (schema != null ? quote(schema) + "." : "")
                + quote(table) + " (" + columns.stream().map(PostgresIndexAdvisorJobService::quote)
                .collect(Collectors.joining(", ")) + ")";
    }

    private static String quote(final String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
