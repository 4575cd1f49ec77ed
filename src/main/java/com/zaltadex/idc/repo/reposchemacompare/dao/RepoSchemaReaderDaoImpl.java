package com.zaltadex.idc.repo.reposchemacompare.dao;

import com.zaltadex.idc.repo.reposchemacompare.domain.Index;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RepoSchemaReaderDaoImpl extends AbstractRepositoryDao implements RepoSchemaReaderDao {

    private static final String TABLE_NAME_COLUMN = "TABLE_NAME";
    private static final String INDEX_NAME_COLUMN = "INDEX_NAME";
    private static final String COLUMN_NAME_COLUMN = "COLUMN_NAME";
    private static final String COLUMN_POSITION_COLUMN = "COLUMN_POSITION";
    
    /**
     * Returns all Schema index information from database repository. 
     *
     * @param databaseType Repository type
     * @return Schema index information
     */
    @Override
    public Map<String, Set<Index>> getRepositoryIndexes(DatabaseType databaseType) {
        logger.trace("getRepositoryIndexes(databaseType=[{}])", databaseType);
        final HashMap<String, Set<Index>> indexes = new HashMap<>();
        String sqlQuery = sqlTranslationManager.getTranslator(databaseType).getRepositoryIndexesIgnorePrimary();

        // set of variables that contain the information about the last parsed ResultSet line
        final PreviousState previousState = new PreviousState();

        // the ResultSet to parse look as follow (MySql example):
        //
        // *--------------------*-----------*------------*---------------*
        // | TABLE_NAME         | IDX_NAME  | COL_NAME   | ORDER_POSITION|
        // *--------------------*-----------*------------*---------------*
        // |  TBL_NAME1         |   null    |    null    |      null     |
        // |  TBL_NAME2         |   IDX     |    COL1    |       1       |
        // |  TBL_NAME2         |   IDX     |    COL2    |       2       |
        // |  TBL_NAME3         |   IDX1    |    COL1    |       1       |
        // |  TBL_NAME3         |   IDX1    |    COL2    |       2       |
        // |  TBL_NAME3         |   IDX2    |    COL1    |       1       |
        // |  TBL_NAME3         |   IDX2    |    COL2    |       2       |
        // |  TBL_NAME4         |   IDX1    |    COL1    |       1       |
        // |  TBL_NAME4         |   IDX2    |    COL2    |       1       |
        // *----------------------------------------------------------- *
        //
        // Each iteration of the handler will be called for each element of the ResultSet
        // A NULL index name on a new table creates an empty entry in the map of indexes.
        // A change on the TABLE_NAME column value indicates the creation of the entry for a table
        // A change on the INDEX_NAME column value indicates a new index for the current table
        // Otherwise the row adds a new column to the current index
        getJdbcTemplate().query(sqlQuery, resultSet -> {
            // Rows must come grouped by table and then by index, with columns in position order;
            // the parser only compares each row with the one before it.
            final String previousTableName = previousState.getPreviousTableName();
            final String tableName = StringUtils.upperCase(resultSet.getString(TABLE_NAME_COLUMN));
            final String indexName = StringUtils.upperCase(resultSet.getString(INDEX_NAME_COLUMN));

            // Rows without a table name are skipped and leave the previous state unchanged.
            if (tableName == null) {
                return;
            }
            final boolean hasIndex = indexName != null;
            // The first row always counts as a new table, because the previous name starts as an
            // empty string and a null table name was already rejected.
            final boolean newTable = !tableName.equals(previousTableName);
            // A null index name never starts a new index, so on a table already seen such a row
            // changes nothing.
            final boolean newIndex = hasIndex && !indexName.equals(previousState.getPreviousIndexName());

            if (newTable) {
                handleNewTable(indexes, previousState, resultSet);
            } else if (newIndex) {
                handleNewIndex(indexes, previousState, resultSet);
            } else if (hasIndex) {
                handleNewColumn(indexes, previousState, resultSet);
            }
            // Set after handling, because the handlers still need the previous values, and
            // handleNewColumn uses the previous table name as its map key.
            previousState.setPreviousTableName(tableName);
            previousState.setPreviousIndexName(indexName);
        });
        logger.trace("Indexes read: [{}]", indexes);
        return indexes;
    }

    /**
     * Initializes the list of index for a new Table.
     * @param indexes Map containing Map of index information
     * @param previousState State of the parser
     * @param resultSet The current element of the ResultSet to parse
     * @throws SQLException Will be raised of the column name is invalid in the current ResultSet
     */
    private void handleNewTable(Map<String, Set<Index>> indexes,
                                PreviousState previousState,
                                ResultSet resultSet) throws SQLException {
        // Null when the row carries no index name; the table still gets an empty set.
        final Index newIndex = createNewIndexIfExists(resultSet);
        final Set<Index> indexCollection = new HashSet<>();
        if (newIndex != null) {
            indexCollection.add(newIndex);
        }
        // Upper-cased the same way as the key the parser compares with, so later rows of this
        // table find the entry.
        indexes.put(StringUtils.upperCase(resultSet.getString(TABLE_NAME_COLUMN)), indexCollection);
        previousState.setPreviousIndex(newIndex);
    }

    /**
     * Initializes a new Index for the current table.
     * @param indexes Map containing Map of index information
     * @param previousState State of the parser
     * @param resultSet The current element of the ResultSet to parse
     * @throws SQLException Will be raised of the column name is invalid in the current ResultSet
     */
    private void handleNewIndex(Map<String, Set<Index>> indexes,
                                PreviousState previousState,
                                ResultSet resultSet) throws SQLException {
        final Index newIndex = createNewIndexIfExists(resultSet);
        // Requires the table entry made by handleNewTable; a row for a new index can only follow a
        // row of the same table.
        indexes.get(StringUtils.upperCase(resultSet.getString(TABLE_NAME_COLUMN))).add(newIndex);
        previousState.setPreviousIndex(newIndex);
    }

    /**
     * Adds a column to the current index.
     * @param indexes Map containing Map of index information
     * @param previousState State of the parser
     * @param resultSet The current element of the ResultSet to parse
     * @return The updated object that contain the state of the parser
     * @throws SQLException Will be raised of the column name is invalid in the current ResultSet
     */
    private PreviousState handleNewColumn(Map<String, Set<Index>> indexes,
                                          PreviousState previousState,
                                          ResultSet resultSet) throws SQLException {
        // must replace old index object in set of indexes
        indexes.get(previousState.getPreviousTableName()).remove(previousState.getPreviousIndex());
        // Index hashes on its column map, so adding a column changes the hash. The index is taken
        // out before the change and put back after it; removing it afterwards would miss it in the
        // HashSet.
        previousState.getPreviousIndex()
                     .addColumnName(resultSet.getInt(COLUMN_POSITION_COLUMN),
                                    StringUtils.upperCase(resultSet.getString(COLUMN_NAME_COLUMN)));
        indexes.get(previousState.getPreviousTableName()).add(previousState.getPreviousIndex());
        return previousState;
    }

    /**
     * Helper function that returns a new Index object or null if the element of the ResultSet does not
     * contain any index information.
     * @param resultSet The current element of the ResultSet to parse
     * @return The new Index object or null
     * @throws SQLException Will be raised of the column name is invalid in the current ResultSet
     */
    private Index createNewIndexIfExists(ResultSet resultSet) throws SQLException {
        Index newIndex = null;
        // Upper-cased like the table and column names, so names compare the same way whatever case
        // the database returns.
        final String indexName = StringUtils.upperCase(resultSet.getString(INDEX_NAME_COLUMN));
        if (indexName != null) {
            newIndex = new Index()
                    .setTableName(StringUtils.upperCase(resultSet.getString(TABLE_NAME_COLUMN)))
                    .setIndexName(indexName)
                    .addColumnName(resultSet.getInt(COLUMN_POSITION_COLUMN),
                                   StringUtils.upperCase(resultSet.getString(COLUMN_NAME_COLUMN)));
        }
        return newIndex;
    }

    private static class PreviousState {

        /**
         * Empty strings rather than null, so the first equals check in the row handler works
         * without a null check.
         */
        private String previousTableName = "";
        private String previousIndexName = "";
        private Index previousIndex;

        private String getPreviousTableName() {
            return previousTableName;
        }

        private void setPreviousTableName(String previousTableName) {
            this.previousTableName = previousTableName;
        }

        private String getPreviousIndexName() {
            return previousIndexName;
        }

        private void setPreviousIndexName(String previousIndexName) {
            this.previousIndexName = previousIndexName;
        }

        private Index getPreviousIndex() {
            return previousIndex;
        }

        private void setPreviousIndex(Index previousIndex) {
            this.previousIndex = previousIndex;
        }
    }

}
