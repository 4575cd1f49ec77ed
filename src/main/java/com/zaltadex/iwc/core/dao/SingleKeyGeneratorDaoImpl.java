/*
 * Generates sequential numeric keys kept in a key table. The configured variant keeps one row per
 * target table, keyed by the table name plus a suffix. It increments that row, and if no row
 * existed it seeds one with 1 or with the target table's maximum id plus one; otherwise it reads
 * back the incremented value. The shard variant does the same against a CON_KEY table whose name
 * carries the shard number, and seeds from the sharded target table. Both generators are
 * synchronized on the instance, and keyLookupTable, keyColumn and valueColumn must be set before
 * initialization.
 */
package com.zaltadex.iwc.core.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

public class SingleKeyGeneratorDaoImpl extends AbstractRepositoryDao implements KeyGeneratorDao {

    /**
     * Appended to the target table name to form the row key, so "ORDERS" is stored under
     * "ORDERS-GLOBAL-SEQ".
     */
    private static final String DEFAULT_KEY_SUFFIX = "-GLOBAL-SEQ";
    /**
     * Templates for the shard variant; ${DBID} is replaced with the shard number, so shard 3
     * targets CON_KEY_3.
     */
    @Language("SQL")
    private static final String selectSqlTemplate = "select V from CON_KEY_${DBID} where P = ?";
    @Language("SQL")
    private static final String insertSqlTemplate = "insert into CON_KEY_${DBID} values (?,?)";
    @Language("SQL")
    private static final String updateSqlTemplate = "update CON_KEY_${DBID} set V = V + 1 where P = ?";
    @Language("SQL")
    private String updateSQL;
    @Language("SQL")
    private String selectSQL;
    @Language("SQL")
    private String insertSQL;
    private String keyLookupTable;
    private String keyColumn;
    private String valueColumn;
    private String keySuffix = DEFAULT_KEY_SUFFIX;
    // Set after init so the select SQL is rebuilt once the repository database type can be determined
    private boolean selectSqlPending;

    @Override
    protected void initDao() throws Exception {
        // All three names are concatenated into the SQL, so a missing one fails initialization
        // instead of producing broken statements later.
        if (keyLookupTable == null) {
            throw new IllegalArgumentException("keyLookupTable is required!");
        }

        if (keyColumn == null) {
            throw new IllegalArgumentException("keyColumn is required!");
        }

        if (valueColumn == null) {
            throw new IllegalArgumentException("valueColumn is required!");
        }

        buildUpdateSql();
        buildInsertSql();
        buildSelectSql();
        // The first generateKey call clears this flag and rebuilds the select only if the type
        // then reads as SQLSERVER.
        selectSqlPending = true;
    }

    private void buildInsertSql() {
        this.insertSQL = "INSERT INTO " + keyLookupTable + " (" + keyColumn + ", " + valueColumn + ") VALUES ( ?, ? ) ";
    }

    private void buildSelectSql() {
        // Any failure while determining the type is swallowed, and the select is built without the
        // lock hint.
        int useRowLock = 0;
        try {
            useRowLock = getRepositoryDatabaseType() == DatabaseType.SQLSERVER ? 1 : 0;
        } catch (Throwable e) {
        }

        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(valueColumn).append(" FROM ").append(keyLookupTable);
        if (useRowLock != 0) {
            // SQL Server row-lock table hint; with table KEYS, value column V and key column P the
            // result is "SELECT V FROM KEYS WITH (ROWLOCK) WHERE P = ?".
            builder.append(" WITH (ROWLOCK)");
        }
        builder.append(" WHERE ").append(keyColumn).append(" = ?");

        this.selectSQL = builder.toString();
    }

    private void buildUpdateSql() {
        // The increment happens in the database, and its row count tells the caller whether the
        // key row exists.
        this.updateSQL = "UPDATE " + keyLookupTable + " SET " + valueColumn + " = " + valueColumn + " + 1 WHERE " + keyColumn + " = ?";
    }

    @Language("SQL")
    private String buildMaxKeyQuery(final String targetTable, final String targetTableIdColumn) {
        // Table and column names are concatenated because bind parameters cannot stand for
        // identifiers.
        return "select max(" + targetTableIdColumn + ") from " + targetTable;
    }

    @Override
    public long generateKey(final String targetTable) {
        // With no id column, a missing counter row is seeded with 1.
        return generateKey(targetTable, null);
    }

