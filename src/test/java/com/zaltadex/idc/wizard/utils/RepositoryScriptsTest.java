/*
 * Checks the repository SQL scripts from SQLScriptBuilder for MySQL, Oracle and SQL Server. Table
 * names are pulled from CREATE and DROP statements with regexes. Every type must create the same
 * repository tables and the same per-database tables, and unregistering must drop exactly what
 * registration created. The second test checks that the repository version written at creation
 * time has a matching patch file.
 */
package com.zaltadex.idc.wizard.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.repo.migration.xml.XMLRepositoryMigrationTask;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RepositoryScriptsTest {

    /**
     * Case-insensitive and anchored at the start, so only statements that begin with CREATE TABLE
     * count; \w+ stops at the first non-word character.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile("(?i)^CREATE TABLE (\\w+)");
    private static final Pattern DROP_TABLE = Pattern.compile("(?i)^DROP TABLE (\\w+)");

    /**
     * Uses a TreeSet so the names come out sorted and without duplicates, which makes the set
     * comparisons independent of statement order.
     */
    private static Set<String> tables(String[] statements, Pattern pattern) {
        Set<String> tables = new TreeSet<>();
        for (String statement : statements) {
            // Trimming first lets the ^ anchor match statements that start with whitespace or a
            // newline.
            Matcher matcher = pattern.matcher(statement.trim());
            if (matcher.find()) {
                tables.add(matcher.group(1));
            }
        }
        return tables;
    }

    @Test
    void everyRepositoryTypeCreatesTheSameTablesAndOneTableSetPerDatabase() throws Exception {
        SQLScriptBuilder builder = new SQLScriptBuilder();
        Set<String> expectedRepositoryTables = null;
        Set<String> expectedDatabaseTables = null;
        // The first type sets the expected table sets, and the others are compared with them.
        for (DatabaseType type : new DatabaseType[] { DatabaseType.MYSQL, DatabaseType.ORACLE, DatabaseType.SQLSERVER }) {
            SQLScripts repo = builder.getRepoCreationScripts(type, "USERS");
            // Tables from the init and the base scripts are combined into one repository set.
            Set<String> repositoryTables = tables(repo.getInitSQL(), CREATE_TABLE);
            repositoryTables.addAll(tables(repo.getBaseSQL(), CREATE_TABLE));
            assertTrue(repositoryTables.containsAll(Arrays.asList("CON_VERSION", "CONPRM", "CONLIC", "COND")), type.toString());
            // No TBLSPXXX token may remain in the base scripts once "USERS" has been passed.
            assertFalse(Arrays.toString(repo.getBaseSQL()).contains("TBLSPXXX"), type.toString());

            // Database id 42 must appear as the _42 suffix on every created table, with no DBIDXXX
            // token left.
            String[] created = builder.getMonDatabaseCreationScripts(type, 42).getBaseSQL();
            Set<String> databaseTables = tables(created, CREATE_TABLE);
            assertTrue(databaseTables.contains("CONSW_42"), type.toString());
            assertTrue(databaseTables.stream().allMatch(table -> table.endsWith("_42")), type.toString());
            assertFalse(Arrays.toString(created).contains("DBIDXXX"), type.toString());
            String[] dropped = builder.getMonDatabaseUnregisterScripts(type, 42).getBaseSQL();
            // Unregistering drops exactly the set of tables that registration creates.
            assertEquals(databaseTables, tables(dropped, DROP_TABLE), type.toString());

            // This is only true on the first type; each later type is compared with it.
            if (expectedRepositoryTables == null) {
                expectedRepositoryTables = repositoryTables;
                expectedDatabaseTables = databaseTables;
            }
            assertEquals(expectedRepositoryTables, repositoryTables, type.toString());
            assertEquals(expectedDatabaseTables, databaseTables, type.toString());
        }
    }

    @Test
    void createdRepositoryVersionIsTheBaselinePatchLevel() throws Exception {
        // A null tablespace is enough here because only the init data rows are read.
        String[] initData = new SQLScriptBuilder().getRepoCreationScripts(DatabaseType.MYSQL, null).getInitSQLData();
        // Finds the number written with the REPOVERSION row in the init data.
        Matcher version = Pattern.compile("'REPOVERSION', (\\d+)").matcher(Arrays.toString(initData));
        assertTrue(version.find());
        // The patch file name is "patch" plus that number plus ".xml", and it must exist under the
        // migration patches resource path.
        String patch = "patch" + version.group(1) + ".xml";
        try (InputStream content = getClass().getClassLoader()
                .getResourceAsStream("com/zaltadex/idc/repo/migration/patches/" + patch)) {
            assertNotNull(content, patch);
            // Building the task from that file checks that it parses and keeps the level it was
            // given.
            XMLRepositoryMigrationTask task = new XMLRepositoryMigrationTask(patch, Integer.parseInt(version.group(1)), content);
            assertEquals(Integer.valueOf(version.group(1)), task.getLevel());
        }
    }
}
