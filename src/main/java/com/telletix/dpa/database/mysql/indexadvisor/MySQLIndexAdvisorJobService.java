/*
 * Supplies the MySQL form of the CREATE INDEX statement to the what-if job service, quoting each
 * identifier with backticks.
 */
package com.telletix.dpa.database.mysql.indexadvisor;

import com.telletix.dpa.database.whatif.AbstractWhatIfJobService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Index recommendations for MySQL databases.
 */
public class MySQLIndexAdvisorJobService extends AbstractWhatIfJobService {

    @Override
    protected String buildIndexSql(final String indexName, final String database, final String schema, final String table,
                                   final List<String> columns) {
        // Index ix on shop.order(a, b) gives CREATE INDEX `ix` ON `shop`.`order` (`a`, `b`). A
        // null schema leaves out the prefix.
        return "CREATE INDEX " + quote(indexName) + " ON " + (schema != null ? quote(schema) + "." : "") + quote(table)
                + " (" + columns.stream().map(MySQLIndexAdvisorJobService::quote).collect(Collectors.joining(", ")) + ")";
    }

    private static String quote(final String identifier) {
        // Inner backticks are doubled, so a`b becomes `a``b`, which keeps the name from ending the
        // quoted identifier early.
        return "`" + identifier.replace("`", "``") + "`";
    }
}
