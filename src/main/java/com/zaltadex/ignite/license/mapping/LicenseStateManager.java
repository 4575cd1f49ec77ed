/*
 * Keeps the in-memory record of which license products each license consumer (one or more
 * registered databases) holds, and keeps it in step with registration, repoint,
 * server-information, VM-linking and license change events. Startup goes through onRepositoryReady
 * to init, which loads product totals, builds consumers from repository records, then either
 * reapplies saved allocations or performs an upgrade allocation, and only then subscribes to
 * license and registration events. Every change runs under the write side of licenseStateLock and
 * usually tries the new allocation on a cloned usage provider. That clone is saved through the
 * allocation DAO and made live only after the save succeeds. Handlers compare the over-allocation
 * flag before and after each change and notify the registered allocation state listeners only on a
 * transition.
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
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.license.LicenseCategory;
import com.zaltadex.ignite.license.LicenseChangeEventListener;
import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseManagerDpa;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseState;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.ignite.license.LicenseUnit;
import com.zaltadex.ignite.license.dao.LicenseAllocationDao;
import com.zaltadex.ignite.license.dao.RegisteredDatabaseRecord;
import com.zaltadex.ignite.license.dao.RegistrationInformationDao;
import com.zaltadex.ignite.license.events.LicenseAllocationStateChangeListener;
import com.zaltadex.ignite.license.events.LicenseChangeEvent;
import com.zaltadex.ignite.license.events.LicenseChangeEventType;
import com.zaltadex.ignite.license.exceptions.InsufficientLicenseCatgeoryAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.InvalidLicenseAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.LicenseAllocationPersistenceException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.management.LicenseAllocationRequest;
import com.zaltadex.ignite.license.management.LicenseConsumerProperties;
import com.zaltadex.ignite.license.management.LicenseProperties;
import com.zaltadex.ignite.license.management.LicenseSummary;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.ignite.license.util.LicenseManagerHelper;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.notifications.license.LicenseNotificationListener;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.Assert;

/**
 * Provides license usage/compliance state information across the entire system. 
 * <p>
 * This class uses the {@link LicenseManagerDpa} to retrieve license information
 * and then uses this information along with data captured during database/vSphere 
 * registration and database/vm residency updates to determine if an overallocated
 * condition exists. It also uses internal classes to provide more granular access 
 * to license information as required by the {@link LicenseStateService}.
 */
