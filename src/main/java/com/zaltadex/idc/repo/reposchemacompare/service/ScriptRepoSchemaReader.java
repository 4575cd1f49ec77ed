/*
 * Builds the expected index layout from the repository creation scripts instead of from the
 * database. Statements from the repository scripts and from the per-database scripts are
 * uppercased, filtered to those containing " INDEX ", and parsed with JSqlParser into Index
 * objects keyed by table name. The same filtered texts also feed a second lookup, from table to
 * index name to statement text, which the comparison service uses to emit recovery SQL. Bracket,
 * double-quote and backtick quoting is stripped from table, index and column names.
 */
package com.zaltadex.idc.repo.reposchemacompare.service;

import com.zaltadex.idc.repo.reposchemacompare.domain.Index;
import com.zaltadex.idc.wizard.domain.SQLScriptException;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.idc.wizard.utils.SQLScripts;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.create.index.CreateIndex;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ScriptRepoSchemaReader implements RepoSchemaReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptRepoSchemaReader.class);

    @Autowired
    private SQLScriptBuilder sqlScriptBuilder;

    public void setSQLScriptBuilder(SQLScriptBuilder sqlScriptBuilder) {
        this.sqlScriptBuilder = sqlScriptBuilder;
    }

    /**
     * Returns all indexes from file repository.
     * {@inheritDoc}
     */
    @Override
    public Map<String, Set<Index>> getIndexes(DatabaseType repositoryType) throws SQLScriptException {
        final Map<String, Set<Index>> allIndexes;
        // Only these four types are handled; any other type throws IllegalArgumentException before
        // any script is read.
        switch (repositoryType) {
            case SQLSERVER:
            case AZURESQLDB:
            case ORACLE:
            case MYSQL:
                allIndexes = getAllIndex(getCreateIndexQueries(repositoryType));
                break;
            default:
                LOGGER.trace("Unsupported Repository type [{}]", repositoryType);
                throw new IllegalArgumentException("Unsupported Repository type " + repositoryType);
        }
        return allIndexes;
    }

    private List<String> getCreateIndexQueries(final DatabaseType repositoryType) throws SQLScriptException {
        SQLScripts repoCreationScripts = sqlScriptBuilder.getRepoCreationScripts(repositoryType, null);
        // Per-database scripts are built for id 0, and their statements join the repository-level
        // ones in a single list.
        SQLScripts monDatabaseCreationScripts = sqlScriptBuilder.getMonDatabaseCreationScripts(repositoryType, 0);
        final Stream<String> createIndexSQL = Stream.concat(Stream.of(repoCreationScripts.getBaseSQL()),
                                                            Stream.of(monDatabaseCreationScripts.getBaseSQL()));
        // Uppercasing happens before the filter, so a lowercase "index" also matches, and every
        // later name and placeholder is compared in upper case. The surrounding spaces require
        // INDEX to stand as a separate word.
        return createIndexSQL.map(String::toUpperCase).filter(str -> str.contains(" INDEX ")).collect(Collectors
                .toList());
    }

    /**
     * Package-private so the comparison service can fetch statement texts; each call reads and
     * filters the scripts again.
     */
    HashMap<String, Map<String, String>> getIndexQueriesTextByDbType(DatabaseType databaseType) throws SQLScriptException {
        List<String> tableIndexesScripts = getCreateIndexQueries(databaseType);
        final HashMap<String, Map<String, String>> indexQueryByTable = new HashMap<>();

        if (tableIndexesScripts != null) {
            tableIndexesScripts.forEach((String text) -> {
                Index index = getIndexInfo(text);
                if (index != null) {
                    String tableName = index.getTableName();
                    String indexName = index.getIndexName();

                    // When two statements name the same index on one table, the later text
                    // replaces the earlier one.
                    indexQueryByTable.putIfAbsent(tableName, new HashMap<>());
                    indexQueryByTable.get(tableName).put(indexName, text);
                }
            });
        }
        return indexQueryByTable;
    }

    /**
     * Statements that fail to parse are skipped, and indexes on one table that are equal by column
     * map collapse into a single set entry.
     */
    private HashMap<String, Set<Index>> getAllIndex(final List<String> queries) {
        final HashMap<String, Set<Index>> indexes = new HashMap<>();
        if (queries != null) {
            queries.forEach((String text) -> {
                final Index index = getIndexInfo(text);
                if (index != null) {
                    final String tableName = index.getTableName();
                    indexes.putIfAbsent(tableName, new HashSet<>());
                    indexes.get(tableName).add(index);
                }
            });
        }
        return indexes;
    }

    private Index getIndexInfo(final String query) {
        Index index = new Index();
        try {
            // A parse error returns null, so one bad statement does not stop the scan.
            CreateIndex createIndex = (CreateIndex) CCJSqlParserUtil.parse(query);
            // The fully qualified name becomes the table key, with one outer pair of quote
            // characters removed.
            index.setTableName(removeReservedKeywordsIndentifiers(createIndex
                    .getTable()
                    .getFullyQualifiedName()));
            final net.sf.jsqlparser.statement.create.table.Index indexInfo = createIndex.getIndex();
            // The name is uppercased again after parsing, before its quoting is removed.
            index.setIndexName(removeReservedKeywordsIndentifiers(indexInfo.getName().toUpperCase()));
            index.setColumnNames(rankColumns(indexInfo.getColumnsNames()));
        } catch (JSQLParserException e) {
            LOGGER.warn("Error while reading DPA Schema scripts", e);
            return null;
        }

        return index;
    }

    private Map<Integer, String> rankColumns(final List<String> columnNames) {
        final Map<Integer, String> newColumnNames = new HashMap<>();
        // Positions follow declaration order starting at 1, so columns (A, B) give {1=A, 2=B}.
        for (int i = 0; i < columnNames.size(); i++) {
            newColumnNames.put(i + 1, removeReservedKeywordsIndentifiers(columnNames.get(i)));
        }
        return newColumnNames;
    }

    @VisibleForTesting
    public String removeReservedKeywordsIndentifiers(final String value) {
        // Strips the outer pair only when both ends match: [NAME], "NAME" and `NAME` all give
        // NAME, while [NAME" or a one-character value come back unchanged.
        if (value != null && value.length() > 1) {
            final char first = value.charAt(0);
            final char last = value.charAt(value.length() - 1);
            if ((first == '[' && last == ']')
                    || (first == '\"' || first == '`') && first == last) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

}
