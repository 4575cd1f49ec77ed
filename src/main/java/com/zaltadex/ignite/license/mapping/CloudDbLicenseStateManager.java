/*
 * License state service whose answers all come from one injected subscription license manager.
 * Each database status query returns the same shared status whatever database is asked about:
 * LICENSED_DB_CAT_ONE_ONLY when the manager is in its enabled state, NOT_LICENSED otherwise. The
 * summary lists each license product the manager reports with zero units consumed, and allocation
 * requests are refused. The registration, residency, repository, database and license-change
 * callbacks it implements do nothing.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseServerInfoChangedListener;
import com.zaltadex.idc.vsphere.registration.VSphereRegistrationListener;
import com.zaltadex.idc.vsphere.residency.events.DatabaseResidencyUpdateEvent;
import com.zaltadex.idc.vsphere.residency.events.DatabaseResidencyUpdateListener;
import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.license.LicenseChangeEventListener;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseState;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.ignite.license.cloud.CloudDbSubscriptionLicenseManager;
import com.zaltadex.ignite.license.events.LicenseChangeEvent;
import com.zaltadex.ignite.license.exceptions.InsufficientLicenseCatgeoryAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.InvalidLicenseAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.LicenseAllocationPersistenceException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.management.LicenseAllocationRequest;
import com.zaltadex.ignite.license.management.LicenseProperties;
import com.zaltadex.ignite.license.management.LicenseSummary;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.repository.Repository;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class CloudDbLicenseStateManager  implements DatabaseServerInfoChangedListener, VSphereRegistrationListener, DatabaseResidencyUpdateListener,
        RepositoryReadyListener, DatabaseRegistrationListener, IDCListener, LicenseChangeEventListener, LicenseStateService {
    /**
     * Built once and shared by all instances and calls; getLicenseStatus returns one of these two.
     */
    private final static LicenseStatusImpl LICENSE_STATUS_DB_CAT_ONE_ONLY = new LicenseStatusImpl(LicenseState.LICENSED_DB_CAT_ONE_ONLY);
    private final static LicenseStatusImpl LICENSE_STATUS_NOT_LICENSED = new LicenseStatusImpl(LicenseState.NOT_LICENSED);

    /**
     * Spring injects the bean qualified licenseManagerDpa. The status and summary methods read
     * from it on every call, so it must be set before they run.
     */
    @Autowired
    @Qualifier("licenseManagerDpa")
    private CloudDbSubscriptionLicenseManager licenseManager;

    /**
     * Ignores its argument, like the other three overloads below; the result depends only on the
     * manager's enabled state.
     */
    @Override
    public LicenseStatus getDatabaseLicenseStatus(MonitoredDatabasePropertyProvider dbProvider) {
        return getLicenseStatus();
    }

    @Override
    public LicenseStatus getDatabaseLicenseStatus(DatabaseType dbType, String identifier) {
        return getLicenseStatus();
    }

    @Override
    public LicenseStatus getDatabaseLicenseStatus(DatabaseType dbType, Integer databaseId) {
        return getLicenseStatus();
    }

    @Override
    public LicenseStatus getDatabaseLicenseStatus(Integer databaseId) {
        return getLicenseStatus();
    }

    /**
     * Always false, and getUnitsAllocated always 0, since this class keeps no allocations.
     */
    @Override
    public boolean getLicenseOverallocationExists() {
        return false;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public int getUnitsAllocated(LicenseProduct licenseProduct) {
        return 0;
    }

    @Override
    public void submitLicenseAllocationRequest(Repository repository, LicenseAllocationRequest request, boolean useVirtualizationLicenses)
        throws InvalidLicenseAllocationRequestException, InsufficientLicenseCatgeoryAllocationRequestException, LicenseAllocationPersistenceException {
        // Every call throws, so callers cannot change allocations through this service; none of
        // the declared checked exceptions is thrown.
        throw new UnsupportedOperationException("Setting of license allocations is not supported");
    }

    @Override
    public LicenseSummary getLicenseSummary(Repository repository) throws LicenseException {
        // Maps each product-to-info entry from getAllLicenseInfo into LicenseProperties with zero
        // units consumed; a null product key would make that constructor throw
        // IllegalArgumentException.
        List<LicenseProperties> licenseProperties = licenseManager.getAllLicenseInfo().entrySet().stream()
                .map(entry -> new LicenseProperties(entry.getKey(), entry.getValue(), 0))
                .collect(Collectors.toList());

        // Applicable products and consumer list are null, over-allocation and VM allocation are
        // false, and the time is the moment of this call.
        return new LicenseSummary(licenseProperties, null, null, false, false, new Date());
    }

    private LicenseStatus getLicenseStatus() {
        return licenseManager.isEnabledState() ? LICENSE_STATUS_DB_CAT_ONE_ONLY : LICENSE_STATUS_NOT_LICENSED;
    }

    /**
     * Left empty like every callback below, so residency, vSphere, repository, server info, IDC
     * state, database registration and license change events never alter the status this class
     * reports.
     */
    @Override
    public void onDatabaseResidencyUpdate(DatabaseResidencyUpdateEvent event) {

    }

    @Override
    public void serverRegistered(VSphereServer server) {

    }

    @Override
    public void serverUnregistered(VSphereServer server) {

    }

    @Override
    public void onRepositoryReady() {

    }

    @Override
    public void databaseServerInfoCollected(Integer databaseId, DatabaseServerInfo dbServerInfo, CollectionReason reason) {

    }

    @Override
    public void idcStateChanged(IDCState oldState, IDCState newState) {

    }

    @Override
    public void databaseRegistered(Integer databaseId) {

    }

    @Override
    public void databaseUnregistrationPending(Integer databaseId) {

    }

    @Override
    public void databaseUnregistered(Integer databaseId) {

    }

    @Override
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldConnectionData, DatabaseConnectionData newConnectionData) {

    }

    @Override
    public void onLicenseChangeEvent(LicenseChangeEvent event) {

    }
}
