/*
 * Finds indexes that the creation scripts define but the live repository lacks, and turns them
 * into SQL that recreates them. Both readers return table-to-index maps; script tables are matched
 * to current tables by name with the per-database suffix ignored, and for each table the script
 * indexes minus the current ones are kept. Because Index equality looks only at column positions,
 * an index counts as present when any current index has the same columns in the same order,
 * whatever its name. Each missing index is then looked up by template table and index name to
 * fetch its script text, which is adapted to the tablespace and the database id.
 */
package com.zaltadex.idc.repo.reposchemacompare.service;

import static com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaUtils.equalsIgnorePattern;
import static com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaUtils.getIdFromTableName;
import static com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaUtils.isNumeratedTable;
import static com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaUtils.replaceDbPlaceholder;
import static com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaUtils.userTableToTemplateTable;

import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.repo.reposchemacompare.domain.Index;
import com.zaltadex.idc.repo.reposchemacompare.exception.RepoSchemaCompareException;
import com.zaltadex.idc.wizard.domain.SQLScriptException;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RepoSchemaCompareServiceImpl extends ServiceSupport implements RepoSchemaCompareService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepoSchemaCompareServiceImpl.class);

    @Autowired
    private CurrentRepoSchemaReader currentRepoSchemaReader;

    @Autowired
    private ScriptRepoSchemaReader scriptRepoSchemaReader;

    public void setCurrentRepoSchemaReader(CurrentRepoSchemaReader schemaReader) {
        this.currentRepoSchemaReader = schemaReader;
    }

    public void setScriptRepoSchemaReader(ScriptRepoSchemaReader scriptRepoSchemaReader) {
        this.scriptRepoSchemaReader = scriptRepoSchemaReader;
    }

    @Override
    public List<String> getStatementsForMissingIndexes() throws RepoSchemaCompareException {
        // The repository type chosen here decides both which scripts are read and how the
        // statements are adapted.
        DatabaseType repoType = getRepositoryProperties().getDatabaseType();
        return getRecoveryStatements(repoType);
    }

    @Override
    public String getScriptForMissingIndexes() throws RepoSchemaCompareException {
        // The empty check and the join each call getStatementsForMissingIndexes, so both schemas
        // are read and compared twice.
        if (getStatementsForMissingIndexes().isEmpty()) {
            return "";
        }

        // different repository require different separators between statements
        String separator;
        String wrapper;
        // For statements A and B, Oracle gives "A\n/\nB\n/" and the other types give "A;\nB;".
        if (getRepositoryProperties().getDatabaseType() == DatabaseType.ORACLE) {
            separator = "\n/\n";
            wrapper = "\n/";
        } else {
            separator = ";\n";
            wrapper = ";";
        }

        return getStatementsForMissingIndexes().stream().collect(Collectors.joining(separator, "", wrapper));
    }

    /**
     * Script reading failures are wrapped in RepoSchemaCompareException; the current reader does
     * not declare SQLScriptException.
     */
    private List<String> getRecoveryStatements(DatabaseType databaseType) throws RepoSchemaCompareException {
        try {
            final Map<String, Set<Index>> scriptIndexes = scriptRepoSchemaReader.getIndexes(databaseType);
            final Map<String, Set<Index>> currentIndexes = currentRepoSchemaReader.getIndexes(databaseType);
            Map<String, Set<Index>> differences = new HashMap<>();

            // If either reader returns null, the difference stays empty and no statements are
            // produced, though the statement texts are still loaded.
            if (currentIndexes != null && scriptIndexes != null) {
                LOGGER.trace("Comparing table index content");
                differences = getTablesIndexDifference(scriptIndexes, currentIndexes);
            }

            LOGGER.trace("Following missing indexes found: [{}]", differences);
            return getRecoveryStatementsForIndex(differences, databaseType);
        } catch (SQLScriptException e) {
            LOGGER.error("Error while reading DPA Schema scripts: {}", e.getMessage());
            throw new RepoSchemaCompareException("Can't read DPA schema repository scripts", e);
        }
    }

    private Map<String, Set<Index>> getTablesIndexDifference(Map<String, Set<Index>> scriptIndexes,
            Map<String, Set<Index>> currentIndexes) {
        HashMap<String, Set<Index>> differences = new HashMap<>();

        scriptIndexes.forEach((tableName, indexes) -> {
            // One script table can match many current tables, since STATS_DBIDXXX matches both
            // STATS_1 and STATS_2, and each match gets its own entry keyed by its real name. A
            // script table with no current counterpart produces nothing, so a table missing
            // entirely is not reported.
            currentIndexes.entrySet().stream().filter(e -> equalsIgnorePattern(tableName, e.getKey())).forEach(e -> {
                String currentTable = e.getKey();
                Set<Index> currentIndexList = e.getValue();
                // Tables with nothing to recover are left out of the result.
                Set<Index> indexListToRecover = getIndexListToRecover(indexes, currentIndexList);

                if (!indexListToRecover.isEmpty()) {
                    differences.put(currentTable, indexListToRecover);
                }
            });
        });
        return differences;
    }

    private List<String> getRecoveryStatementsForIndex(final Map<String, Set<Index>> tableIndexDifferences,
                                                       final DatabaseType databaseType)
                                                       throws RepoSchemaCompareException {
        final HashMap<String, Map<String, String>> statementsBySql;
        try {
            statementsBySql = scriptRepoSchemaReader.getIndexQueriesTextByDbType(databaseType);
        } catch (SQLScriptException e) {
            LOGGER.error("Error while reading DPA Schema scripts: {}", e.getMessage());
            throw new RepoSchemaCompareException("Can't read DPA schema repository scripts", e);
        }

        final List<String> statements = new ArrayList<>();
        tableIndexDifferences.forEach((tableName, indexes) -> {
            String tableKey = tableName;
            // Numbered table names are turned back into template form, because the statement
            // lookup is keyed by script table names.
            if (isNumeratedTable(tableKey)) {
                tableKey = userTableToTemplateTable(tableName);
            }
            final Map<String, String> indexMaps = statementsBySql.get(tableKey);
            if (indexMaps != null) {
                // Statement order follows hash map iteration, not the order of the scripts.
                indexMaps.forEach((indexName, value) -> {
                    indexes.forEach(index -> {
                        // The missing indexes come from the script side, so their names are
                        // template names and match the lookup keys; the comparison also ignores
                        // case.
                        if (index.getIndexName().equalsIgnoreCase(indexName)) {
                            statements.add(createStatement(tableName, value, databaseType));
                        }
                    });
                });
            } else {
                // A table with missing indexes but no statement texts is only logged and adds no
                // statements.
                LOGGER.warn("SQL Statement not found for table [{}]", tableKey);
            }
        });

        LOGGER.trace("Following index recovery statements found: [{}]", statements);

        return statements;
    }

    /**
     * Adapts one script statement to a concrete table: on Oracle the tablespace is handled first,
     * then the database id is filled in, and finally the surrounding whitespace is trimmed.
     */
    private String createStatement(String tableName, String queryText, DatabaseType databaseType) {
        String resultStatement;
        resultStatement = queryText;

        if (databaseType == DatabaseType.ORACLE) {
            final String tablespace = getParameterService()
                                              .getRepositoryParameterValue(Parameter.DEFAULT_TABLESPACE)
                                              .getString();
            resultStatement = replaceTablespacePlaceholder(queryText, tablespace);
        }

        if (isNumeratedTable(tableName)) {
            // For STATS_12, every _DBIDXXX in the text becomes _12.
            resultStatement = replaceDbPlaceholder(resultStatement, getIdFromTableName(tableName));
        }

        return StringUtils.trimWhitespace(resultStatement);
    }

    private String replaceTablespacePlaceholder(String queryText, String tablespace) {
        // Script texts were uppercased when they were read, so the uppercase placeholder matches.
        // With a tablespace such as USERS the token is replaced; otherwise the whole TABLESPACE
        // clause is removed.
        if (!StringUtils.isEmpty(tablespace)) {
            return queryText.replace("TBLSPXXX", tablespace);
        }
        return queryText.replace("TABLESPACE TBLSPXXX", "");
    }

    private Set<Index> getIndexListToRecover(final Set<Index> scriptIndexes, final Set<Index> currentIndexes) {
        // Copies the script set before removing, so the reader's own set is left unchanged.
        Set<Index> indexesToRecover = new HashSet<>(scriptIndexes);
        indexesToRecover.removeAll(currentIndexes);
        return indexesToRecover;
    }

}
