/*
 * Flags PostgreSQL tables whose on-disk size is well above an estimate of what their rows should
 * need. The single query builds the estimate in stages. Per-column average widths and null
 * fractions from pg_stats give a row width, padded to 8-byte alignment with a 23-byte header. That
 * width is multiplied by reltuples and packed into blocks of the server's block_size, with TOAST
 * pages and tuples added to both the actual and expected sizes. Tables with any column lacking
 * statistics are carried along with null bloat, so they never pass the final filter.
 */
package com.zaltadex.iwc.alerts.definitions;

import java.util.Map;

import org.intellij.lang.annotations.Language;

/**
 * Each result row pairs a label (database, schema, table and estimated row count) with the bloat
 * percentage, sorted highest first. A table qualifies at 50% bloat with at least 20 MB wasted, or
 * at 25% with at least 1000 MB. For example, 100 MB actual against 40 MB expected gives 60 MB and
 * 60%, which is reported, while a 2000 MB table at 30% wastes 600 MB and passes neither rule.
 */
public class PgDbTableBloatAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    // Estimates table bloat from pg_stats and reports tables whose bloat percentage and size exceed the thresholds
    @Language("SQL")
    private static final String SQL = "with constants as (select current_setting('block_size')::numeric as bs, 23 as hdr, 8 as ma), no_stats as (select table_schema, table_name,n_live_tup::numeric as est_rows, pg_table_size(relid)::numeric as table_size from information_schema.columns join pg_stat_user_tables as psut on table_schema = psut.schemaname and table_name = psut.relname left outer join pg_stats on table_schema = pg_stats.schemaname and table_name = pg_stats.tablename and column_name = attname where attname is null and table_schema not in ('pg_catalog', 'information_schema') group by table_schema, table_name, relid, n_live_tup), null_headers as (select hdr+1+(sum(case when null_frac <> 0 then 1 else 0 end)/8) as nullhdr, sum((1-null_frac)*avg_width) as datawidth, max(null_frac) as maxfracsum, schemaname,tablename,hdr, ma, bs from pg_stats cross join constants left outer join no_stats on schemaname = no_stats.table_schema and tablename = no_stats.table_name where schemaname not in ('pg_catalog', 'information_schema') and no_stats.table_name is null and exists (select 1 from information_schema.columns where schemaname = columns.table_schema and tablename = columns.table_name) group by schemaname, tablename, hdr, ma, bs), data_headers as (select ma, bs, hdr, schemaname, tablename,(datawidth+(hdr+ma-(case when hdr%ma=0 then ma else hdr%ma end)))::numeric as datahdr, (maxfracsum*(nullhdr+ma-(case when nullhdr%ma=0 then ma else nullhdr%ma end))) as nullhdr2 from null_headers), table_estimates as ( select schemaname, tablename, bs, reltuples::numeric as est_rows, relpages * bs as table_bytes, ceil((reltuples*(datahdr + nullhdr2 + 4 + ma -(case when datahdr%ma=0 then ma else datahdr%ma end))/(bs-20))) * bs as expected_bytes,reltoastrelid from data_headers join pg_class on tablename = relname join pg_namespace on relnamespace = pg_namespace.oid and schemaname = nspname where pg_class.relkind = 'r'),estimates_with_toast as (select schemaname, tablename, TRUE as can_estimate, est_rows, table_bytes + ( coalesce(toast.relpages, 0) * bs ) as table_bytes, expected_bytes + ( ceil( coalesce(toast.reltuples, 0) / 4 ) * bs ) as expected_bytes from table_estimates left outer join pg_class as toast on table_estimates.reltoastrelid = toast.oid and toast.relkind = 't'), table_estimates_plus as (select current_database() as databasename,schemaname, tablename, can_estimate, est_rows, case when table_bytes > 0 then table_bytes::numeric else null::numeric end as table_bytes, case when expected_bytes > 0 then expected_bytes::numeric else null::numeric end as expected_bytes, case when expected_bytes > 0 and table_bytes > 0 and expected_bytes <= table_bytes then (table_bytes - expected_bytes)::numeric else 0::numeric end as bloat_bytes from estimates_with_toast union all select current_database() as databasename, table_schema, table_name, false, est_rows, table_size, null::numeric, null::numeric from no_stats), bloat_data as (select current_database() as databasename,schemaname, tablename, can_estimate, table_bytes, round(table_bytes/(1024^2)::numeric,3) as table_mb, expected_bytes, round(expected_bytes/(1024^2)::numeric,3) as expected_mb, round(bloat_bytes*100/table_bytes) as pct_bloat, round(bloat_bytes/(1024::numeric^2),2) as mb_bloat, table_bytes, expected_bytes, est_rows from table_estimates_plus) select databasename ||'.'|| schemaname||'.'|| tablename || ' est rows: ' || est_rows, pct_bloat from bloat_data where (pct_bloat >= 50 and mb_bloat >= 20 ) or ( pct_bloat >= 25 and mb_bloat >= 1000 ) order by pct_bloat desc";

    @Override
    protected void runAlert() throws Exception {

        // The query takes no named parameters and no schema placeholder, so it is handed to the
        // inherited runAlert with an empty parameter map.
        runAlert(SQL, Map.of());

    }
}
