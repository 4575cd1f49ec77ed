/*
 * Declares repository-backed operations to read the whole license allocation state and to replace
 * it with a new list.
 */
package com.zaltadex.ignite.license.dao;

import com.zaltadex.ignite.license.mapping.LicenseAllocation;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.util.List;

public interface LicenseAllocationDao extends RepositoryAccessingDao {
    List<LicenseAllocation> getAllocationState();
    void saveAllocationState(List<LicenseAllocation> allocation);
}
