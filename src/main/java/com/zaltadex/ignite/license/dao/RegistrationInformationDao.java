/*
 * Declares lookups of registered database records, one by identifier or all at once, plus whether
 * any vSphere servers are registered.
 */
package com.zaltadex.ignite.license.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.util.List;

public interface RegistrationInformationDao extends RepositoryAccessingDao {
    RegisteredDatabaseRecord getDatabaseRecord(Integer identifier);
    List<RegisteredDatabaseRecord> getDatabaseRecords();
    boolean getVsphereServersRegistered();
}
