/*
 * Declares the license state operations: license status for a monitored database, allocated units
 * per product, whether any over-allocation exists, a license summary and submission of allocation
 * requests. The last two take a Repository argument, and it also extends IgniteService.
 */
package com.zaltadex.ignite.license.service;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.ignite.license.exceptions.InsufficientLicenseCatgeoryAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.InvalidLicenseAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.LicenseAllocationPersistenceException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.management.LicenseAllocationRequest;
import com.zaltadex.ignite.license.management.LicenseSummary;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.IgniteService;

public interface LicenseStateService extends IgniteService
{
    /**
     * Four overloads identify the database by its property provider, by type plus name, by type
     * plus numeric ID, or by ID alone.
     */
    public LicenseStatus getDatabaseLicenseStatus(MonitoredDatabasePropertyProvider databaseProps);

    public LicenseStatus getDatabaseLicenseStatus(DatabaseType databaseType, String databaseName);

    public LicenseStatus getDatabaseLicenseStatus(DatabaseType databaseType, Integer databaseId);

    public LicenseStatus getDatabaseLicenseStatus(Integer databaseId);

    public int getUnitsAllocated(LicenseProduct product);

    public boolean getLicenseOverallocationExists();

    public LicenseSummary getLicenseSummary(Repository repo) throws LicenseException;

    /**
     * Written without public, yet public like every interface method. Each of the three declared
     * exceptions lets callers tell an invalid request from insufficient category allocation or a
     * persistence failure.
     */
    void submitLicenseAllocationRequest(Repository repo, LicenseAllocationRequest allocationRequest, boolean bookmark)
            throws InvalidLicenseAllocationRequestException, InsufficientLicenseCatgeoryAllocationRequestException,
            LicenseAllocationPersistenceException;

}