public class LicenseStateManager implements 
        DatabaseServerInfoChangedListener,
        VSphereRegistrationListener, 
        DatabaseResidencyUpdateListener, 
        RepositoryReadyListener, 
        DatabaseRegistrationListener,
        IDCListener,
        LicenseChangeEventListener,
        LicenseStateService {

    /**
     * Shared status objects handed to every caller of getLicenseStatus for the two outcomes that
     * need no per-database data; all callers receive the same instances, and nothing here modifies
     * them.
     */
    private static LicenseStatus UNKNOWN_LICENSE_STATUS = new LicenseStatusImpl(LicenseState.UNKNOWN);
    private static LicenseStatus NOT_LICENSED_STATUS = new LicenseStatusImpl(LicenseState.NOT_LICENSED);
    
    /**
     * Logger named by a fixed category rather than by class, so every allocation decision, warning
     * and state dump written here can be configured as one audit stream.
     */
    private static final Logger LICENSE_LOGGER = LoggerFactory.getLogger("com.zaltadex.license.audit");

    /**
     * Field injection by bean name; the public setters below write the same fields, so either the
     * container or code that builds this class by hand can supply the collaborators before init
     * runs.
     */
    @Autowired
    @Qualifier("licenseManagerDpa")
    private LicenseManagerDpa licenseManager;

    @Autowired
    @Qualifier("licenseAllocationDao")
    private LicenseAllocationDao allocationDao;

    @Autowired
    @Qualifier("registrationInformationDao")
    private RegistrationInformationDao regInfoDao;

    /**
     * Container-invoked injection method: the notification listener bean is not stored as a field
     * but registered as an allocation state listener, so it receives every over-allocation and
     * over-licensed notification alongside any listeners added later.
     */
    @Autowired
    @Qualifier("licenseNotificationListener")
    private void addLicenseNotificationListener(LicenseNotificationListener licenseNotificationListener) {
        addAllocationChangeListener(licenseNotificationListener);
    }

    /**
     * Holds product totals and which consumer holds which product. It is replaced wholesale by a
     * clone after each successful save, so code must read this field under licenseStateLock and
     * must not keep a reference to it across a change.
     */
    private LicenseUsageProvider licenseUsageProvider = new LicenseUsageProvider();
    /**
     * Maps database IDs and consumer IDs to LicenseConsumer objects. Unlike the usage provider it
     * is never cloned, so consumer additions, removals and database updates made on it remain even
     * when the allocation that goes with them fails to save.
     */
    private LicenseConsumerProvider licenseConsumerProvider = new LicenseConsumerProvider();

    /**
     * Created fair, so the lock is handed out roughly in arrival order. Handlers hold the write
     * lock and then call private getters that take the read lock; ReentrantReadWriteLock lets a
     * write holder also take the read lock, whereas asking for the write lock while holding only
     * the read lock would block forever.
     */
    private ReentrantReadWriteLock licenseStateLock = new ReentrantReadWriteLock(true);
    /**
     * Guarded by its own monitor, not by licenseStateLock, so listeners can be added or removed
     * while a license change is in progress; notification also iterates while holding this
     * monitor.
     */
    private List<LicenseAllocationStateChangeListener> allocationChangeListeners = new ArrayList<>();
    /**
     * Milliseconds since the epoch of the last handled change or successful save; zero until init
     * completes. It becomes the summary date and is handed to the allocation request exceptions as
     * the marker of the state a request was checked against.
     */
    private long lastStateChange = 0;
    
    /**
     * Read only by init, and only when no saved allocation rows exist. It is set by
     * idcStateChanged or by the package-private setter, and either has to happen before
     * onRepositoryReady to have any effect.
     */
    private boolean allocateLicensesDuringInit = false;
    
    /**
     * Each constant maps to exactly one listener callback in
     * notifyOverallocationStateChangeListeners; a new constant needs a new case there, or
     * listeners receive nothing for it.
     */
    private static enum AllocationStateChange {
        OVERALLOCATED_AT_STARTUP, 
        OVERALLOCATED_STATE_ENTERED,
        OVERALLOCATED_STATE_EXITED, 
        UNDER_LICENSED_DUE_TO_EDITION_CHANGE,
        OVER_LICENSED_DUE_TO_EDITION_CHANGE,
        OVER_LICENSED_STATE_EXITED
    }

    /**
     * Registers with the state provider during construction so that idcStateChanged can set the
     * upgrade flag before the repository-ready callback triggers init.
     */
    public LicenseStateManager() {
        IDCStateProviderService.addChangedStateListener(this);
    }

    public void setLicenseManager(LicenseManagerDpa licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setLicenseAllocationDao(LicenseAllocationDao allocationDao) {
        this.allocationDao = allocationDao;
    }

    public void setRegistrationInformationDao(RegistrationInformationDao regInfoDao) {
        this.regInfoDao = regInfoDao;
    }
    
    /**
     * Package-private way to turn on the upgrade allocation path in init without the IDC state
     * event.
     */
    void setAllocateLicensesDuringInit(boolean allocate) {
    	allocateLicensesDuringInit = allocate;
    }

    /**
     * Clears and refills the existing list instead of replacing the reference, because the list
     * object itself is the monitor used by the other listener methods and by notification. A null
     * argument leaves no listeners, and duplicates in the argument are kept as given.
     */
    public void setAllocationChangeListeners(List<LicenseAllocationStateChangeListener> allocationChangeListeners) {
        synchronized (this.allocationChangeListeners) {
            this.allocationChangeListeners.clear();
            if (allocationChangeListeners != null)
                this.allocationChangeListeners.addAll(allocationChangeListeners);
        }
    }

    /**
     * The contains check makes repeated registration of an equal listener a no-op, so a listener
     * added here more than once is still called once per change.
     */
    public void addAllocationChangeListener(LicenseAllocationStateChangeListener allocationChangeListeners) {
        synchronized (this.allocationChangeListeners) {
            if (!this.allocationChangeListeners.contains(allocationChangeListeners))
                this.allocationChangeListeners.add(allocationChangeListeners);
        }
    }

    /**
     * List.remove drops only the first equal entry; a listener supplied twice through
     * setAllocationChangeListeners stays registered once after a single removal.
     */
    public void removeAllocationChangeListener(LicenseAllocationStateChangeListener allocationChangeListeners) {
        synchronized (this.allocationChangeListeners) {
            this.allocationChangeListeners.remove(allocationChangeListeners);
        }
    }

    /*
     * Initialization
     */
    private void init() {
        // The whole startup sequence holds the write lock, so no reader sees partly loaded totals
        // or consumers. Any exception is logged at the end and swallowed; if it happens before the
        // listener registration near the end, this instance never receives license or registration
        // events.
        licenseStateLock.writeLock().lock();

        try {
            // Load Product Licenses
            Map<LicenseProduct, LicenseInfo> licenseInfo = licenseManager.getAllLicenseInfo();
            // Totals are loaded first because the upgrade path below compares required units with
            // getTotalLicenseUnits, and the over-allocation checks at the end depend on them.
            licenseUsageProvider.addProductLicenses(licenseInfo);

            for (LicenseInfo info : licenseInfo.values()) {
                LICENSE_LOGGER.info("Adding Product License: {}", info);
            }
            
            // Collect the license products whose licenses have all expired
            List<LicenseProduct> allExpiredProducts = new ArrayList<LicenseProduct>();
            
            // A product counts as fully expired only if it has at least one license and none of
            // them is unexpired. Example: license A expired and license B valid leave the product
            // usable; a product with no licenses is skipped rather than treated as expired.
            for(Map.Entry<LicenseProduct, LicenseInfo> entry : licenseInfo.entrySet()) {
                Collection<LicenseDpa> dbLicenses = entry.getValue().getLicenseDpas();
                if (dbLicenses.isEmpty())
                    continue;
                
                boolean allLicensesExpired = true;
                
                for(LicenseDpa license : dbLicenses) {
                    if (!license.isLicenseExpired()) {
                        allLicensesExpired = false;
                        break;
                    }
                }
                
                if (allLicensesExpired)
                    allExpiredProducts.add(entry.getKey());
            }            
            
            // Build the list of Database License Consumers from the current registration set in DPA
            Collection<RegisteredDatabase> databases = getRegisteredDatabases();
            // Consumers are built from repository records before saved rows are applied, because
            // each saved row is resolved to a live consumer by its ID. Databases whose consumer
            // cannot be built are only logged, and any saved rows for them are dropped below.
            for (RegisteredDatabase db : databases) {
                LicenseConsumer consumer = licenseConsumerProvider.createConsumerForRegisteredDatabase(db);
                if (consumer == null) {
                    if (!db.getServerInformationExists())
                        LICENSE_LOGGER.warn("Could not create license consumer for {} because server information does not exist.", db);
                    else
                        LICENSE_LOGGER.warn("Could not create license consumer for {}", db);
                } else
                    LICENSE_LOGGER.debug("Added or Updated License Consumer: {}", consumer);
            }

            // Load the saved allocation records and apply them to the provider
            List<LicenseAllocation> savedState = getSavedAllocationState();

            // The guard avoids walking the saved rows when debug output is off.
            if (LICENSE_LOGGER.isDebugEnabled()) {
                LICENSE_LOGGER.debug("License Allocations from Repository:");

                for (LicenseAllocation alloc : savedState) {
                    LICENSE_LOGGER.debug(alloc.toString());
                }
            }

            // Set whenever the in-memory allocation no longer matches the saved rows, so the
            // repository is rewritten once at the end instead of after each adjustment.
            boolean persistAllocationState = false;

            // Saved rows take priority: the upgrade allocation runs only when nothing was saved
            // and the upgrade flag is set. With no rows and no flag, every consumer starts
            // unlicensed.
            if (!savedState.isEmpty()) {
                // Group the saved allocations by consumer and license category
                Map<LicenseConsumer, Map<LicenseCategory, LicenseProduct>> consumerAllocations = new HashMap<LicenseConsumer, Map<LicenseCategory, LicenseProduct>>();

                // Each saved row names one consumer and one product. Rows are grouped into one
                // category-to-product map per consumer, and a later row for the same consumer and
                // category replaces the earlier one.
                for (LicenseAllocation alloc : savedState) {
                    LicenseConsumerId consumerId = alloc.getConsumerId();
                    LicenseProduct allocatedLicenseProduct = alloc.getProduct();
                    DatabaseType cType = consumerId.getDatabaseType();
                    LicenseConsumer consumer = licenseConsumerProvider.getConsumerById(consumerId);
                    
                    if (consumer == null) {
                        // Rows for consumers that no longer exist are dropped, and the flag forces
                        // a rewrite so the repository no longer carries them.
                        persistAllocationState = true;
                        LICENSE_LOGGER.info("No consumer with ID [{}] found for database type [{}]. Cannot allocate {} licenses for this ID.", 
                                new Object[] { consumerId, cType, allocatedLicenseProduct });
                        continue;
                    }
                    
                    Map<LicenseCategory, LicenseProduct> categoryAllocations = consumerAllocations.get(consumer);
                    
                    // Created lazily so a consumer gets one map however many of its rows follow.
                    if (categoryAllocations == null) {
                        categoryAllocations  = new HashMap<LicenseCategory, LicenseProduct>();
                        consumerAllocations.put(consumer, categoryAllocations);
                    }
                    
                    // If the consumer's category is now above the saved performance allocation,
                    // allocate the product the consumer requires instead.
                    if (allocatedLicenseProduct.getCategory() == LicenseCategory.DPA_DB && consumer.getLicenseKeyCategory().isClassAbove(allocatedLicenseProduct.getLicenseKeyCategory())) {
                        // Only performance rows are upgraded; VM rows are applied as saved.
                        // Example: a row holding a product whose key category ranks below the
                        // consumer's current key category is replaced by the consumer's own
                        // database product, which can exceed the available units. This branch does
                        // not set the persist flag, so the saved row only changes if another step
                        // forces a rewrite.
                        categoryAllocations.put(allocatedLicenseProduct.getCategory(), consumer.getDatabaseLicenseProduct());
                        LICENSE_LOGGER.info("For {} the license product [{}] does not match the consumers required license product [{}].  The consumer's license will be changed to match which could cause a license over allocation state if not enough licenses are available.", 
                                new Object[] { consumer, allocatedLicenseProduct, consumer.getDatabaseLicenseProduct() });                                

                        continue;
                    }
                    
                    categoryAllocations.put(allocatedLicenseProduct.getCategory(), allocatedLicenseProduct);
                }

                // All grouped allocations are applied in one call, so the provider holds the full
                // saved picture before the expiry and over-licensing checks run.
                if (!consumerAllocations.isEmpty())
                    licenseUsageProvider.licenseConsumers(consumerAllocations);

                // Now we need to check to see if any allocations exist for a license product in 
                // an expired state.  If found we need to unlicense all consumers for that product.
                
                for(LicenseProduct productLicense : allExpiredProducts) {
                    // Done after the saved rows are applied, so allocations to a product whose
                    // licenses have all expired are removed even though they were saved; each
                    // removal forces a rewrite.
                    List<LicenseConsumer> unlicensed = licenseUsageProvider.unlicenseAllConsumers(productLicense);
                    if (!unlicensed.isEmpty()) {
                        persistAllocationState = true;
                        LICENSE_LOGGER.info("Product License {} is expired. The following consumers were unlicensed as a result:", productLicense);
                        for (LicenseConsumer c : unlicensed) {
                            LICENSE_LOGGER.info(c.toString());
                        }
                    }
                }

                // Checked only on the saved-rows path; any consumer the provider reports as
                // over-licensed after the rows are reapplied triggers the edition-change
                // notification.
                if (!licenseUsageProvider.getOverLicensedConsumers().isEmpty())
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVER_LICENSED_DUE_TO_EDITION_CHANGE);
            }
            else if (allocateLicensesDuringInit) {
                // Once the result of this path is saved, later starts find saved rows and take the
                // first branch instead.
                LICENSE_LOGGER.info("Allocating licenses during init");

                // Distinguish between performance and virtualization licenses
                List<LicenseProduct> performanceProducts = new ArrayList<LicenseProduct>();
                List<LicenseProduct> virtualizationProducts = new ArrayList<LicenseProduct>();

                for (LicenseInfo info : licenseInfo.values()) {
                    // Products without effective units are left out, and every product outside the
                    // DPA_DB category is treated as a virtualization product.
                    if(info.getEffectiveLicensedUnits() > 0) {
                        LicenseProduct product = info.getLicenseProduct();
    
                        if (product.getCategory() == LicenseCategory.DPA_DB)
                            performanceProducts.add(product);
                        else
                            virtualizationProducts.add(product);
                    }
                }
                
                LICENSE_LOGGER.info("Performance licenses at upgrade: {}", performanceProducts);
                LICENSE_LOGGER.info("Virtualization licenses at upgrade: {}", virtualizationProducts);

                Map<LicenseConsumer, Map<LicenseCategory, LicenseProduct>> licenses = new HashMap<LicenseConsumer, Map<LicenseCategory, LicenseProduct>>();
                int unitsRequiredForVirtualization = 0;
                
                // All-or-nothing per performance product: it is allocated only when its total
                // units cover every consumer that can be auto-allocated and at least one unit is
                // needed. Example: 10 units against consumers needing 4, 4 and 3 (11 in all)
                // licenses none of them and logs the shortfall.
                for (LicenseProduct performanceProduct : performanceProducts) {
                    int unitsRequired = licenseConsumerProvider.getTotalUnitsRequiredExcludeConsumersThatCantAutoAllocate(performanceProduct);

                    if ((licenseUsageProvider.getTotalLicenseUnits(performanceProduct) >= unitsRequired) && unitsRequired > 0) {
                        Collection<LicenseConsumer> consumers = licenseConsumerProvider.getAllConsumersForProduct(performanceProduct);
                        
                        if (!consumers.isEmpty()) {
                            LICENSE_LOGGER.info("Upgrade Allocation: Licensing all consumers for {}", performanceProduct);
                            
                            for (LicenseConsumer consumer : consumers) {
                                // Only auto-allocatable consumers are licensed. Their required
                                // units are summed into one virtualization total across all
                                // performance products, and only for consumers able to take VM
                                // licenses.
                                if (consumer.canAutoAllocate()) {
                                    Map<LicenseCategory, LicenseProduct> consAlloc = new HashMap<LicenseCategory, LicenseProduct>();
                                    consAlloc.put(performanceProduct.getCategory(), performanceProduct);
                                    licenses.put(consumer, consAlloc);

                                    // Sum the units needed to license these consumers for virtualization
                                    if (consumer.canConsumeVmLicenses())
                                        unitsRequiredForVirtualization += consumer.getRequiredUnitCount();
                                }
                            }
                        }
                    } else
                        LICENSE_LOGGER.info("Upgrade Allocation: Insufficient units available to license all consumers for {}", performanceProduct);
                }

                // Proceed with virtualization licenses if performance licenses are being allocated
                if (!licenses.isEmpty()) {
                    // Each virtualization product is checked against the same total. Example: 6
                    // units needed and a product with 8 gives every VM-capable consumer in the map
                    // that product; a later product that also qualifies replaces the earlier one
                    // in the DPA_VM slot.
                    for (LicenseProduct virtualizationProduct : virtualizationProducts) {
                        int needed = unitsRequiredForVirtualization;

                        if (licenseUsageProvider.getTotalLicenseUnits(virtualizationProduct) >= needed && needed > 0) {
                            LICENSE_LOGGER.info("Upgrade Allocation: Licensing all applicable consumers for {}", virtualizationProduct);

                            for (Map.Entry<LicenseConsumer, Map<LicenseCategory, LicenseProduct>> licEntry : licenses.entrySet()) {
                                if (licEntry.getKey().canConsumeVmLicenses())
                                    licEntry.getValue().put(LicenseCategory.DPA_VM, virtualizationProduct);
                            }
                        } else
                            LICENSE_LOGGER.info("Upgrade Allocation: Insufficient units available to license all consumers for {}", virtualizationProduct);
                    }

                    // Both categories are applied in one call; a VM product is only ever attached
                    // to a consumer that already received a performance product above.
                    licenseUsageProvider.licenseConsumers(licenses);
                    persistAllocationState = true;
                }
            }

            // A failed save here is logged and startup continues with the in-memory allocation,
            // while the repository keeps its old rows.
            if (persistAllocationState) {
                try {
                    // Capture re-licensed state in Repository allocation data
                    persistAllocationState(licenseUsageProvider.getLicenseAllocations());
                } catch (Exception e) {
                    LICENSE_LOGGER.warn("Allocation state persist during initialization failed [{}]. This can safely be ignored.", e.toString());
                }
            }

            // Logged before notification so the audit log shows the state that triggered any
            // startup notification.
            logLicenseAllocationState();
            logOverAllocationsIfExist();

            // Check if we are over allocated
            if (licenseUsageProvider.getOverallocationExists()) {
                notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_AT_STARTUP);
            }

            // Attach to update events
            licenseManager.addLicenseEventListener(this);
            IDCStateProviderService.addDatabaseRegistrationListener(this);
            lastStateChange = System.currentTimeMillis();
            
        } catch (Exception e) {
        	// Exceptions from any step, including the DAO reads, end initialization here without
        	// being rethrown.
        	LICENSE_LOGGER.warn("Error during LicenseStateManager initialization", e);
        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }
    
    /*
     * Business Methods
     */
    private boolean getOverallocationExists() {
        // Read-locked so outside callers see a consistent value; handlers call it while already
        // holding the write lock, which the reentrant lock permits.
        licenseStateLock.readLock().lock();

        try {
             return licenseUsageProvider.getOverallocationExists();
        } finally {
            licenseStateLock.readLock().unlock();
        }
    }
    
    private boolean getOverLicensedExists() {
        // True when the usage provider reports any over-licensed consumer; the allocation request
        // path compares this before and after its change to detect leaving that state.
        licenseStateLock.readLock().lock();

        try {
            return !licenseUsageProvider.getOverLicensedConsumers().isEmpty();
        } finally {
            licenseStateLock.readLock().unlock();
        }
    }
    
    private int getProductUnitsAllocated(LicenseProduct product) {
        // Units consumed from the current provider, which after a swap reflects only the committed
        // allocation.
        licenseStateLock.readLock().lock();

        try {
            return licenseUsageProvider.getLicenseUnitsConsumed(product);
        } finally {
            licenseStateLock.readLock().unlock();
        }
    }
    
    int getTotalUnitsForProduct(LicenseProduct product) {
        // Package-private read of a product's total units under the read lock.
        licenseStateLock.readLock().lock();

        try {
            return licenseUsageProvider.getTotalLicenseUnits(product);
        } finally {
            licenseStateLock.readLock().unlock();
        }
    }

    private LicenseStatus getLicenseStatus(Integer databaseId) {
        // Three outcomes: UNKNOWN_LICENSE_STATUS when no consumer holds the database ID,
        // NOT_LICENSED_STATUS when its consumer has no database license, otherwise a fresh status
        // mapped from a key category and the VM flag.
        licenseStateLock.readLock().lock();

        try {
            LicenseConsumer consumer = null;
            LicenseStatus status = null;

            consumer = licenseConsumerProvider.getConsumerByDatabaseId(databaseId);

            if (consumer != null) {
                LicenseConsumerState state = licenseUsageProvider.getLicenseConsumerState(consumer);

                // Example: a consumer whose own key category maps to one product, but that is
                // over-licensed with another product, reports the state for the other product's
                // key category, so the status matches what it actually holds.
                if (state.isLicensedForDatabase()) {
                    LicenseKeyCategory licenseCategory = consumer.getLicenseKeyCategory();
                    
                	// If we are over-licensed, then consider the over-licensed product as the consumers
                	// license key category for purpose of deriving license status
                    if (state.isOverLicensed() && state.getDatabaseLicenseProductUsed() != null)
                    	licenseCategory = state.getDatabaseLicenseProductUsed().getLicenseKeyCategory();
                    
                    // The VM flag only refines the status of a database-licensed consumer; a
                    // consumer with a VM allocation but no database license still reports not
                    // licensed.
                    boolean licensedForVirtualization = state.isLicensedForVm();
                    status = new LicenseStatusImpl(LicenseMappingUtils.getLicenseStateForLicenseKeyCategory(licenseCategory,
                            licensedForVirtualization));
                } else
                    status = NOT_LICENSED_STATUS;
            } else
                status = UNKNOWN_LICENSE_STATUS;

            return status;

        } finally {
            licenseStateLock.readLock().unlock();
        }
    }

    private void handleDatabaseAdded(Integer databaseId) {
        // Reads the repository record, builds or updates its consumer and syncs the live provider.
        // For consumers that allow auto-allocation it then tries an allocation on a clone, which
        // becomes live only after the save succeeds.
        licenseStateLock.writeLock().lock();

        try {
            // The pre-change flag is captured under the write lock, so the before/after comparison
            // covers exactly this change.
            boolean overAllocated = getOverallocationExists();
            RegisteredDatabase newDb = getRegisteredDatabaseById(databaseId);

            if (newDb != null) {
                // A null result means no consumer could be formed; the branch at the end
                // distinguishes missing server information from other causes in its log line.
                LicenseConsumer newConsumer = licenseConsumerProvider.createConsumerForRegisteredDatabase(newDb);

                if (newConsumer != null) {
                    LICENSE_LOGGER.info("Initiating license allocation for registration of {}", newDb);

                    // Update the usage provider with the new consumer so that states are in sync
                    licenseUsageProvider.consumerUpdated(newConsumer);

                    // Only attempt an allocation if the consumer can be auto-allocated
                    if (newConsumer.canAutoAllocate()) {
                        // The attempt runs on a copy so a failed save leaves the live allocation
                        // untouched.
                        LicenseUsageProvider temp = licenseUsageProvider.cloneWithCurrentAllocation();
                        ConsumerLicensingResults results = null;
                        
                        // Prefer the DBSH/DBSHDS product when it still has free units
                        LicenseProduct dbLicenseCategoryProduct = (newConsumer.getDatabaseCollection().getLicenseKeyCategory() == LicenseKeyCategory.AZURE ? LicenseProduct.DBSHDS : LicenseProduct.DBSH); 

                        // AZURE key categories prefer DBSHDS and all others DBSH; the preferred
                        // product is forced only while it has at least one free unit. Example:
                        // DBSH with 5 total and 5 consumed falls back to the provider's own choice
                        // of product.
                        if (temp.getTotalLicenseUnits(dbLicenseCategoryProduct) > temp.getLicenseUnitsConsumed(dbLicenseCategoryProduct))
                            results = temp.attemptToLicenseConsumer(newConsumer, false, dbLicenseCategoryProduct);
                        else
                            results = temp.attemptToLicenseConsumer(newConsumer, false);
                        
                        // Gates the "now licensed" messages so the log never reports an allocation
                        // that was not saved.
                        boolean persisted = false;
                        
                        // Nothing is saved when no units were allocated; the clone is simply
                        // discarded.
                        if (results.getLicenseUnitsAllocated()) {
                            try {
                                persistAllocationState(temp.getLicenseAllocations());
                                persisted = true;
                                licenseUsageProvider = temp;
                            } catch (LicenseAllocationPersistenceException lape) {
                                LICENSE_LOGGER.warn("License allocation persistence failed while attempting "
                                        + "to allocate a license to {}. This database will not be licensed.", 
                                        newDb, lape);
                            }
                        }

                        // Per-category outcome of the attempt; ALREADY_LICENSED is reported as the
                        // server already being covered, and results not listed are not logged.
                        ConsumerLicensingResult dbResult = results.getPerformanceLicenseResult();
                        
                        switch(dbResult) {
                            case UNITS_ALLOCATED:
                                if (persisted)
                                    LICENSE_LOGGER.info("{} is now licensed for performance [productLicense= {}, licenseUnits={}, unitsConsumed= {}]", new Object[] {newDb, newConsumer.getDatabaseLicenseProduct(), newConsumer.getUnit().getDisplay(), newConsumer.getRequiredUnitCount() });
                                break;
                            case ALREADY_LICENSED:
                                LICENSE_LOGGER.info("{} did not require a performance license as it resides on a server that is already licensed for performance.", newDb);
                                break;
                            case INSUFFICIENT_UNITS:
                                LICENSE_LOGGER.info("{} could not be licensed for performance. The {} license does have sufficient {} available. [unitsRequired= {}]", new Object[] {newDb, newConsumer.getDatabaseLicenseProduct(), newConsumer.getUnit().getDisplay(), newConsumer.getRequiredUnitCount() });
                                break;
                        	default:
                        		break;
                        }

                        
                        // Same handling for the virtualization half of the attempt.
                        ConsumerLicensingResult vmResult = results.getVirtualizationLicenseResult();
                        
                        switch(vmResult) {
                        case UNITS_ALLOCATED:
                            if (persisted)
                                LICENSE_LOGGER.info("{} is now licensed for virtualization [productLicense= {}, licenseUnits={}, unitsConsumed= {}]", new Object[] {newDb, newConsumer.getVmLicenseProduct(), newConsumer.getUnit().getDisplay(), newConsumer.getRequiredUnitCount() });
                            break;
                        case ALREADY_LICENSED:
                            LICENSE_LOGGER.info("{} did not require a VM license as it resides on a server that is already licensed for virtualization.", newDb);
                            break;
                        case INSUFFICIENT_UNITS:
                            LICENSE_LOGGER.info("{} could not be licensed for virtualization. The {} license does have sufficient {} available. [unitsRequired= {}]", new Object[] {newDb, newConsumer.getVmLicenseProduct(), newConsumer.getUnit().getDisplay(), newConsumer.getRequiredUnitCount() });
                            break;
                        default:
                        	break;
                        }
                        
                        // Read from the live provider, which is the clone only if the save
                        // succeeded.
                        boolean overAllocatedPost = getOverallocationExists();

                        // The warning is written only when this registration moved the system into
                        // over-allocation, not when it was already over-allocated.
                        if (!overAllocated) {
                            if (overAllocatedPost) {
                                LICENSE_LOGGER.warn("Registration of {} caused a license "
                                        + "over-allocation. This is most likely the result "
                                        + "of more cores being detected on the server hosting this "
                                        + "database instance.", newDb);
                                logOverAllocationsIfExist();
                            }
                        }

                        // Listeners hear only about transitions; a change that leaves the flag as
                        // it was sends nothing.
                        if (overAllocated != overAllocatedPost) {
                            if (overAllocatedPost)
                                notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_ENTERED);
                            else
                                notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_EXITED);
                        }

                        // Updated only when an allocation was attempted; registrations that cannot
                        // be auto-allocated leave the timestamp alone.
                        lastStateChange = System.currentTimeMillis();
                    } else 
                        LICENSE_LOGGER.info("Did not attempt to license {} because edition was {}.", newDb, newConsumer.getDatabaseCollection().getDatabaseEdition());
                } else {
                    if (!newDb.getServerInformationExists())
                        LICENSE_LOGGER.warn("Could not create license consumer for {} because server information does not exist.", newDb);
                    else
                        LICENSE_LOGGER.warn("Could not create license consumer for {}", newDb);
                }

            } else
                LICENSE_LOGGER.warn("Received database registration event but database not found in Repository [id={}]", databaseId);

        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    private void handleDatabaseRemoved(Integer databaseId) {
        // Finds the consumer and detaches the database. If other databases remain, the consumer
        // keeps its licenses; otherwise the consumer is unlicensed, saved and removed. The
        // over-allocation flag is compared and listeners are notified at the end.
        licenseStateLock.writeLock().lock();

        try {
            boolean overAllocated = getOverallocationExists();
            LicenseConsumer consumer = licenseConsumerProvider.getConsumerByDatabaseId(databaseId);

            if (consumer != null) {
                
                // Instance based consumers keep their database; for the others
                // the database is removed from the consumer here.
                RegisteredDatabase db = null;
                boolean consumerClone = false;
                
                // An InstanceBasedLicenseConsumer stands for this one database, so it is not
                // detached first and always takes the unlicense-and-remove path; other consumers
                // are detached first to see whether databases remain.
                if (consumer instanceof InstanceBasedLicenseConsumer) {
                    consumerClone = true;
                    db = ((InstanceBasedLicenseConsumer) consumer).getDatabase();
                }                    
                else
                    db = consumer.removeRegisteredDatabase(databaseId);
                
                // Null means the consumer did not list this database ID, which ends in the warning
                // further down.
                if (db != null) {
                    LICENSE_LOGGER.info("Initiating license de-allocation due to unregistration of {}", db);
                    
                    // If we still have databases, keep the consumer's licenses.
                    if (consumer.getRegisteredDatabaseCount() != 0 && !consumerClone) {
                        // Other databases remain, so the allocation is kept; the usage provider is
                        // not changed and only a log line is written when the consumer is
                        // licensed.
                        LicenseConsumerState consumerState = licenseUsageProvider.getLicenseConsumerState(consumer);
                        
                        if (consumerState.isLicensedForDatabase())
                            LICENSE_LOGGER.info("No licenses were de-allocated as registered databases on {} are currently licensed.", consumer);
                    }
                    else
                    {                        
                        // The detached database is put back so the state lookup and unlicense
                        // below see the consumer as it was while licensed; it is detached again
                        // after the unlicense.
                        if (!consumerClone)
                            consumer.addRegisteredDatabase(db);

                        // Captured before unlicensing because the log lines below report which
                        // categories and product were freed.
                        LicenseConsumerState state = licenseUsageProvider.getLicenseConsumerState(consumer);
                        boolean performanceAllocToBeDeallocated = state.isLicensedForDatabase();
                        boolean vmAllocToBeDeallocated = state.isLicensedForVm();
                        
                        boolean unlicensed = false;

                        // DBSH and DBSHDS allocations are released by naming the product; for
                        // other products the provider decides which allocation to release.
                        LicenseProduct resolvedPerformanceProduct = state.getDatabaseLicenseProductUsed();
                        
                        if (resolvedPerformanceProduct == LicenseProduct.DBSH || resolvedPerformanceProduct == LicenseProduct.DBSHDS)
                            unlicensed = licenseUsageProvider.unlicenseConsumer(consumer, false, resolvedPerformanceProduct);
                        else
                            unlicensed = licenseUsageProvider.unlicenseConsumer(consumer, false);

                        // Saved straight from the live provider; a failed save is only logged and
                        // the in-memory unlicense stands.
                        if (unlicensed) {
                            if (performanceAllocToBeDeallocated)
                                LICENSE_LOGGER.info("Performance license de-allocated due to unregistration of {} [productLicense={}, licenseUnits={}, unitsDeallocated= {}]", new Object[] {db, state.getDatabaseLicenseProductUsed(), consumer.getUnit().getDisplay(), consumer.getRequiredUnitCount() });
                            if (vmAllocToBeDeallocated)
                                LICENSE_LOGGER.info("VM license de-allocated due to unregistration of {} [productLicense={}, licenseUnits={}, unitsDeallocated= {}]", new Object[] {db, state.getVmLicenseProductUsed(), consumer.getUnit().getDisplay(), consumer.getRequiredUnitCount() });

                            try {
                                persistAllocationState(licenseUsageProvider.getLicenseAllocations());
                            } catch (LicenseAllocationPersistenceException lape) {
                                LICENSE_LOGGER.warn("License allocation persistence failed while "
                                        + "de-allocating license(s) from {}. "
                                        + "This can safely be ignored.", db, lape);
                            }
                        }
                        
                        // For an InstanceBasedLicenseConsumer this is the first detachment; for
                        // other consumers it undoes the re-add above.
                        consumer.removeRegisteredDatabase(databaseId); // Keep our model consistent
                        // The key category passed along comes from the removed database, not from
                        // the consumer.
                        licenseConsumerProvider.removeConsumer(consumer.getConsumerIdentifier(), db.getLicenseKeyCategory());
                    }

                    boolean overAllocatedPost = getOverallocationExists();

                    // Logged only when this removal ended an over-allocation.
                    if (overAllocated) {
                        if (!overAllocatedPost)
                            LICENSE_LOGGER.warn("Unregistration of {} and the resulting "
                                    + "deallocation of licenses returned the "
                                    + "system to a state of license compliance.", db);
                    }

                    // Runs even when nothing was unlicensed, so a lingering over-allocation is
                    // repeated in the audit log after every unregistration.
                    logOverAllocationsIfExist();

                    if (overAllocated != overAllocatedPost) {
                        if (overAllocatedPost)
                            notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_ENTERED);
                        else
                            notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_EXITED);
                    }

                    lastStateChange = System.currentTimeMillis();
                } else {
                    LICENSE_LOGGER.warn("Database unregistration event received "
                            + "for database ID [{}. "
                            + "This database did not previously exist as a license consumer.", databaseId);
                }
            } else {
                LICENSE_LOGGER.warn("Database unregistration event received "
                        + "for database ID [{}. "
                        + "This database was not previously associated with any license consumers.", databaseId);
            }

        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    /**
     * Handles a database repoint or a server information update. Instance based databases
     * are treated as edition changes; instance group based databases may also change consumer.
     */
    private void handleDatabaseUpdated(Integer databaseId, String databaseName) {
        // Databases licensed per instance go straight to handleEditionChange. Instance-group
        // databases compare the repository record with the copy held by the consumer provider and
        // then refresh that copy, handle an edition change, or move the database to a new consumer
        // and re-license it. Any other unit throws, which the event callbacks catch and log.
        licenseStateLock.writeLock().lock();

        try {
            final RegisteredDatabase updatedDatabase = getRegisteredDatabaseById(databaseId);

            if (updatedDatabase == null) {
                LICENSE_LOGGER.warn("Received database update event but database not found in Repository [id={}, name={}]", databaseId, databaseName);
                return;
            }

            // The unit comes from the database type and decides how consumers group databases.
            LicenseUnit unit = LicenseMappingUtils.getLicenseUnitForDatabaseType(updatedDatabase.getDatabaseType());
            
            if (unit == LicenseUnit.INSTANCES) {
                handleEditionChange(updatedDatabase);
                return;
            } else if (unit != LicenseUnit.INSTANCE_GROUP) {
                throw new UnsupportedOperationException("Unknown License Unit [" + unit + "].");
            }
            
            // Cache the over-allocation state before any changes are made.
            boolean overAllocatedPre = getOverallocationExists();
            
            // Read before any change; these two flags decide whether the database is re-licensed
            // for performance and for virtualization on its new consumer.
            LicenseState currentState = getLicenseStatus(databaseId).getLicenseState();
            boolean performance = currentState.isLicensedForPerformance();
            boolean virtualization = currentState.isLicensedForVirtualization();

            // Compare the fields that identify the consumer:
            //      server/instance information present
            //      server name
            //      instance name
            //      database edition
            RegisteredDatabase serverData = licenseConsumerProvider.getDatabaseById(databaseId);
            
            // The stored copy is the database as last seen by the consumer model. No stored copy,
            // missing server or instance information, or a different server name, instance name or
            // edition enters the change path. Example: same server and instance with a new edition
            // enters it, and the identifier check then sends it to handleEditionChange.
            if (serverData == null || 
                    !updatedDatabase.getServerInstanceInformationExists() 
                    || !updatedDatabase.getServerName().equals(serverData.getServerName())
                    || !updatedDatabase.getInstanceNameOnly().equals(serverData.getInstanceNameOnly())
                    || updatedDatabase.getDatabaseEdition() != serverData.getDatabaseEdition()) {
                
                //
                // Either the server/instance changed (this could be by repoint only) which means identifier change,
                // or it is just an 'edition' change
                //
                
                LicenseConsumer consumer = licenseConsumerProvider.getConsumerByDatabaseId(databaseId);
                // Reference identifier built from the fresh server and instance names; if it
                // equals the current consumer's identifier, the database did not move and only its
                // edition changed.
                LicenseConsumerId referenceId = LicenseConsumerId.createInstanceGroupBasedConsumerId(updatedDatabase.getDatabaseType(), 
                        updatedDatabase.getServerName(), updatedDatabase.getInstanceNameOnly());
                
                // Entered when the identifier differs or when there is no consumer or no reference
                // ID; with no consumer, nothing further happens besides the over-allocation
                // comparison below.
                if (consumer == null || referenceId == null || !(consumer.getConsumerIdentifier().equals(referenceId))) {
                    
                    if (consumer != null) { // identifier no longer matches
                    
                        // Consumer for the database's new identity; null means one could not be
                        // formed and only a warning is logged.
                        LicenseConsumer tempConsumer = licenseConsumerProvider.createConsumerForRegisteredDatabase(updatedDatabase);
                        
                        if (tempConsumer != null) {
                            boolean licenseAllocationChanged = false;
                            boolean categoryChg = false;
                            // Captured before the database is detached, since the old consumer's
                            // edition status and key category decide whether this move counts as a
                            // category change.
                            boolean wasIG = consumer.isEditionCollected();
                            LicenseKeyCategory oldCategory = consumer.getLicenseKeyCategory();
                            // Starts from the product the old key category calls for and switches
                            // to the product really held when over-licensed, so a later release
                            // targets what is actually allocated.
                            LicenseProduct oldPerformanceProduct = LicenseManagerHelper.getDatabaseLicenseProduct(oldCategory);
                            
                            // When over-licensed, use the product actually allocated.
                            LicenseConsumerState oldState = licenseUsageProvider.getLicenseConsumerState(consumer);
                            
                            if (oldState.isOverLicensed())
                                oldPerformanceProduct = oldState.getDatabaseLicenseProductUsed();
                        
                            LICENSE_LOGGER.info("Server change detected for {} [previousConsumer={}]", updatedDatabase, consumer);
                            
                            // A category change is either a different key category or a move from
                            // a consumer without a collected edition to one with it.
                            if (tempConsumer.getLicenseKeyCategory() != oldCategory || (!wasIG && tempConsumer.isEditionCollected()))    // Checks the edition based upon the CURRENT collection
                                categoryChg = true;
                            
                            // Remove the updated DB from it's current consumer
                            // This scenario will trigger the following
                            // (a) Server Change where this database is the only registered one on the Current Consumer.  In this case the consumer needs to de-allocated and the allocation released
                            // (b) Server Change to an existing consumer that already has performance allocations - in which case pre-existing state is OK
                            // (c) Server Change to an existing consumer that does not have and allocations and this consumer can be allocated - in which case an allocation will be attempted
                            // (d) Edition Change where different additional unlicensing may be required
                            
                            consumer.removeRegisteredDatabase(databaseId);
                            
                            // Check Scenario: A
                            
                            if (serverData != null && consumer.getRegisteredDatabaseCount() == 0) {
                                // Scenario A, the database was the old consumer's last one: it is
                                // re-added briefly so the unlicense sees the consumer as licensed,
                                // then detached again and the consumer is removed.
                                consumer.addRegisteredDatabase(serverData);
                                                      
                                // Any release marks the allocation as changed so it is saved
                                // below.
                                if (licenseUsageProvider.unlicenseConsumer(consumer, false)) {
                                    licenseAllocationChanged = true;
                                    LICENSE_LOGGER.info("Licenses de-allocation from {} as no registered databases currently exist on server.", consumer);
                                }
                                
                                consumer.removeRegisteredDatabase(databaseId);  // keep model consistent with data
                                licenseConsumerProvider.removeConsumer(consumer.getConsumerIdentifier(), serverData.getLicenseKeyCategory());
                                LICENSE_LOGGER.info("Consumer {} has been removed.", consumer);
                            }  
                            
                            // Check Scenario: D
                            
                            if (!performance && (!categoryChg || wasIG)) {
                                // Not licensed for performance and no edition collection
                                // change: nothing to allocate.
                            } 
                            else if (categoryChg) {                                                             
                                
                                // Reset because the helper below saves on its own. If it saves,
                                // the save includes the scenario A release, since its clone is
                                // taken from the live provider; otherwise that release stays in
                                // memory only.
                                licenseAllocationChanged = false;
                                
                                // Done on the live provider with its result ignored: the new
                                // consumer first receives the old product, which the helper
                                // releases again on its clone when the database was performance
                                // licensed.
                                if (performance)
                                    licenseUsageProvider.attemptToLicenseConsumer(tempConsumer, false, oldPerformanceProduct);
                                
                                // Decides whether the new key category can be licensed, or whether
                                // the database ends unlicensed or stays over-licensed, and sends
                                // the matching edition-change notification.
                                handleEditionChangeWithInstanceGroupChange(updatedDatabase, wasIG, oldCategory, oldPerformanceProduct, performance);
                            }
                            else {
                                // License the new consumer with the same categories as before.
                                
                                Map<LicenseConsumer, Map<LicenseCategory, LicenseProduct>> consumerProductMap = new HashMap<LicenseConsumer, Map<LicenseCategory, LicenseProduct>>();

                                // Same categories as before on the new consumer: the performance
                                // product comes from the new consumer's key category, and a VM
                                // product is added only if the database was VM licensed before.
                                Map<LicenseCategory, LicenseProduct> categoryProductMap = new HashMap<LicenseCategory, LicenseProduct>();
                                categoryProductMap.put(LicenseCategory.DPA_DB, tempConsumer.getDatabaseLicenseProduct());
                                
                                if (virtualization)
                                    categoryProductMap.put(LicenseCategory.DPA_VM, tempConsumer.getVmLicenseProduct());
                                
                                consumerProductMap.put(tempConsumer, categoryProductMap);
                                
                                // A true result means the provider changed, which triggers the
                                // save below.
                                if (licenseUsageProvider.licenseConsumers(consumerProductMap)) {
                                    licenseAllocationChanged = true;
                                    
                                    LICENSE_LOGGER.info("{} is currently licensed for Performance", updatedDatabase);
                                    
                                    if (virtualization)
                                        LICENSE_LOGGER.info("{} is currently licensed for Virtualization", updatedDatabase);
                                }
                            }

                            // Saved straight from the live provider; a failed save is only logged.
                            if (licenseAllocationChanged) {
                                try {
                                    persistAllocationState(licenseUsageProvider.getLicenseAllocations());
                                } catch (LicenseAllocationPersistenceException lape) {
                                    LICENSE_LOGGER.warn("License allocation persistence failed while re-allocating "
                                            + "license(s) for {} due to a database update. "
                                            + "This can safely be ignored.", updatedDatabase, lape);
                                }
                            }

                            // Warns only when this move created the over-allocation.
                            if (!overAllocatedPre) {
                                if (getOverallocationExists()) {
                                    LICENSE_LOGGER.warn("Server changes detected for {} caused a license "
                                            + "over-allocation. This is most likely the result of "
                                            + "more cores being detected on the server hosting this "
                                            + "database instance.", updatedDatabase);
                                }
                            }

                            logOverAllocationsIfExist();
                        }   
                        else {
                        	if (updatedDatabase.getServerInformationExists())
                        		LICENSE_LOGGER.warn("Could not create license consumer for {} because server/instance information does not exist.", updatedDatabase);
                        	else
                        		LICENSE_LOGGER.warn("Could not create license consumer for {}", updatedDatabase);
                        }
                    }
                }      
                else {
                    // Same identity, so only the edition changed.
                    handleEditionChange(updatedDatabase);
                }

                boolean overAllocatedPost = getOverallocationExists();

                if (overAllocatedPre != overAllocatedPost) {
                    if (overAllocatedPost) {
                        notifyOverallocationStateChangeListeners(
                                AllocationStateChange.OVERALLOCATED_STATE_ENTERED);
                    } else {
                        notifyOverallocationStateChangeListeners(
                                AllocationStateChange.OVERALLOCATED_STATE_EXITED);
                    }
                }

                lastStateChange = System.currentTimeMillis();
            }
            else { // Server, instance name and edition have not changed
                // Nothing identifying changed, so only the stored copy is refreshed and
                // allocations are untouched.
                LicenseConsumer consumer = licenseConsumerProvider.getConsumerByDatabaseId(databaseId);
                consumer.updateRegisteredDatabase(updatedDatabase);
            }

        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    /**
     * Called from handleDatabaseUpdated while it holds the write lock; it takes no lock itself.
     * The consumer is looked up again by database ID, so it is the one the database belongs to
     * after the move.
     */
    private void handleEditionChangeWithInstanceGroupChange(
            RegisteredDatabase db,
            boolean oldDBWasIG,
            LicenseKeyCategory oldDBCategory,
            LicenseProduct oldDBProduct,
            boolean databaseWasPreviouslyPerformanceLicensed) {
        
        // Any change (edition or instance) which can potentially free up units
        // is handled by first de-allocating the existing allocations for the database.
        
        RegisteredDatabase oldDatabase = db;
        // The key category here is the database's current one, taken from the fresh repository
        // record.
        LicenseKeyCategory newDbCategory = oldDatabase.getLicenseKeyCategory(); 
        Integer refConsumerId = oldDatabase.getId();
        
        LicenseConsumer newConsumer = licenseConsumerProvider.getConsumerByDatabaseId(refConsumerId);
        
        // Work is done only when the key category differs from the old one or the old consumer had
        // no collected edition.
        if (newConsumer != null && ((oldDBCategory != newDbCategory) || !oldDBWasIG)) {
            // And only when the database was performance licensed before, or the old consumer had
            // no collected edition.
            if (databaseWasPreviouslyPerformanceLicensed || !oldDBWasIG ) {
                LicenseUsageProvider temp = licenseUsageProvider.cloneWithCurrentAllocation();

                // The old product is released on the clone first so its units count as free for
                // the new attempt; false means the release is not limited to VM.
                if (databaseWasPreviouslyPerformanceLicensed)
                    temp.unlicenseConsumer(newConsumer, false, oldDBProduct);
                
                boolean allocated;
                
                // A successful attempt is saved and the clone becomes live.
                allocated = temp.attemptToLicenseConsumer(newConsumer, false).getLicenseUnitsAllocated();

                if (allocated) {
                    try {
                        persistAllocationState(temp.getLicenseAllocations());
                        licenseUsageProvider = temp;
                        LICENSE_LOGGER.info(
                                "{} is now licensed for performance [productLicense= {}, licenseUnits={}, unitsConsumed= {}]",
                                new Object[] { db,
                                        newConsumer.getDatabaseLicenseProduct(),
                                        newConsumer.getUnit().getDisplay(),
                                        newConsumer.getRequiredUnitCount() });
                    } catch (LicenseAllocationPersistenceException lape) {
                        LICENSE_LOGGER.warn(
                                "License allocation persistence failed while attemping "
                                        + "to allocate a license to {}. This database will not be licensed.",
                                db, lape);
                    }
                } else if (databaseWasPreviouslyPerformanceLicensed) {
                    // The attempt failed after the old product was released. If the new key
                    // category ranks above the old one, the release is saved and the database ends
                    // unlicensed with an under-licensed notification; otherwise the clone is
                    // discarded, the old allocation stays, and listeners hear the database is
                    // over-licensed. If it was not licensed before, nothing is saved.
                    if (newDbCategory.isClassAbove(oldDBCategory)) {
                        try {
                            persistAllocationState(temp.getLicenseAllocations());
                            licenseUsageProvider = temp;
                            LICENSE_LOGGER
                                    .info("Due to not enough licenses for edition change, "
                                            + "{} has been unlicensed for performance "
                                            + "[productLicense= {}, licenseUnits={}, unitsConsumed= {}]",
                                            new Object[] {
                                                    db,
                                                    newConsumer
                                                            .getDatabaseLicenseProduct(),
                                                    newConsumer.getUnit()
                                                            .getDisplay(),
                                                    newConsumer
                                                            .getRequiredUnitCount()});
                            notifyOverallocationStateChangeListeners(AllocationStateChange.UNDER_LICENSED_DUE_TO_EDITION_CHANGE);
                        } catch (LicenseAllocationPersistenceException lape) {
                            LICENSE_LOGGER
                                    .warn("License allocation persistence failed while attemping "
                                            + "to allocate a license to {}. "
                                            + "This database will not be licensed.",
                                            db, lape);
                        }
                    }
                    else {
                        LICENSE_LOGGER.info("Due to not enough appropriate licenses for edition "
                                        + "change, {}, you will continue to be overlicensed "
                                        + "for performance [productLicense= {}, "
                                        + "licenseUnits={}, unitsConsumed= {}]",
                                        new Object[] {
                                                db,
                                                newConsumer
                                                        .getDatabaseLicenseProduct(),
                                                newConsumer.getUnit()
                                                        .getDisplay(),
                                                newConsumer
                                                        .getRequiredUnitCount() });
                        notifyOverallocationStateChangeListeners(AllocationStateChange.OVER_LICENSED_DUE_TO_EDITION_CHANGE);
                    }
                }
            }
        }
    }

    /**
     * Runs with the write lock already held by handleDatabaseUpdated. It compares the edition
     * stored in the consumer model with the fresh record and moves the consumer between category
     * collections. For a change it re-licenses on a clone by releasing the old product and trying
     * again.
     */
    private void handleEditionChange(final RegisteredDatabase db) {
        Integer refConsumerId = db.getId();
        // Read before the stored copy is refreshed; getLicenseStatus takes the read lock, which
        // the caller's write lock allows.
        boolean previouslyAllocated = getLicenseStatus(refConsumerId).getLicenseState().isLicensedForPerformance();
        LicenseKeyCategory dbCat = db.getLicenseKeyCategory(); 
        
        LicenseConsumer consumer = licenseConsumerProvider.getConsumerByDatabaseId(refConsumerId);

        if (consumer != null) {
            // The old category must be read here, before updateRegisteredDatabase replaces the
            // stored copy.
            final LicenseKeyCategory oldDatabaseCategory = licenseConsumerProvider.getDatabaseById(refConsumerId).getLicenseKeyCategory();
            LicenseProduct existingLicense = LicenseManagerHelper.getDatabaseLicenseProduct(oldDatabaseCategory);
            final LicenseConsumerState consumerState = licenseUsageProvider.getLicenseConsumerState(consumer);
            
            // When over-licensed, use the product actually allocated.
            if (consumerState.isOverLicensed()) 
                 existingLicense = consumerState.getDatabaseLicenseProductUsed();
            
            // Keeps the consumer provider's grouping by key category in line with the new edition.
            if (dbCat != oldDatabaseCategory) {
                licenseConsumerProvider.updateConsumerCollection(oldDatabaseCategory, dbCat, consumer);
            }
            
            //
            // For edition changes we de-allocate and re-allocate so that an edition
            // change which frees up capacity is reflected.  Only do this work if the
            // category changed or the edition was not yet collected, and the database
            // was previously licensed or the edition was not yet collected.
            //
                  
            if ((dbCat != oldDatabaseCategory || !consumer.isEditionCollected())
                && (previouslyAllocated || !consumer.isEditionCollected())) {
        
                // Update the registered database in the consumer to use the latest edition
                // before the allocation attempt on the cloned provider.
                consumer.updateRegisteredDatabase(db);
                // The stored copy was refreshed just before this, so the clone's attempt sees the
                // new edition.
                LicenseUsageProvider temp = licenseUsageProvider.cloneWithCurrentAllocation();
                // Releasing the old product on the clone frees its units for the retry.
                if (previouslyAllocated)
                    temp.unlicenseConsumer(consumer, false, existingLicense);

                // False asks for a full attempt rather than a VM-only one.
                boolean allocated = temp.attemptToLicenseConsumer(consumer, false).getLicenseUnitsAllocated();
                
                if (allocated) {
                    try {
                        persistAllocationState(temp.getLicenseAllocations());
                        licenseUsageProvider = temp;
                        LICENSE_LOGGER.info(
                                "{} is now licensed for performance [productLicense= {}, licenseUnits={}, unitsConsumed= {}]",
                                new Object[] { db,
                                        consumer.getDatabaseLicenseProduct(),
                                        consumer.getUnit().getDisplay(),
                                        consumer.getRequiredUnitCount() });
                    } catch (LicenseAllocationPersistenceException lape) {
                        LICENSE_LOGGER.warn(
                                "License allocation persistence failed while attemping "
                                        + "to allocate a license to {}. This database will not be licensed.",
                                db, lape);
                    }
                } else if (previouslyAllocated) {
                    // The allocation failed; if the category went up the database stays unlicensed
                    if (dbCat.isClassAbove(oldDatabaseCategory)) {
                        // Same rule as for instance groups: a key category that ranks higher but
                        // cannot be covered leaves the database unlicensed and saved that way;
                        // otherwise the old allocation is kept and the database stays
                        // over-licensed.
                        try {
                            persistAllocationState(temp.getLicenseAllocations());
                            licenseUsageProvider = temp;
                            LICENSE_LOGGER
                                    .info("Due to not enough licenses for edition change, "
                                            + "{} has been unlicensed for performance "
                                            + "[productLicense= {}, licenseUnits={}, unitsConsumed= {}]",
                                            new Object[] {
                                                    db,
                                                    consumer
                                                            .getDatabaseLicenseProduct(),
                                                    consumer.getUnit()
                                                            .getDisplay(),
                                                    consumer
                                                            .getRequiredUnitCount() });
                            notifyOverallocationStateChangeListeners(AllocationStateChange.UNDER_LICENSED_DUE_TO_EDITION_CHANGE);
                        } catch (LicenseAllocationPersistenceException lape) {
                            LICENSE_LOGGER
                                    .warn("License allocation persistence failed while attemping "
                                            + "to allocate a license to {}. "
                                            + "This database will not be licensed.",
                                            db, lape);
                        }
                    }
                    else {
                        LICENSE_LOGGER.info("Due to not enough appropriate licenses for edition "
                                + "change, {}, you will continue to be overlicensed "
                                + "for performance [productLicense= {}, "
                                + "licenseUnits={}, unitsConsumed= {}]",
                                new Object[] {
                                        db,
                                        consumer
                                                .getDatabaseLicenseProduct(),
                                        consumer.getUnit()
                                                .getDisplay(),
                                        consumer
                                                .getRequiredUnitCount() });
                        notifyOverallocationStateChangeListeners(AllocationStateChange.OVER_LICENSED_DUE_TO_EDITION_CHANGE);
                    }
                }
            }
            // Always applied, so the stored copy matches the repository even when no re-licensing
            // was needed.
            consumer.updateRegisteredDatabase(db);
        }        
    }

    /**
     * Runs without licenseStateLock; each matching database goes through the residency handler,
     * which takes the write lock per database. Example: a database the repository no longer links
     * to a VM, while the consumer model still does, is treated as newly unlinked.
     */
    private void handleVSphereServerUnregistered() {
        Collection<RegisteredDatabase> databases = getRegisteredDatabases();

        for (RegisteredDatabase db : databases) {
            if (!db.isLinkedToVirtualMachine()) {
                Integer dbId = db.getId();
                LicenseConsumer consumer = licenseConsumerProvider.getConsumerByDatabaseId(dbId);
                // The model's copy of the database still carries the VM link recorded before the
                // server was removed.
                RegisteredDatabase regDb = consumer.getDatabaseCollection().getRegistedDatabaseById(dbId);
                if (regDb.isLinkedToVirtualMachine()) {
                    handleDatabaseVmResidencyUpdate(db);
                }
            }
        }
    }

    /**
     * Resolves the ID to a fresh repository record; a missing record reaches the other overload as
     * null and only logs a warning.
     */
    private void handleDatabaseVmResidencyUpdate(Integer databaseId) {
        // Entry point for database/VM residency update event processing.
        handleDatabaseVmResidencyUpdate(getRegisteredDatabaseById(databaseId));
    }

    private void handleDatabaseVmResidencyUpdate(RegisteredDatabase db) {
        // Compares the model's stored copy with the fresh record to detect linking or unlinking,
        // adjusts only the VM allocation on a clone, saves it, and swaps the clone in on success.
        licenseStateLock.writeLock().lock();

        try {
            if (db != null) {
                Integer originatingDbId = db.getId();
                LICENSE_LOGGER.info("Initiating license (de)allocation due to VM linking change for {}", db);
                LicenseConsumer consumer = licenseConsumerProvider.getConsumerByDatabaseId(originatingDbId);

                if (consumer != null) {
                    // Snapshot the over-allocation state before any changes.
                    boolean overAllocatedPre = getOverallocationExists();

                    // The old copy must be fetched before the next line overwrites it, because
                    // comparing old and new VM linkage decides the action.
                    RegisteredDatabase db2 = consumer.getDatabaseCollection().getRegistedDatabaseById(originatingDbId);
                    consumer.updateRegisteredDatabase(db); // keep model consistent with data

                    if (db2 != null) {
                        boolean licenseAllocationChanged = false;
                        boolean deallocateFromVm = false;
                        boolean allocateToVm = false;
                        
                        LicenseUsageProvider temp = licenseUsageProvider.cloneWithCurrentAllocation();
                        
                        // Newly linked: a VM-only attempt is made unless the consumer's
                        // performance product is DBSH, in line with the allocation request path,
                        // which never adds a VM product next to DBSH. A database that moved from
                        // one VM to another changes nothing.
                        if (db.isLinkedToVirtualMachine()) {
                            if (!db2.isLinkedToVirtualMachine()) {
                                if (licenseUsageProvider.getLicenseConsumerState(consumer).getDatabaseLicenseProductUsed() != LicenseProduct.DBSH) {
                                    
                                    ConsumerLicensingResults vsresults = temp.attemptToLicenseConsumer(consumer, true);
                                    allocateToVm = vsresults.getLicenseUnitsAllocated();
                                    
                                    if (!allocateToVm) {
                                        
                                        if (vsresults.getVirtualizationLicenseResult() == ConsumerLicensingResult.ALREADY_LICENSED)
                                            LICENSE_LOGGER.info("{} did not require a VM license as it resides on a server that is already licensed for virtualization.", db);
                                            else if (vsresults.getVirtualizationLicenseResult() == ConsumerLicensingResult.INSUFFICIENT_UNITS)
                                            LICENSE_LOGGER.info("{} could not be licensed for virtualization. The {} license does have sufficient {} available. [unitsRequired= {}]", new Object[] {db, consumer.getVmLicenseProduct(), consumer.getUnit().getDisplay(), consumer.getRequiredUnitCount() });    
                                    }
                                }                                    
                            }
                            else
                                LICENSE_LOGGER.info("No license allocation change as database was not newly linked to VM (i.e., it was previously linked to another VM).");
                        }
                        else {
                            // Unlinked: if the consumer can no longer take VM licenses, only its
                            // VM allocation is released on the clone; otherwise, as the log line
                            // states, the server is still VM licensed and nothing changes.
                            if (!consumer.canConsumeVmLicenses()) {     

                                // Unlicense for virtualization only
                                deallocateFromVm = temp.unlicenseConsumer(consumer, true);
                                
                                if (!deallocateFromVm) {
                                    LICENSE_LOGGER.info("No license allocation change as database was not licensed for virtualization.");  // Database state is unchanged
                                }
                            }
                            else
                                LICENSE_LOGGER.info("{} did not require a VM license as it resides on a server that is already licensed for virtualization.", db);
                        }
                        
                        // At most one of the two can be true, since they are set on opposite
                        // branches.
                        licenseAllocationChanged = allocateToVm || deallocateFromVm;
               
                        if (licenseAllocationChanged) {
                            try {
                                persistAllocationState(temp.getLicenseAllocations());
                                licenseUsageProvider = temp;
                                if (allocateToVm)
                                    LICENSE_LOGGER.info("{} is now licensed for virtualization [productLicense= {}, licenseUnits={}, unitsAllocated= {}]", new Object[] {db, consumer.getVmLicenseProduct(), consumer.getUnit().getDisplay(), consumer.getRequiredUnitCount() });
                                else
                                    LICENSE_LOGGER.info("{} is no longer licensed for virtualization [productLicense= {}, licenseUnits={}, unitsDeallocated= {}]", new Object[] {db, consumer.getVmLicenseProduct(), consumer.getUnit().getDisplay(), consumer.getRequiredUnitCount() });
                            } catch (LicenseAllocationPersistenceException lape) {
                                // The warning wording depends on the direction of the failed
                                // change; the live provider keeps its old allocation.
                                String warning = "License allocation persistence failed "
                                        + "while updating VM license allocation "
                                        + "due to a database/VM residency change for "
                                        + db + ".";
                                if (allocateToVm) {
                                    warning += " This database will not be licensed "
                                            + "for virtualization.";
                                } else {
                                    warning += " VM licenses for this database were not de-allocated.";
                                }
                                LICENSE_LOGGER.warn(warning, lape);
                            }
                        }

                        // Logged only when this change ended an over-allocation.
                        if (overAllocatedPre) {
                            if (!getOverallocationExists()) {
                                LICENSE_LOGGER.warn("VM linking state change for {} and the resulting "
                                        + "deallocation of VM licenses returned the "
                                        + "system to  a state of license compliance.", db);
                            }
                        }

                        logOverAllocationsIfExist();

                        lastStateChange = System.currentTimeMillis();
                    }

                    // Checked even when the model had no stored copy, in which case no allocation
                    // changed.
                    boolean overAllocatedPost = getOverallocationExists();

                    if (overAllocatedPre != overAllocatedPost) {
                        if (overAllocatedPost)
                            notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_ENTERED);
                        else
                            notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_EXITED);
                    }
                } else
                    LICENSE_LOGGER.warn("Database-VM Linking Event: No license consumer found for {}", db);
            } else {
                String msg = "Received Database/VM residency update event but database not found in Repository";
                LICENSE_LOGGER.warn(msg);
            }
        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    private void handleLicenseExpired(LicenseChangeEvent event) {
        // Only when no effective units remain are all consumers of the product unlicensed and
        // saved. Otherwise allocations are kept and the lower total can cause an over-allocation.
        // Example: 10 units, 6 expire, 8 consumed leaves a total of 4, and the system enters
        // over-allocation.
        licenseStateLock.writeLock().lock();

        try {
            LicenseInfo currentLicenseInfo = event.getCurrentLicenseInfo();
            LicenseProduct licenseProduct = currentLicenseInfo.getLicenseProduct();
            int unitsAvailable = currentLicenseInfo.getEffectiveLicensedUnits();
            List<LicenseDpa> expiredLicenses = event.getLicensesInvolved();

            LICENSE_LOGGER.info("Received license expiration event for product {}. Expired License(s):", licenseProduct);

            for (LicenseDpa license : expiredLicenses) {
                LICENSE_LOGGER.info("  {}", license);
            }

            LICENSE_LOGGER.info("Effective Units Available: {}{}", unitsAvailable, (unitsAvailable == 0 ? ". All consumers will be unlicensed." : ""));

            // Taken before totals or allocations change.
            boolean overAllocatedPre = getOverallocationExists();

            if (unitsAvailable == 0) {
                // Empty when nobody held the product, in which case nothing is saved.
                List<LicenseConsumer> unlicensed = licenseUsageProvider.unlicenseAllConsumers(licenseProduct);
                if (!unlicensed.isEmpty()) {
                    try {
                        LICENSE_LOGGER.info("The following databases were unlicensed as a result of {} license expiration:", licenseProduct);
                        for (LicenseConsumer c : unlicensed) {
                            for (RegisteredDatabase db : c.getRegisteredDatabases()) {
                                LICENSE_LOGGER.info("  {}", db);
                            }
                        }

                        // Capture unlicensed state in Repository's allocation tracking
                        persistAllocationState(licenseUsageProvider.getLicenseAllocations());
                    } catch (LicenseAllocationPersistenceException lape) {
                        LICENSE_LOGGER.warn("License allocation persistence failed while "
                                + "de-allocating licenses due to  expiration of {} license. "
                                + "System will maintain de-allocated  state but Repository "
                                + "allocation table will be out of sync.", licenseProduct, lape);
                    }
                }
            }

            // Applied after any unlicensing, so the over-allocation check below uses the new
            // total.
            licenseUsageProvider.updateProductLicense(currentLicenseInfo);

            boolean overAllocatedPost = getOverallocationExists();

            if (overAllocatedPre && !overAllocatedPost)
                LICENSE_LOGGER.warn("Unlicensing of databases due to license expiration "
                        + "returned the system to a state of license compliance.");

            if (!overAllocatedPre && overAllocatedPost)
                LICENSE_LOGGER.warn("The system is now in an over-allocated license "
                        + "state due to {} license expiration.", licenseProduct);

            logOverAllocationsIfExist();

            if (overAllocatedPre != overAllocatedPost) {
                if (overAllocatedPost)
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_ENTERED);
                else
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_EXITED);
            }

            lastStateChange = System.currentTimeMillis();
        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    private void handleLicenseDeactivated(LicenseChangeEvent event) {
        // Same sequence as expiry, triggered by deactivation.
        licenseStateLock.writeLock().lock();

        try {
            boolean overAllocatedPre = getOverallocationExists();

            LicenseInfo currentLicenseInfo = event.getCurrentLicenseInfo();
            LicenseProduct licenseProduct = currentLicenseInfo.getLicenseProduct();
            int unitsAvailable = currentLicenseInfo.getEffectiveLicensedUnits();
            List<LicenseDpa> deactivatedLicenses = event.getLicensesInvolved();

            LICENSE_LOGGER.info("Received license deactivatioon event for product {}. Deactivated License(s):", licenseProduct);

            for (LicenseDpa dpa : deactivatedLicenses) {
                LICENSE_LOGGER.info("  {}", dpa);
            }

            LICENSE_LOGGER.info("Effective Units Available: {}{}", unitsAvailable, (unitsAvailable == 0 ? ". All consumers will be unlicensed." : ""));

            if (unitsAvailable == 0) {
                // At zero effective units every consumer of the product is unlicensed, and the
                // affected databases are logged before the save.
                List<LicenseConsumer> unlicensed = licenseUsageProvider.unlicenseAllConsumers(licenseProduct);
                if (!unlicensed.isEmpty()) {
                    try {
                        LICENSE_LOGGER.info("The following databases were unlicensed as a result of {} license de-activation:", licenseProduct);
                        for (LicenseConsumer c : unlicensed) {
                            for (RegisteredDatabase db : c.getRegisteredDatabases()) {
                                LICENSE_LOGGER.info("  {}", db);
                            }
                        }

                        // Capture unlicensed state in Repository's allocation tracking
                        persistAllocationState(licenseUsageProvider.getLicenseAllocations());
                    } catch (LicenseAllocationPersistenceException lape) {
                        LICENSE_LOGGER.warn("License allocation persistence failed while "
                                + "de-allocating licenses due to  de-activiation of {} license. "
                                + "System will maintain de-allocated  state but Repository "
                                + "allocation table will be out of sync.", licenseProduct, lape);
                    }
                }
            }

            licenseUsageProvider.updateProductLicense(currentLicenseInfo);

            boolean overAllocatedPost = getOverallocationExists();

            if (overAllocatedPre) {
                if (!overAllocatedPost) {
                    LICENSE_LOGGER.warn("Unlicensing of databases due to license de-activation returned the system to a state of license compliance.");
                }
            }

            if (!overAllocatedPre) {
                if (overAllocatedPost) {
                    LICENSE_LOGGER.warn("The system is now in an over-allocated license state due to {} license deactivation.", licenseProduct);
                }
            }

            logOverAllocationsIfExist();

            if (overAllocatedPre != overAllocatedPost) {
                if (overAllocatedPost)
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_ENTERED);
                else
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_EXITED);
            }

            lastStateChange = System.currentTimeMillis();
        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    private void handleLicenseChanged(LicenseChangeEvent event) {
        // Handles activation, update and grace-end events. Totals are updated first. If the unit
        // count grew, consumers lacking this product's category are licensed on a clone,
        // all-or-nothing against the new total; otherwise only the over-allocation state is
        // checked.
        licenseStateLock.writeLock().lock();

        try {
            boolean overAllocatedPre = getOverallocationExists();

            LicenseInfo currentLicenseInfo = event.getCurrentLicenseInfo();
            LicenseProduct licenseProduct = currentLicenseInfo.getLicenseProduct();
            List<LicenseDpa> activatedLicenses = event.getLicensesInvolved();

            // Log activated licenses for support
            if (event.getLicenseEventType() == LicenseChangeEventType.LICENSE_ACTIVATED)
                LICENSE_LOGGER.info("Received license activation event for product {}. Activated License(s):", licenseProduct);
            else
                LICENSE_LOGGER.info("Received license update event for product {}. Updated License(s):", licenseProduct);

            for (LicenseDpa dpa : activatedLicenses) {
                LICENSE_LOGGER.info("  {}", dpa);
            }

            // Log change in units 
            int previousUnitCount = licenseUsageProvider.getTotalLicenseUnits(licenseProduct);
            // The previous total is read before the update below changes it.
            int unitCount = currentLicenseInfo.getEffectiveLicensedUnits();
            if (previousUnitCount != unitCount) {
                LICENSE_LOGGER.info("Unit count change due to activation/update event [previousUnitCount={}, newUnitCount={}]", previousUnitCount, unitCount);
            } else {
                LICENSE_LOGGER.info("Available units are unchanged due to activation/update event [unitsAvailable={}]", unitCount);
            }

            // Apply the new unit count
            licenseUsageProvider.updateProductLicense(currentLicenseInfo);

            // Treat a MAX_VALUE previous unit count as zero
            if (previousUnitCount == Integer.MAX_VALUE)
                previousUnitCount = 0;

            // Only try to get back to normal state if units were increased
            if (unitCount > previousUnitCount) {
                // Example: 5 units before and 8 now takes this path; 8 before and 5 now takes the
                // else branch. A previous total of Integer.MAX_VALUE counts as zero, so any
                // positive new count takes this path.
                LICENSE_LOGGER.info("{} license has more units available. Licenses will be allocated if sufficient units exist to license all consumers.", licenseProduct);

                Collection<LicenseConsumer> tempConsumers = null;
                Collection<LicenseConsumer> consumersToAllocate = new ArrayList<LicenseConsumer>();
                Collection<LicenseConsumer> performanceConsumers = licenseConsumerProvider.getAllConsumersForProduct(licenseProduct);

                // For DBSH the candidates also include CATEGORY_1 and CATEGORY_2 consumers. When
                // free DBSH units at least equal the number of candidate consumers, all
                // CATEGORY_1, CATEGORY_2 and VMWARE allocations are released so those consumers
                // are relicensed below. Example: 12 free units against 3 + 5 + 2 consumers clears
                // them.
                if (licenseProduct == LicenseProduct.DBSH) {
                    List<LicenseConsumer> combinedConsumerList = new ArrayList<LicenseConsumer>(performanceConsumers);
                    combinedConsumerList.addAll(licenseConsumerProvider.getAllConsumersForProduct(LicenseProduct.CATEGORY_1));
                    combinedConsumerList.addAll(licenseConsumerProvider.getAllConsumersForProduct(LicenseProduct.CATEGORY_2));
                    tempConsumers = Collections.unmodifiableCollection(combinedConsumerList);

                    int unitsAvail = licenseUsageProvider.getTotalLicenseUnits(licenseProduct) - licenseUsageProvider.getLicenseUnitsConsumed(licenseProduct);

                    if (unitsAvail >= combinedConsumerList.size()) {
                        licenseUsageProvider.unlicenseAllConsumers(LicenseProduct.CATEGORY_1);
                        licenseUsageProvider.unlicenseAllConsumers(LicenseProduct.CATEGORY_2);
                        licenseUsageProvider.unlicenseAllConsumers(LicenseProduct.VMWARE);
                    }
                } else if (licenseProduct == LicenseProduct.DBSHDS) {
                    // Same scheme for DBSHDS, with the AZURE_SQL consumers as extra candidates.
                    List<LicenseConsumer> combinedConsumerList = new ArrayList<LicenseConsumer>(performanceConsumers);
                    combinedConsumerList.addAll(licenseConsumerProvider.getAllConsumersForProduct(LicenseProduct.AZURE_SQL));
                    tempConsumers = Collections.unmodifiableCollection(combinedConsumerList);

                    int unitsAvail = licenseUsageProvider.getTotalLicenseUnits(licenseProduct) - licenseUsageProvider.getLicenseUnitsConsumed(licenseProduct);

                    if (unitsAvail >= combinedConsumerList.size())
                        licenseUsageProvider.unlicenseAllConsumers(LicenseProduct.AZURE_SQL);
                } else
                    tempConsumers = performanceConsumers;

                int unitsRequired = 0;

                // Consumers lacking this product's category that may auto-allocate are queued and
                // counted; consumers already licensed by this product are queued too but not
                // counted, since the count only decides whether any work is needed.
                for (LicenseConsumer consumer : tempConsumers) {
                    LicenseConsumerState consumerState = licenseUsageProvider.getLicenseConsumerState(consumer);

                    if (!consumerState.isLicensedForCategory(licenseProduct.getCategory())) {
                        if (consumer.canAutoAllocate()) {
                            consumersToAllocate.add(consumer);
                            unitsRequired++;
                        }
                    } else {
                        if (consumerState.isLicensedBy(licenseProduct))
                            consumersToAllocate.add(consumer);
                    }
                }

                if (unitsRequired > 0) {
                    boolean performanceProduct = false;

                    // The count is recomputed in units. Performance: required units of every
                    // queued auto-allocatable consumer. Virtualization: only consumers able to
                    // take VM licenses and already licensed for database. Example: required units
                    // of 2 and 4 give 6.
                    if (licenseProduct.getCategory() == LicenseCategory.DPA_DB) {
                        performanceProduct = true;
                        unitsRequired = 0;
                        for (LicenseConsumer consumer : consumersToAllocate) {
                            if (consumer.canAutoAllocate()) {
                                unitsRequired += consumer.getRequiredUnitCount();
                            }
                        }
                    } else {
                        unitsRequired = 0;
                        for (LicenseConsumer consumer : consumersToAllocate) {
                            if (consumer.canAutoAllocate() && consumer.canConsumeVmLicenses()) {
                                if (licenseUsageProvider.getLicenseConsumerState(consumer).isLicensedForDatabase())
                                    unitsRequired += consumer.getRequiredUnitCount();
                            }
                        }
                    }

                    // Compared with the product's new total rather than its free units. Example: 6
                    // required against a total of 8 proceeds even if 4 of those units are already
                    // consumed.
                    if (unitsRequired <= unitCount) {
                        LicenseUsageProvider tempProvider = licenseUsageProvider.cloneWithCurrentAllocation();
                        boolean licenseAllocated = false;

                        for (LicenseConsumer consumer : consumersToAllocate) {
                            if (consumer.canAutoAllocate()) {
                                ConsumerLicensingResults results = null;
                                
                                // Same DBSH/DBSHDS preference as at registration; for a
                                // virtualization product the attempt is VM-only.
                                LicenseProduct dbLicenseCategoryProduct = (consumer.getDatabaseCollection().getLicenseKeyCategory() == LicenseKeyCategory.AZURE ? LicenseProduct.DBSHDS : LicenseProduct.DBSH); 
                                
                                if (tempProvider.getTotalLicenseUnits(dbLicenseCategoryProduct) > tempProvider.getLicenseUnitsConsumed(dbLicenseCategoryProduct))
                                    results = tempProvider.attemptToLicenseConsumer(consumer, !performanceProduct, dbLicenseCategoryProduct);
                                else
                                    results = tempProvider.attemptToLicenseConsumer(consumer, !performanceProduct);
                                
                                // A single successful consumer is enough to save the whole clone.
                                if (results.getLicenseUnitsAllocated()) 
                                    licenseAllocated = true;
                            }
                        }

                        if (licenseAllocated) {
                            try {
                                persistAllocationState(tempProvider.getLicenseAllocations());
                                licenseUsageProvider = tempProvider;

                                LICENSE_LOGGER.info("All applicable databases were allocated {} licenses as a result of the license activation or update.", licenseProduct);
                                logLicenseAllocationState();
                            } catch (LicenseAllocationPersistenceException lape) {
                                LICENSE_LOGGER.warn("License allocation persistence failed while "
                                        + "allocating licenses due to update of {} license. "
                                        + "No new license allocations made.", licenseProduct, lape);
                            }
                        }
                    } else
                        LICENSE_LOGGER.info("No license allocation can be performed. There are insufficient "
                                + "units available on the new license to license all databases "
                                + "[unitsAvailable={}, unitsRequired={}]", unitCount, unitsRequired);
                } else
                    LICENSE_LOGGER.info("All databases are licensed for product {}. No license allocation is necessary.", licenseProduct);

            } else {
                // Units unchanged or reduced, so nothing is reallocated.
                if (!overAllocatedPre && getOverallocationExists())
                    LICENSE_LOGGER.warn("The system is now in an over-allocated license state due to a decrease in the units provided by new{} license.", licenseProduct);

                logOverAllocationsIfExist();
            }

            boolean overAllocatedPost = getOverallocationExists();

            if (overAllocatedPre != overAllocatedPost) {
                if (overAllocatedPost)
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_ENTERED);
                else
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_EXITED);
            }

            lastStateChange = System.currentTimeMillis();

        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    /*
     * Business Methods
     */
    private void handleLicenseAllocationRequest(LicenseAllocationRequest request, String username, boolean autoAllocateFromAvailable) throws InvalidLicenseAllocationRequestException,
            InsufficientLicenseCatgeoryAllocationRequestException, LicenseAllocationPersistenceException {
        
        // Rebuilds the whole allocation from the request. Each requested consumer is mapped to
        // products, requests lowering a consumer's key category are rejected, per-product totals
        // are checked, and a clone with nothing consumed receives exactly the requested products.
        // Consumers left out of the request end up unlicensed. Exceptions reach the caller with
        // the live state unchanged.
        licenseStateLock.writeLock().lock();

        try {
            LICENSE_LOGGER.info("License allocation request submitted by user [{}]", username);

            Map<LicenseConsumerId, LicenseState> allocationRequestMap = request.getAllocationRequestMap();
            Map<LicenseConsumer, Map<LicenseCategory, LicenseProduct>> validMap = new HashMap<LicenseConsumer, Map<LicenseCategory, LicenseProduct>>();
            Map<LicenseProduct, MutableLong> unitsRequiredMap = new HashMap<LicenseProduct, MutableLong>();

            // Every product starts at zero, so the total check below covers every product,
            // including ones not requested.
            for (LicenseProduct licProd : LicenseProduct.values()) {
                unitsRequiredMap.put(licProd, new MutableLong(0));
            }

            List<LicenseConsumer> invalidConsumers = new ArrayList<LicenseConsumer>();
            
            for (Map.Entry<LicenseConsumerId, LicenseState> entry : allocationRequestMap.entrySet()) {
                LicenseConsumerId key = entry.getKey();
                // Unknown consumer IDs are skipped without error.
                LicenseConsumer consumer = licenseConsumerProvider.getConsumerById(key);

                if (consumer != null) {
                    LicenseProduct dbLicense = null;

                    LicenseKeyCategory currentCategory = consumer.getLicenseKeyCategory();
                    LicenseKeyCategory requestedCategory = entry.getValue().getLicenseKeyCategory();
                    
                    // When set, a free DBSH or DBSHDS unit overrides the requested category.
                    // Example: a request for AZURE with DBSHDS at 3 total and 1 consumed becomes
                    // DBSHDS.
                    if (autoAllocateFromAvailable) {
                        LicenseProduct dbLicenseCategoryProduct = null;
                        
                        dbLicenseCategoryProduct = (requestedCategory == LicenseKeyCategory.AZURE ? LicenseProduct.DBSHDS : LicenseProduct.DBSH); 
                        
                        if (licenseUsageProvider.getTotalLicenseUnits(dbLicenseCategoryProduct) > licenseUsageProvider.getLicenseUnitsConsumed(dbLicenseCategoryProduct))
                        	requestedCategory = (dbLicenseCategoryProduct == LicenseProduct.DBSH ? LicenseKeyCategory.DBSH : LicenseKeyCategory.DBSHDS);
                    }

                    // A higher category uses its product and a lower one collects the consumer for
                    // rejection. At the same class, DBSH and DBSHDS keep their own product and
                    // others take the consumer's own product.
                    if (requestedCategory.isClassAbove(currentCategory))
                        dbLicense = LicenseManagerHelper.getDatabaseLicenseProduct(requestedCategory);
                    else if (requestedCategory.isClassBelow(currentCategory))
                        invalidConsumers.add(consumer);
                    else { // Database is the same so look at the encoded category to see if downgrade is needed
                        if (requestedCategory == LicenseKeyCategory.DBSH)
                            dbLicense = LicenseProduct.DBSH;
                        else if (requestedCategory == LicenseKeyCategory.DBSHDS)
                        	dbLicense = LicenseProduct.DBSHDS;
                        else
                            dbLicense = consumer.getDatabaseLicenseProduct();
                    }

                    // Skip consumers without a product to allocate
                    if (dbLicense != null) {
                        // Units are summed per product, so several consumers drawing on one
                        // product are checked together.
                        unitsRequiredMap.get(dbLicense).add(consumer.getRequiredUnitCount());
                        
                        Map<LicenseCategory, LicenseProduct> categoryProductMap = new HashMap<LicenseCategory, LicenseProduct>();
                        validMap.put(consumer, categoryProductMap);
                        categoryProductMap.put(dbLicense.getCategory(), dbLicense);

                        // A VM product is added only on request and never next to DBSH; its units
                        // are counted as well.
                        if (entry.getValue().isLicensedForVirtualization()) {
                            if (dbLicense != LicenseProduct.DBSH) {
                                LicenseProduct vmLicense = consumer.getVmLicenseProduct();
                                unitsRequiredMap.get(vmLicense).add(consumer.getRequiredUnitCount());
                                categoryProductMap.put(vmLicense.getCategory(), vmLicense);
                            }
                        }
                    }
                }
            }

            // Rejected before the unit check, with no state changed.
            if (!invalidConsumers.isEmpty()) {
                LICENSE_LOGGER.warn("License allocation request is not valid as it is trying to under license a database instance.");
                throw new InsufficientLicenseCatgeoryAllocationRequestException(request, invalidConsumers, lastStateChange);
            }

            // Validate allocatedUnits < totalUnits
            List<LicenseProduct> invalid = new ArrayList<LicenseProduct>();

            // Compared with totals rather than free units, because the clone below starts with
            // nothing consumed. Example: 12 requested units against a 10-unit product rejects the
            // request.
            for (Map.Entry<LicenseProduct, MutableLong> entry : unitsRequiredMap.entrySet()) {
                if (licenseUsageProvider.getTotalLicenseUnits(entry.getKey()) < entry.getValue().longValue()) {
                    invalid.add(entry.getKey());
                }
            }

            if (!invalid.isEmpty()) {
                LICENSE_LOGGER.warn("License allocation request is not valid as it would put system in over-allocated state.");
                throw new InvalidLicenseAllocationRequestException(request, invalid, lastStateChange);
            }

            // Get a baseline of the over-allocated and over-licensed states
            // for notification later
            boolean overAllocatedPre = getOverallocationExists();
            // Captured before the clone replaces the live provider, so both transitions can be
            // detected afterwards.
            boolean overLicensedPre = getOverLicensedExists();
            
            // Unlicense all consumers
            LicenseUsageProvider liceseTemp = licenseUsageProvider.cloneWithNoConsumedLicenses();
            
            // Now apply new allocations
            liceseTemp.licenseConsumers(validMap);

            // Persist allocation state to Repository
            persistAllocationState(liceseTemp.getLicenseAllocations());
            
            // Must run before the swap: it reads the live provider as the old state and compares
            // it with the request.
            logLicenseReallocationChanges(allocationRequestMap);
            
            licenseUsageProvider = liceseTemp;

            // Over allocations
            boolean overAllocatedPost = getOverallocationExists();

            if (overAllocatedPre != overAllocatedPost) {
                if (overAllocatedPost)
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_ENTERED);
                else
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVERALLOCATED_STATE_EXITED);
            }

            // Only leaving the over-licensed state is announced here; entering it is announced by
            // init and the edition-change paths.
            boolean overLicensedPost = getOverLicensedExists();
            
            // Notify when the over-licensed state has been left
            if (overLicensedPre != overLicensedPost) {
                if (!overLicensedPost)
                    notifyOverallocationStateChangeListeners(AllocationStateChange.OVER_LICENSED_STATE_EXITED);
            }
            
            // Update licensing timestamp
            lastStateChange = System.currentTimeMillis();

            logLicenseAllocationState();

        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    private LicenseSummary handleLicenseSummaryRequest() throws LicenseException {
        // Takes the write lock although it only reads, and calls the license manager while holding
        // it. Products are listed in enum order, then each consumer with its database product and
        // VM flag. Provisioning is on if any VM product has units, any consumer is VM licensed, or
        // virtual machine servers are registered.
        licenseStateLock.writeLock().lock();

        try {
            Map<LicenseProduct, LicenseInfo> licenseInfo = licenseManager.getAllLicenseInfo();
            Map<LicenseProduct, LicenseProperties> productLicenseProperties = new LinkedHashMap<LicenseProduct, LicenseProperties>();
            boolean provisioningEnabled = false;

            // Compile list of properties
            for (LicenseProduct product : LicenseProduct.values()) {
                // May be null for a product without license info; it is passed on as is.
                LicenseInfo info = licenseInfo.get(product);
                int allocatedUnits = licenseUsageProvider.getLicenseUnitsConsumed(product);
                productLicenseProperties.put(product, new LicenseProperties(product, info, allocatedUnits));

                if (product.getCategory() == LicenseCategory.DPA_VM)
                    if (info != null)
                        if (info.getEffectiveLicensedUnits() > 0)
                            provisioningEnabled = true;
            }

            // Compile list of consumer properties
            List<LicenseConsumerProperties> consumerLicenseProperties = new ArrayList<LicenseConsumerProperties>();

            for (LicenseConsumer consumer : licenseConsumerProvider.getAllConsumers()) {
                LicenseConsumerState state = licenseUsageProvider.getLicenseConsumerState(consumer);
                boolean licenseForDB = false;
            	LicenseProduct allocatedProduct = null;
                boolean licenseForVM = false;
                
                if (state.isLicensedForDatabase()) {
                	licenseForDB = true;
                	allocatedProduct = state.getDatabaseLicenseProductUsed();
                }

                if (state.isLicensedForVm())
                	licenseForVM = true;

                consumerLicenseProperties
                        .add(new LicenseConsumerProperties(consumer, licenseForDB, licenseForVM, allocatedProduct));

                if (!provisioningEnabled)
                    provisioningEnabled = licenseForVM;
            }
            
            // The repository is queried only when neither licenses nor allocations already turned
            // provisioning on.
            if (!provisioningEnabled)
                provisioningEnabled = getVsphereServersRegistered();

            // getOverallocationExists takes the read lock again, which the held write lock
            // permits.
            return new LicenseSummary(productLicenseProperties.values(), licenseManager.getActiveProductTypes(),
                    consumerLicenseProperties, getOverallocationExists(), provisioningEnabled, new Date(lastStateChange));

        } finally {
            licenseStateLock.writeLock().unlock();
        }
    }

    /*
     * Helper Methods
     */
    private void logLicenseAllocationState() {
        // Takes no lock; its callers already hold the write lock.
        LICENSE_LOGGER.info("DPA License State - Licenses");

        for (LicenseProduct product : LicenseProduct.values()) {
            LicenseUsageState state = licenseUsageProvider.getLicenseUsageState(product);
            LICENSE_LOGGER.info("  {} [exists={}, totalUnits={}, unitsConsumed={}, overAllocated={}]", new Object[] { product, state.isExists(), state.getTotalUnits(), state.getUnitsConsumed(), state.isOverAllocated() });
        }

        // Log databases licensed
        Map<Integer, DatabaseLicenseInformation> mapByDatabaseId = new HashMap<Integer, DatabaseLicenseInformation>();

        // Licensed consumers are reported per product; virtualization products mark
        // the database as VM licensed.
        for (LicenseProduct key : LicenseProduct.values()) {
            // Databases are gathered from the licensed consumers of every product. Each one is
            // printed as performance licensed, with Virtualization added when a DPA_VM product
            // covers it.
            Collection<LicenseConsumer> licensedConsumers = licenseUsageProvider.getLicensedConsumers(key);

            for (LicenseConsumer consumer : licensedConsumers) {
                Collection<RegisteredDatabase> databases = consumer.getRegisteredDatabases();

                for (RegisteredDatabase database : databases) {
                    Integer dbId = database.getId();
                    DatabaseLicenseInformation dbInfo = mapByDatabaseId.get(dbId);

                    if (dbInfo == null) {
                        dbInfo = new DatabaseLicenseInformation(database);
                        mapByDatabaseId.put(dbId, dbInfo);
                    }

                    if (key.getCategory() == LicenseCategory.DPA_VM)
                        dbInfo.setVmLicensed(true);
                }
            }
        }

        List<DatabaseLicenseInformation> dbLicenseStates = new ArrayList<DatabaseLicenseInformation>(mapByDatabaseId.values());
        // Ordered by database type ID, then by name ignoring case, giving a stable listing.
        Collections.sort(dbLicenseStates);

        LICENSE_LOGGER.info("DPA License State - Licensed Databases");

        if (!dbLicenseStates.isEmpty()) {
            for (DatabaseLicenseInformation dbInfo : dbLicenseStates)
                LICENSE_LOGGER.info("  {}   Licensed For:  Performance{}", dbInfo.getDatabase(), (dbInfo.isVmLicensed() ? ", Virtualization" : ""));
        } else {
            LICENSE_LOGGER.info("  No databases are currently licensed.");
        }
    }

    private void logOverAllocationsIfExist() {
        // Exceptions are swallowed, so logging can never abort the handler that called it.
        if (licenseUsageProvider.getOverallocationExists())
            try {
                List<LicenseProduct> overAllocated = licenseUsageProvider.getOverallocatedLicenses();

                if (!overAllocated.isEmpty()) {
                    LICENSE_LOGGER.warn("System is in over-allocated license state:");

                    for (LicenseProduct key : overAllocated)
                        LICENSE_LOGGER.warn("  {} [licensedUnits={}, unitsConsumed={}]", new Object[] { key, licenseUsageProvider.getTotalLicenseUnits(key), licenseUsageProvider.getLicenseUnitsConsumed(key) });
                }
            } catch (Exception e) {
                LICENSE_LOGGER.warn("Error logging over-allocation state: {}", e.toString());
            }
    }

    private void logLicenseReallocationChanges(Map<LicenseConsumerId, LicenseState> newMap) {
        // Collect the information needed to figure out:
        //  *)  databases that are now licensed (for performance and/or virtualization)
        //  *)  databases that have been unlicensed (for performance and/or virtualization)
        //  *)  databases that have changed license categories.
        
        List<LicenseAllocation> licenses = licenseUsageProvider.getLicenseAllocations();
        // The old side comes from the live provider, so this must run before the swap. Each
        // allocation row overwrites its consumer's entry, so a consumer with both a performance
        // row and a VM row keeps whichever row came last.
        Map<LicenseConsumerId, LicenseState> oldMap = new HashMap<LicenseConsumerId, LicenseState>();
        
        // Step One:  Build a normalized map of the current allocations for comparison
        
        for (LicenseAllocation license : licenses) {
            LicenseConsumerId id = license.getConsumerId();
            
            // At this point we aren't interested in the actual allocations
            // just the normalized object.
            
            if (license.getProduct().getCategory() == LicenseCategory.DPA_VM) {
                
                // VM rows map to the combined database-and-VM state for the product's key category
                // and performance rows to the database-only state; key categories not listed
                // become UNKNOWN.
                if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.ONE)
                    oldMap.put(id, LicenseState.LICENSED_DB_CAT_ONE_VM);
                else if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.TWO)
                    oldMap.put(id, LicenseState.LICENSED_DB_CAT_TWO_VM);
                else if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.DBSH)
                    oldMap.put(id, LicenseState.LICENSED_DB_DBSH_VM);
                else if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.DBSHDS)
                    oldMap.put(id, LicenseState.LICENSED_DB_DBSHDS_VM);
                else if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.AZURE)
                    oldMap.put(id, LicenseState.LICENSED_DB_AZURE_VM);
                else
                    oldMap.put(id, LicenseState.UNKNOWN);
            }
            else {
                if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.ONE)
                    oldMap.put(id, LicenseState.LICENSED_DB_CAT_ONE_ONLY);
                else if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.TWO)
                    oldMap.put(id, LicenseState.LICENSED_DB_CAT_TWO_ONLY);
                else if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.DBSH)
                    oldMap.put(id, LicenseState.LICENSED_DB_DBSH_ONLY);
                else if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.DBSHDS)
                    oldMap.put(id, LicenseState.LICENSED_DB_DBSHDS_ONLY);
                else if (license.getProduct().getLicenseKeyCategory() == LicenseKeyCategory.AZURE)
                    oldMap.put(id, LicenseState.LICENSED_DB_AZURE_ONLY);
                else
                    oldMap.put(id, LicenseState.UNKNOWN);
            }
        }
        
        // Perf New Additions List
        List<LicenseConsumerId> performanceAddList = new ArrayList<LicenseConsumerId>();
        List<LicenseStateChangeData> performanceCategoryChanges = new ArrayList<LicenseStateChangeData>();
        List<LicenseConsumerId> vmAddList = new ArrayList<LicenseConsumerId>();
        
        // Consumer present before: VM appearing is a VM addition and a different key category is a
        // category change. Absent before: a performance addition, plus a VM addition when VM is
        // requested.
        for (Map.Entry<LicenseConsumerId, LicenseState> newEntry : newMap.entrySet()) {
            LicenseConsumerId id = newEntry.getKey();
            LicenseState newState = newEntry.getValue();
            
            LicenseState oldState = oldMap.get(id);
            
            if (oldState != null) {

                if (!oldState.isLicensedForVirtualization() && newState.isLicensedForVirtualization()) {
                    vmAddList.add(id);
                }
                
                if (oldState.getLicenseKeyCategory() != newState.getLicenseKeyCategory())
                    performanceCategoryChanges.add(new LicenseStateChangeData(id, oldState, newState));
                    
            }
            else if (newState.isLicensedForVirtualization()) {
                performanceAddList.add(id);                
                vmAddList.add(id);
            }
            else if (newState.isLicensedForPerformance())
                performanceAddList.add(id);                
        }
                
        List<LicenseConsumerId> performanceRemoveList = new ArrayList<LicenseConsumerId>();
        List<LicenseConsumerId> vmRemoveList = new ArrayList<LicenseConsumerId>();

        // Mirror of the loop above for removals; a consumer missing from the request is reported
        // as losing everything it held.
        for (Map.Entry<LicenseConsumerId, LicenseState> oldEntry : oldMap.entrySet()) {
            LicenseConsumerId id = oldEntry.getKey();
            LicenseState oldState = oldEntry.getValue();
            
            LicenseState newState = newMap.get(id);
            
            if (newState != null) {

                if (oldState.isLicensedForVirtualization() && !newState.isLicensedForVirtualization()) {
                    vmRemoveList.add(id);
                }                    
            }
            else if (oldState.isLicensedForVirtualization()) {
                performanceRemoveList.add(id);                
                vmRemoveList.add(id);
            }
            else if (oldState.isLicensedForPerformance())
                performanceRemoveList.add(id);    
        }
        
        LICENSE_LOGGER.info("The following database(s) were unlicensed:");

        // The union lets a consumer losing both performance and VM appear on a single line.
        Set<LicenseConsumerId> allRemoveCases = new HashSet<LicenseConsumerId>(performanceRemoveList);
        allRemoveCases.addAll(vmRemoveList);
        
        if (allRemoveCases.isEmpty())
            LICENSE_LOGGER.info("  None");
        else {
            for (LicenseConsumerId id : allRemoveCases) {
                boolean removedPerformance = performanceRemoveList.contains(id);
                boolean removedFromVM = vmRemoveList.contains(id);
                
                LicenseState oldState = oldMap.get(id);
                // Consumers no longer known are skipped without output.
                LicenseConsumer cons = licenseConsumerProvider.getConsumerById(id);
                
                if (cons != null) {
                    for (RegisteredDatabase db : cons.getRegisteredDatabases()) {
                        LICENSE_LOGGER.info("  {}  License(s) Removed:{}{}", new Object[] { db, (removedPerformance ? " Performance Category " + oldState.getLicenseKeyCategory() : ""), (removedFromVM ? " Virtualization" : "") });
                    }
                }
            }
        }

        LICENSE_LOGGER.info("The following database(s) were licensed:");
        
        Set<LicenseConsumerId> allAddCases = new HashSet<LicenseConsumerId>(performanceAddList);
        allAddCases.addAll(vmAddList);
        
        if (allAddCases.isEmpty())
            LICENSE_LOGGER.info("  None");
        else {

            for (LicenseConsumerId id : allAddCases) {
                boolean addedPerformance = performanceAddList.contains(id);
                boolean addedToVM = vmAddList.contains(id);
                
                // Read from the request map, so the printed category is the newly requested one.
                LicenseState oldState = newMap.get(id);
                LicenseConsumer cons = licenseConsumerProvider.getConsumerById(id);
                
                if (cons != null) {
                    for (RegisteredDatabase db : cons.getRegisteredDatabases()) {
                        LICENSE_LOGGER.info("  {}  License(s) Added:{}{}", new Object[] { db, (addedPerformance ? " Performance Category " + oldState.getLicenseKeyCategory() : ""), (addedToVM ? " Virtualization" : ""), });
                    }
                }
            }
        }
        

        LICENSE_LOGGER.info("The following database(s) changed their license category:");

        if (performanceCategoryChanges.isEmpty())
            LICENSE_LOGGER.info("  None");
        else {
            for (LicenseStateChangeData data : performanceCategoryChanges) {
                
                LicenseConsumer cons = licenseConsumerProvider.getConsumerById(data.getLicenseConsumerId());
                
                if (cons != null) { 
                    for (RegisteredDatabase db : cons.getRegisteredDatabases()) {
                        LICENSE_LOGGER.info("  {}  License(s) category was changed from : Performance Category {} to Performance Category {}",
                                new Object[] { db, data.getOldLicenseKeyCategory(), data.getNewLicenseKeyCategory() });
                    }
                }
            }
        }
    }
    
    private void notifyOverallocationStateChangeListeners(AllocationStateChange change) {                
        // Every change except leaving over-allocation is logged at warn level. Listeners run one
        // by one under the list's monitor; an exception from one is logged by listener class and
        // change only, and the remaining listeners are still called.
        if (change == AllocationStateChange.OVERALLOCATED_STATE_EXITED)
            LICENSE_LOGGER.info("License Over-Allocation State Change: {}", change);
        else
            LICENSE_LOGGER.warn("License Over-Allocation State Change: {}", change);

        synchronized (allocationChangeListeners) {
            for (LicenseAllocationStateChangeListener listener : allocationChangeListeners) {
                try {
                    switch (change) {
                    case OVERALLOCATED_AT_STARTUP: {
                        listener.onOverAllocatedStateAtSystemStartup();
                    }
                    break;
                    case OVERALLOCATED_STATE_ENTERED: {
                        listener.onOverAllocatedStateEntered();
                    }
                    break;
                    case OVERALLOCATED_STATE_EXITED: {
                        listener.onOverAllocatedStateExited();
                    }
                    break;
                    case OVER_LICENSED_DUE_TO_EDITION_CHANGE: {
                        listener.onOverLicensedDueToEditionChange();
                    }
                    break;
                    case UNDER_LICENSED_DUE_TO_EDITION_CHANGE: {
                        listener.onUnderLicensedDueToEditionChange();
                    }
                    break;                  
                    case OVER_LICENSED_STATE_EXITED: {
                        listener.onOverLicensedStateExited();
                    }
                    break;
                    }
                } catch (Exception e) {
                    LICENSE_LOGGER.warn("Error during over-allocation state change event notification "
                            + "[listener={}, stateChange={}]", listener.getClass().getName(), change);
                }
            }
        }
    }

    private RegisteredDatabase getRegisteredDatabaseById(Integer databaseId) {
        // Builds a fresh RegisteredDatabase from the DAO record on each call and returns null when
        // the record is absent.
        RegisteredDatabaseRecord record = regInfoDao.getDatabaseRecord(databaseId);
        RegisteredDatabase database = null;
        
        if (record != null) 
            database = new RegisteredDatabase(record);

        return database;
    }

    private Collection<RegisteredDatabase> getRegisteredDatabases() {
        // Fresh objects on every call, so comparing them with the consumer model's stored copies
        // reveals changes.
        List<RegisteredDatabaseRecord> dbRecords = regInfoDao.getDatabaseRecords();
        List<RegisteredDatabase> dbs = new ArrayList<RegisteredDatabase>(); 
        
        for (RegisteredDatabaseRecord record : dbRecords) {
            RegisteredDatabase db = new RegisteredDatabase(record);
            dbs.add(db);
        }

        return dbs;
    }
    
    private boolean getVsphereServersRegistered() {
        // Asks the registration DAO directly; only the summary uses it.
        return regInfoDao.getVsphereServersRegistered();
    }

    private List<LicenseAllocation> getSavedAllocationState() {
        // Saved rows as the DAO returns them; init resolves each to a consumer.
        return allocationDao.getAllocationState();
    }

    private void persistAllocationState(List<LicenseAllocation> allocations) throws LicenseAllocationPersistenceException {
        // Any DAO failure is wrapped in LicenseAllocationPersistenceException and the timestamp
        // moves only on success. Callers working on a clone swap it in only after this returns, so
        // a failure leaves their live allocation as it was.
        try {
            allocationDao.saveAllocationState(allocations);
            lastStateChange = System.currentTimeMillis();
        } catch (Exception e) {
            throw new LicenseAllocationPersistenceException(e);
        }
    }

    /*
     * LicenseStateService Implementation
     */
    @Override
    public void submitLicenseAllocationRequest(Repository repository, LicenseAllocationRequest allocationRequest, boolean usePerformanceFirst) throws InvalidLicenseAllocationRequestException,
            InsufficientLicenseCatgeoryAllocationRequestException, LicenseAllocationPersistenceException {
        // Only repository administrators may change allocations; the usePerformanceFirst flag
        // becomes the option to prefer free DBSH or DBSHDS units.
        Assert.notNull(repository, "Repository argument cannot be null");

        if (!repository.getIsRepositoryAdministrator())
            throw new InsufficientRepositoryPrivilegesException(repository, "Submit license allocation request");

        handleLicenseAllocationRequest(allocationRequest, repository.getUserName(), usePerformanceFirst);
    }

    @Override
    public LicenseSummary getLicenseSummary(Repository repository) throws LicenseException {
        // Same administrator check as for allocation requests.
        Assert.notNull(repository, "Repository argument cannot be null");

        if (!repository.getIsRepositoryAdministrator())
            throw new InsufficientRepositoryPrivilegesException(repository, "Retrieve license summary");

        return handleLicenseSummaryRequest();
    }

    @Override
    public LicenseStatus getDatabaseLicenseStatus(MonitoredDatabasePropertyProvider provider) {
        Assert.notNull(provider, "DatabaseProperties argument cannot be null");
        // Uses the provider's string ID, parsed in the next overload.
        return getDatabaseLicenseStatus(provider.getDatabaseType(), provider.getId());
    }

    @Override
    public final LicenseStatus getDatabaseLicenseStatus(DatabaseType type, String internalId) {
        Assert.notNull(internalId, "DatabaseId argument cannot be null");
        // Integer.valueOf throws NumberFormatException for a non-numeric ID.
        return getDatabaseLicenseStatus(type, Integer.valueOf(internalId));
    }

    @Override
    public LicenseStatus getDatabaseLicenseStatus(Integer databaseId) {
        // Passes a null type, which the overload below ignores.
        return getDatabaseLicenseStatus(null, databaseId);
    }

    @Override
    @Deprecated
    public LicenseStatus getDatabaseLicenseStatus(DatabaseType type, Integer databaseId) {
        // The type is ignored; the status depends only on the database ID.
        return getLicenseStatus(databaseId);
    }
    
    @Override
    public int getUnitsAllocated(LicenseProduct product) {
        return getProductUnitsAllocated(product);
    }

    @Override
    public boolean getLicenseOverallocationExists() {
        return getOverallocationExists();
    }

    /*
     * IWC Event Handling
     */
    @Override
    public void onRepositoryReady() {
        // Initialization waits for this callback because every startup step reads from the
        // repository through the DAOs.
        init();
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /*
     * LicenseChangeEventListener Implementation
     */
    @Override
    public void onLicenseChangeEvent(LicenseChangeEvent event) {
        try {
            // Activation, update and grace-end share one handler and other event types are
            // ignored; exceptions are logged, never rethrown to the license manager.
            switch (event.getLicenseEventType()) {
                case LICENSE_ACTIVATED:
                case LICENSE_UPDATE:
                // Fall through since the action is the same
                case LICENSE_GRACE_DATE_END:
                    handleLicenseChanged(event);
                    break;
                case LICENSE_DEACTIVATED:
                    handleLicenseDeactivated(event);
                    break;
                case LICENSE_EXPIRED:
                    handleLicenseExpired(event);
                    break;
            }
        } catch (Exception e) {
        	// The exception is passed twice: once for the second placeholder and once as the
        	// trailing throwable, which SLF4J logs with its stack trace.
        	LICENSE_LOGGER.warn("Error processing LicenseChangeEvent [{}]: {}", new Object[] { event.getLicenseEventType(), e, e });
        }
    }

    /**
     * Attempts a license allocation for a newly registered database.
     */
    @Override
    public void databaseRegistered(Integer databaseId) {
        // Null IDs are ignored, and handler exceptions are logged instead of reaching the
        // registration source.
        if (databaseId == null)
            return;
        
        try {
            handleDatabaseAdded(databaseId);
        } catch (Exception e) {
            LICENSE_LOGGER.warn("Error processing databaseRegistered event: {}", e, e);
        }
        
    }
    
    @Override
    public void databaseUnregistered(Integer databaseId) {
        if (databaseId == null)
            return;
        
        try {
            // Same null and exception handling as registration.
            handleDatabaseRemoved(databaseId);
        } catch (Exception e) {
            LICENSE_LOGGER.warn("Error processing databaseUnregistered event: {}", e, e);
        }
    }
    
    @Override
    public void databaseRepointed(Integer databaseId,
                                  DatabaseConnectionData oldConnection,
                                  DatabaseConnectionData newConnection) {
        if (databaseId == null)
            return;

        // A repoint from SQL Server to Azure SQL MI is handled as a re-registration
        if (oldConnection.getDatabaseType() == DatabaseType.SQLSERVER && newConnection.getDatabaseType() == DatabaseType.AZURESQLMI) {
            // A move from SQLSERVER to AZURESQLMI is released and registered afresh instead of
            // updated in place; each of the two calls takes and releases the write lock on its
            // own.
            handleDatabaseRemoved(databaseId);
            handleDatabaseAdded(databaseId);
            return;
        }            
        
        try {
            handleDatabaseUpdated(databaseId, newConnection.getName());
        } catch (Exception e) {
            LICENSE_LOGGER.warn("Error processing databaseRepointed event: {}", e, e);
        }        
    }
    
    @Override
    public void databaseServerInfoCollected(
            Integer databaseId, DatabaseServerInfo serverInfo, DatabaseServerInfoChangedListener.CollectionReason reason) {
        
        // Only collection at START reaches the update handler; other reasons are ignored.
        if (reason == DatabaseServerInfoChangedListener.CollectionReason.START) {
            if (databaseId == null)
                return;
            
            try {
                // The host name is used only in the not-found warning.
                handleDatabaseUpdated(databaseId, serverInfo.getHostName());        
            } catch (Exception e) {
                LICENSE_LOGGER.warn("Error processing databaseServerInfoCollected event: {}", e, e);
            }
        }
    }
    
    @Override    
    public void databaseUnregistrationPending(Integer databaseId) {
        //  Noop!
    }

    /*
     * VSphereRegistrationListener Implementation
     */
    @Override
    public void serverRegistered(VSphereServer server) {
    }
    
    @Override
    public void serverUnregistered(VSphereServer server) {
        try {
            // The event's server is not used; every registered database is rechecked.
            handleVSphereServerUnregistered();
        } catch (Exception e) {
            LICENSE_LOGGER.warn("Error processing vSphere serverUnregistered event: {}", e, e);
        }
    }    

    /*
     * DatabaseResidencyUpdateListener Implementation
     */
    @Override
    public void onDatabaseResidencyUpdate(DatabaseResidencyUpdateEvent event) {
        try {
            // The event carries only an ID, which is resolved to a fresh repository record.
            handleDatabaseVmResidencyUpdate(event.getDatabaseId());
        } catch (Exception e) {
            LICENSE_LOGGER.warn("Error processing databaseResidencyUpdate event: {}", e, e);
        }
    }
    
    /*
     * IDCListener Implementation
     */
    @Override
    public void idcStateChanged(IDCState oldState, IDCState newState) {
    	// A repository migration from a version below 109099 means an upgrade to DPA 9.0
    	if (newState == IDCState.REPO_MIGRATION_REQUIRED && IDCStateProviderService.getRepositoryVersion() < 109099) {
            // Takes effect only if it arrives before init runs, since init is the only reader of
            // the flag.
            LICENSE_LOGGER.info("Upgrade to DPA 9.0 detected: Allocation during initialization flag set to true");
        	allocateLicensesDuringInit = true;
    	}
    }
 
    /*
     * Helper Class: DatabaseLicenseInformation
     */
    private static class DatabaseLicenseInformation implements Comparable<DatabaseLicenseInformation> {

        /**
         * Pairs a database with a VM flag for the sorted licensed-databases listing in
         * logLicenseAllocationState.
         */
        private RegisteredDatabase db;
        private boolean vmLicensed;

        DatabaseLicenseInformation(RegisteredDatabase db) {
            this.db = db;
        }

        boolean isVmLicensed() {
            return vmLicensed;
        }

        void setVmLicensed(boolean vmLicensed) {
            this.vmLicensed = vmLicensed;
        }

        RegisteredDatabase getDatabase() {
            return db;
        }

        @Override
        public int compareTo(DatabaseLicenseInformation o) {
            // Subtracting type IDs orders different types; the same type falls back to
            // case-insensitive name order.
            if (db.getDatabaseType() != o.db.getDatabaseType())
                return (db.getDatabaseType().getId() - o.db.getDatabaseType().getId());
            else
                return db.getName().compareToIgnoreCase(o.db.getName());
        }
    }
}