    @Override
    public synchronized long generateKey(final String targetTable, final String targetTableIdColumn) {
        logger.trace("Entered in SingleKeyGeneratorDaoImpl.generateKey(..) method.. targetTable = {}, targetTableIdColumn = {} ", targetTable, targetTableIdColumn);
        if (selectSqlPending) {
            // Runs its check on the first call only: a SQL Server result rebuilds the select with
            // ROWLOCK, and the flag ends false either way, so later calls skip this block.
            selectSqlPending = getRepositoryDatabaseType() == DatabaseType.SQLSERVER;
            if (selectSqlPending) {
                buildSelectSql();
                selectSqlPending = false;
            }
        }

        final String suffixedKey = targetTable + keySuffix;
        // Increment first: a count of 0 means no row exists yet, while any other count means the
        // row now holds the new key.
        final int count = getJdbcTemplate().update(updateSQL, suffixedKey);
        logger.trace("Inside SingleKeyGeneratorDaoImpl.generateKey(..) method.. targetTable={}, targetTableIdColumn={}, count={} ", targetTable, targetTableIdColumn, Integer.valueOf(count));
        if (count == 0) {
            long key = 1;
            if (targetTableIdColumn != null) {
                final String selectMaxKeySQL = buildMaxKeyQuery(targetTable, targetTableIdColumn);
                // Seeds from the existing data: a max id of 41 gives key 42.
                key = SpringJdbcUtils.queryForLong(getJdbcTemplate(), selectMaxKeySQL) + 1;
            }
            // Stores the seed as the counter's current value, so the next call's update yields key
            // + 1.
            getJdbcTemplate().update(insertSQL, suffixedKey, key);
            logger.trace("End of SingleKeyGeneratorDaoImpl.generateKey(..) method..if block.. targetTable = {}, targetTableIdColumn = {} ", targetTable, targetTableIdColumn);
            return key;
        } else {
            // Reads back the value the update above just incremented, inside the same synchronized
            // call.
            final long key = SpringJdbcUtils.queryForLong(getJdbcTemplate(), selectSQL, suffixedKey);
            logger.trace("End of SingleKeyGeneratorDaoImpl.generateKey(..) method..else block.. targetTable = {}, targetTableIdColumn = {} ", targetTable, targetTableIdColumn);
            return key;
        }

    }

    @Override
    public long generateKey(final int shard, final String targetTable) {
        // Defaults the id column to ID.
        return generateKey(shard, targetTable, "ID");
    }

    public synchronized long generateKey(final int shard, @NotNull final String targetTable, @NotNull final String targetTableIdColumn) {
        // Unlike the configured variant, this row is keyed by the bare table name, without
        // keySuffix.
        final int count = getJdbcTemplate().update(replaceDbId(updateSqlTemplate, shard), targetTable);
        // No row with the given key is found. This means we need to find out the current max id.
        if (count == 0) {
            // Seeds from the sharded table: ORDERS on shard 2 reads max(id) from ORDERS_2.
            final String selectMaxKeySQL = buildMaxKeyQuery(targetTable + "_" + shard, targetTableIdColumn);

            final long key = SpringJdbcUtils.queryForLong(getJdbcTemplate(), selectMaxKeySQL) + 1;
            getJdbcTemplate().update(replaceDbId(insertSqlTemplate, shard), targetTable, Long.valueOf(key));
            return key;
        }

        return SpringJdbcUtils.queryForLong(getJdbcTemplate(), replaceDbId(selectSqlTemplate, shard), targetTable);

    }

    private String replaceDbId(final String sqlTemplateString, final int shard) {
        // Fills ${DBID} with the shard, so shard 7 turns CON_KEY_${DBID} into CON_KEY_7.
        return StrSubstitutor.replace(sqlTemplateString, Map.of("DBID", shard));
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(final String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public String getKeyLookupTable() {
        return keyLookupTable;
    }

    /**
     * The table and column setters only take effect in initDao; changing them afterwards does not
     * rebuild the stored statements.
     */
    public void setKeyLookupTable(final String keyLookupTable) {
        this.keyLookupTable = keyLookupTable;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public void setValueColumn(final String valueColumn) {
        this.valueColumn = valueColumn;
    }

    public String getKeySuffix() {
        return keySuffix;
    }

    /**
     * keySuffix is read on every generateKey call, so a new suffix applies at once and starts
     * fresh rows under the new keys.
     */
    public void setKeySuffix(final String keySuffix) {
        this.keySuffix = keySuffix;
    }
}
