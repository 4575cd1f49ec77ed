/*
 * Checks the three SQL building helpers: OptionalQueryBuilder, which skips null columns in updates
 * and inserts; SqlQueryJoiningCollector, which joins a stream of queries and ignores nulls; and
 * SqlQueryBuilder, which concatenates fragments with prefixes. Each builder returns an Optional
 * that is empty when there is nothing to run, and parameters always follow the order of their
 * placeholders.
 */
package com.zaltadex.idc.database.util.sqlquery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SqlQueryBuildersTest {

    @Test
    void optionalQueryBuilderLeavesOutNullColumns() {
        // as DatabaseCustomPropertiesDaoImpl.updateProperty: a null description keeps the stored one
        SqlQuery update = OptionalQueryBuilder.forTable("COND_CPROPS_KEYS")
                .addColumn("NAME", "Owner")
                .addColumn("DESCRIPTION", null)
                .buildUpdate("where ID = ?", 7L)
                .orElseThrow();
        // The null DESCRIPTION column is left out entirely, not set to NULL, and the where clause
        // is appended after the set list.
        assertEquals("update COND_CPROPS_KEYS set NAME = ? where ID = ?", update.getQuery());
        // Parameters are the non-null column values in order, followed by the where arguments.
        assertArrayEquals(new Object[] {"Owner", 7L}, update.getParameters());

        SqlQuery insert = new OptionalQueryBuilder("CON_EMAIL_TEMPLATE")
                .addColumn("ID", 3L).addColumn("NAME", "t").addColumn("FORMAT", null).addColumn("SUBJECT", "s")
                .buildInsert().orElseThrow();
        // forTable and the constructor are both used; FORMAT is skipped and the remaining columns
        // keep their order.
        assertEquals("insert into CON_EMAIL_TEMPLATE (ID, NAME, SUBJECT) values (?, ?, ?)", insert.getQuery());
        assertArrayEquals(new Object[] {3L, "t", "s"}, insert.getParameters());

        // When every column is null there is nothing to update, so no query is built, even though
        // a where clause is given.
        assertFalse(OptionalQueryBuilder.forTable("T").addColumn("A", null).buildUpdate("where ID = ?", 1).isPresent());
    }

    @Test
    void joiningCollectorUnitesTheGivenQueriesWithTheirParametersInOrder() {
        // as TimeSeriesDaoImpl: granularities without intervals give no query
        Optional<SqlQuery> union = Stream.of(
                new SqlQuery("select D from CONSW_1 where D >= ? and D < ?", 1, 2),
                null,
                new SqlQuery("select DATEHOUR from CON_SAMPLE_SUM_1 where PERIOD = ?", "H"))
                .collect(new SqlQueryJoiningCollector(" union all "));
        // The null stream element is skipped, and the separator goes only between the two
        // remaining queries.
        assertEquals("select D from CONSW_1 where D >= ? and D < ? union all select DATEHOUR from CON_SAMPLE_SUM_1 where PERIOD = ?",
                union.orElseThrow().getQuery());
        // Parameters are concatenated in stream order: 1 and 2 from the first query, then "H".
        assertArrayEquals(new Object[] {1, 2, "H"}, union.orElseThrow().getParameters());

        // A stream of nulls only gives an empty Optional rather than an empty query.
        assertFalse(Stream.<SqlQuery>of(null, null).collect(new SqlQueryJoiningCollector(" union all ")).isPresent());
    }

    @Test
    void queryBuilderPrefixesFragmentsAndCollectsTheirParameters() {
        // as PostgresIndexAnalysisDaoImpl.getTableSizes
        SqlQueryBuilder builder = new SqlQueryBuilder();
        builder.appendQuery("select c.relname from pg_class c where (");
        // The second argument is a prefix written before the fragment: empty for the first
        // condition and " or " for the next, so the OR never leads the list.
        builder.appendQuery("(s = ? and r = ?)", "", List.of("public", "orders"));
        builder.appendQuery("(s = ? and r = ?)", " or ", List.of("sales", "lines"));
        builder.appendQuery(")");
        // Fragments without parameters add text only, and the list parameters are appended in call
        // order.
        SqlQuery query = builder.build().orElseThrow();
        assertEquals("select c.relname from pg_class c where ((s = ? and r = ?) or (s = ? and r = ?))", query.getQuery());
        assertArrayEquals(new Object[] {"public", "orders", "sales", "lines"}, query.getParameters());

        // A builder with no fragments builds nothing.
        assertFalse(new SqlQueryBuilder().build().isPresent());
    }
}
