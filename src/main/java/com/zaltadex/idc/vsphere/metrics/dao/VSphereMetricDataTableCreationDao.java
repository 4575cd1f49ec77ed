package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

public interface VSphereMetricDataTableCreationDao extends RepositoryAccessingDao {
    /**
     * Check whether all metric tables exist for an entity
     *
     * @param entityId the id of the entity to check tables for
     * @return true if all of the entity's metric tables exist, false otherwise
     */
    boolean metricTablesExistForEntity(Long entityId);

    /**
     * Creates whichever of the entity's four metric tables are missing.
     */
    void createMetricDataTables(Long entityId);
}
