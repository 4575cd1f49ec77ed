/*
 * Checks repository migration patch levels against the test patch set.
 * XMLRepositoryMigrationTaskSource reads the patch files and takes each level from the file name,
 * and RepositoryMigrationService builds a MigrationProcess over them. A RepositoryVersionStore
 * backed by an in-memory version row decides which patches a dry run would apply. The second test
 * moves the stored level up and back and counts the pending patches each time.
 */
package com.zaltadex.idc.repo.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.repo.migration.service.RepositoryMigrationService;
import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.support.RepositoryVersionStore;
import com.zaltadex.idc.repo.migration.xml.XMLRepositoryMigrationTaskSource;
import com.tacitknowledge.util.migration.MigrationProcess;
import com.tacitknowledge.util.migration.MigrationTask;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class RepositoryMigrationPatchLevelTest {

    /**
     * The classpath package that holds the test patch files, whose levels are 119000, 120000,
     * 120001 and 120002.
     */
    private static final String PATCHES = "com.zaltadex.idc.repo.migration.testpatches";

    /** The CON_VERSION row, kept in memory. */
    private static class VersionRow extends JdbcTemplate {
        /**
         * The stored patch level, which the store both reads and updates.
         */
        int version;

        VersionRow(int version) {
            this.version = version;
        }

        /**
         * Every query for a single value returns the stored level, whatever the SQL says.
         */
        @Override
        public <T> T queryForObject(String sql, Class<T> requiredType) {
            return requiredType.cast(version);
        }

        /**
         * Every update stores its first argument as the new level and reports one row changed.
         */
        @Override
        public int update(String sql, Object[] args, int[] argTypes) {
            version = (Integer) args[0];
            return 1;
        }
    }

    /**
     * The anonymous subclass makes the store use the in-memory row instead of a real JdbcTemplate.
     */
    private static RepositoryVersionStore storeAt(VersionRow row) {
        return new RepositoryVersionStore(new RepositoryMigrationContext()) {
            @Override
            protected JdbcTemplate getJdbcTemplate() {
                return row;
            }
        };
    }

    @Test
    void patchFilesAreReadWithTheLevelInTheirName() throws Exception {
        List<MigrationTask> tasks = new XMLRepositoryMigrationTaskSource().getMigrationTasks(PATCHES);

        // The levels are sorted because the task source returns them in no guaranteed order.
        assertEquals(List.of(119000, 120000, 120001, 120002),
                tasks.stream().map(MigrationTask::getLevel).sorted().collect(Collectors.toList()));
    }

    @Test
    void onlyPatchesAboveTheStoredLevelAreApplied() throws Exception {
        VersionRow row = new VersionRow(120000);
        RepositoryVersionStore store = storeAt(row);
        RepositoryMigrationService service = new RepositoryMigrationService();
        service.setPatchPath(PATCHES);
        // The process is built from the patch path set just before.
        MigrationProcess process = service.getMigrationProcess();

        // The latest level is the highest patch level, 120002.
        assertEquals(120002, service.getLatestPatchLevel());
        // With 120000 stored, only 120001 and 120002 are pending, so the dry run counts 2.
        assertEquals(2, process.dryRun(store, null, process.getMigrationTasks()));
        // Levels at or below the stored level count as applied.
        assertTrue(store.isPatchApplied(120000));
        assertFalse(store.isPatchApplied(120001));

        store.updatePatchLevel(120002);
        // After moving to 120002 nothing is pending.
        assertEquals(0, process.dryRun(store, null, process.getMigrationTasks()));

        store.updatePatchLevelAfterRollBack(120002);
        // Rolling back 120002 stores the level one below it, 120001.
        assertEquals(120001, row.version);
        // Only 120002 is pending again after the rollback.
        assertEquals(1, process.dryRun(store, null, process.getMigrationTasks()));
    }
}
