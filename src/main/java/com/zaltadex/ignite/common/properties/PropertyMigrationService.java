package com.zaltadex.ignite.common.properties;

import java.io.IOException;
import java.util.List;

/**
 * Applies descriptors as a batch; all changes are planned before any file is written.
 */
public interface PropertyMigrationService {
    /**
     * Creates the input properties and optionally deletes properties with the same
     * name in the same file as there is in the input list.
     *
     * @param propertiesToReplace list of descriptors of the properties to create, migrate or delete.
     *
     * @throws IOException if the migration failed due to file I/O exceptions.
     */
    void doMigrations(List<BasePropertyMigrationDescriptor> propertiesToReplace) throws IOException;
}
