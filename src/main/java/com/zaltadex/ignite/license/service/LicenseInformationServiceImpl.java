/*
 * Implements the license service mostly by delegating to the injected license manager. Unit
 * allocation comes from the state service, free key details come from the vendor license service,
 * and offline deactivation history goes through the history DAO. The boolean queries each fetch
 * the full product-to-info map and walk every license record in it; on LicenseException they log
 * and return a fixed fallback. All four collaborators are injected through setters and used
 * without null checks, so they must be set before any call. Reading and writing deactivation
 * history are both gated on patch level 110103.
 */
package com.zaltadex.ignite.license.service;

import com.zaltadex.idc.util.UpgradeUtils;
import com.zaltadex.ignite.license.DeletedLicenseDpa;
import com.zaltadex.ignite.license.DpaFreePreUpgradeState;
import com.zaltadex.ignite.license.LicenseCategory;
import com.zaltadex.ignite.license.LicenseChangeEventListener;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseHistoryEntry;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseManagerDpa;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.OfflineLicenseDeactivationHistoryEntry;
import com.zaltadex.ignite.license.dao.LicenseHistoryDao;
import com.zaltadex.ignite.license.exceptions.LicenseBindException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.iwc.core.ZaltadexLicenseService;
import com.zaltadex.iwc.core.utils.BuildDates;
import com.telletix.licensing.gen3.api.CustomerContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInformationServiceImpl implements LicenseInformationService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseInformationServiceImpl.class);
    /**
     * Named category logger kept apart from the class logger, so the unpersisted deactivation
     * receipt goes to that separate log.
     */
    private static final Logger LICENSE_LOGGER = LoggerFactory.getLogger("com.zaltadex.license.audit");

    private LicenseManagerDpa licenseManager;
    private LicenseStateService licenseStateService;
    private ZaltadexLicenseService zaltadexLicenseService;
    private LicenseHistoryDao licenseHistoryDao;

    /**
     * ProductSort holds no state, so one instance is shared by every call to getLicenses.
     */
    private final ProductSort productSort = new ProductSort();

    public LicenseStateService getLicenseStateService()
    {
        return licenseStateService;
    }

    public void setLicenseStateService(LicenseStateService licenseStateService)
    {
        this.licenseStateService = licenseStateService;
    }

    public void setZaltadexLicenseService(ZaltadexLicenseService zaltadexLicenseService)
    {
        this.zaltadexLicenseService = zaltadexLicenseService;
    }

    public void setLicenseHistoryDao(LicenseHistoryDao licenseHistoryDao)
    {
        this.licenseHistoryDao = licenseHistoryDao;
    }

    @Override
    public LicenseManagerDpa getLicenseManager()
    {
        return licenseManager;
    }

    public void setLicenseManager(LicenseManagerDpa licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    @Override
    public void validateLicenseState(String hostName) throws LicenseException, LicenseBindException
    {
        licenseManager.validateLicenseState(hostName);
    }

    /**
     * add a listener to receive license event notifications
     *
     * @param listener license changed event listener
     **/
    @Override
    public void addLicenseEventListener(LicenseChangeEventListener listener)
    {
        licenseManager.addLicenseEventListener(listener);
    }

    /**
     * Retrieve a list of {@code LicenseInfo} for all {@code LicenseProduct}s.
     *
     * @return A list of {@code LicenseInfo} for all {@code LicenseProduct}s
     * @throws LicenseException If an error occurs while obtaining the license information
     */
    @Override
    public List<LicenseInfo> getLicenses() throws LicenseException
    {
        Map<LicenseProduct, LicenseInfo> licenseInfoMap = licenseManager.getAllLicenseInfo();
        // Sorts a new list built from the map values, so the manager's map is not reordered, and
        // the result is wrapped unmodifiable.
        List<LicenseInfo> list = new ArrayList<>(licenseInfoMap.values());
        list.sort(productSort);
        return Collections.unmodifiableList(list);
    }

    @Override
    public Map<LicenseProduct, LicenseInfo> getAllLicenseInfo() throws LicenseException
    {
        return licenseManager.getAllLicenseInfo();
    }

    @Override
    public LicenseInfo getLicense(LicenseProduct licenseProduct) throws LicenseException
    {
        return licenseManager.getLicenseInfo(licenseProduct);
    }

    @Override
    public List<LicenseDpa> syncLicenses() throws LicenseException
    {
        return licenseManager.syncLicenses();
    }

    @Override
    public int getUnitsAllocated(LicenseProduct product)
    {
        return licenseStateService.getUnitsAllocated(product);
    }

    @Override
    public String getURLToCustomerPortal()
    {
        return licenseManager.getURLToCustomerPortal();
    }

    @Override
    public String getURLToBuyLicense()
    {
        return licenseManager.getURLToBuyLicense();
    }

    @Override
    public CustomerContact getCustomerContact()
    {
        return licenseManager.getCustomerContact();
    }

    @Override
    public String getExtendedMachineUniqueId(LicenseProduct product) throws LicenseException
    {
        return licenseManager.getExtendedMachineUniqueId(product);
    }

    @Override
    public LicenseDpa activateLicense(LicenseProduct licenseProduct, String activationKey, int amount, CustomerContact customerContact)
            throws LicenseException
    {
        return licenseManager.activateLicense(licenseProduct, activationKey, amount, customerContact);
    }

    @Override
    public DeletedLicenseDpa returnLicense(String activationKey, boolean checkConnection)
            throws LicenseException
    {
        DeletedLicenseDpa deletedLicense = licenseManager.returnLicense(activationKey, checkConnection);
        // A receipt is recorded only when the return was offline; otherwise the deleted license is
        // returned without any history write.
        if (deletedLicense.hasOfflineDeactivationReceipt())
        {
            persistOfflineLicenseDeactivation(deletedLicense);
        }
        return deletedLicense;
    }

    @Override
    public Map<LicenseProduct, Exception> installDefaultLicenses() throws LicenseException, IOException
    {
        return licenseManager.installDefaultLicensesIfNeeded();
    }

    @Override
    public LicenseDpa storeLicenseFromBytes(LicenseProduct licenseProduct, byte[] licenseBytes) throws LicenseException
    {
        return licenseManager.storeLicenseFromBytes(licenseProduct, licenseBytes);
    }

    @Override
    public LicenseDpa storeLicenseFromBytes(byte[] licenseBytes) throws LicenseException
    {
        return licenseManager.storeLicenseFromBytes(licenseBytes);
    }

    /**
     * Orders licenses by LicenseProduct.getOrder ascending. List.sort is stable, so products with
     * equal order keep the map's iteration order.
     */
    private static class ProductSort implements Comparator<LicenseInfo>
    {
        @Override
        public int compare(LicenseInfo o1, LicenseInfo o2)
        {
            return Integer.compare(LicenseProduct.getOrder(o1.getLicenseProduct()), LicenseProduct.getOrder(o2.getLicenseProduct()));
        }
    }

    @Override
    public boolean isLicenseKeyApplied()
    {
        try
        {
            Map<LicenseProduct, LicenseInfo> allLicensess = licenseManager.getAllLicenseInfo();
            Collection<LicenseInfo> licenseInfos = allLicensess.values();
            for (LicenseInfo licenseInfo : licenseInfos)
            {
                // Only products in the DPA_DB category are considered; every other category is
                // ignored.
                if (LicenseCategory.DPA_DB.equals(licenseInfo.getLicenseProduct().getCategory()))
                {
                    Collection<LicenseDpa> dpaLicenses = licenseInfo.getLicenseDpas();
                    for (LicenseDpa licenseDpa : dpaLicenses)
                    {
                        // A commercial record counts even when expired, and any unexpired record
                        // counts whatever its kind. For example, a category holding one expired
                        // evaluation record yields false.
                        if (licenseDpa.isCommercial())
                        {
                            return true;
                        }
                        if (!licenseDpa.isLicenseExpired())
                        {
                            return true;
                        }
                    }
                }
            }
        }
        catch (LicenseException ex)
        {
            LOGGER.error("Error determining license states.", ex);
        }
        return false;
    }

    @Override
    public boolean hasAnyLicense()
    {
        try
        {
            Map<LicenseProduct, LicenseInfo> allLicensess = licenseManager.getAllLicenseInfo();
            // True for any non-empty map, even when its entries are expired or hold no records; an
            // error gives false.
            return !allLicensess.isEmpty();
        }
        catch (LicenseException ex)
        {
            LOGGER.error("Error determining license existence.", ex);
        }

        return false;
    }

    @Override
    public boolean hasCommercialLicense()
    {
        // Passing true keeps VMWARE products in the scan, while hasNonVmCommercialLicense passes
        // false to skip them.
        return hasCommercialLicenseImpl(true);
    }

    @Override
    public boolean hasNonVmCommercialLicense()
    {
        return hasCommercialLicenseImpl(false);
    }

    @Override
    public boolean hasNonEvaluationLicense()
    {
        try
        {
            Map<LicenseProduct, LicenseInfo> allLicensess = licenseManager.getAllLicenseInfo();
            Collection<LicenseInfo> licenseInfos = allLicensess.values();
            for (LicenseInfo licenseInfo : licenseInfos)
            {
                Collection<LicenseDpa> dpaLicenses = licenseInfo.getLicenseDpas();
                for (LicenseDpa licenseDpa : dpaLicenses)
                {
                    // Scans every category, unlike isLicenseKeyApplied, and returns true at the
                    // first record that is not an evaluation.
                    if (!licenseDpa.isEvaluation())
                    {
                        return true;
                    }
                }
            }
        }
        catch (LicenseException ex)
        {
            LOGGER.error("Error determining non-evaluation license existence.", ex);
        }

        return false;
    }

    private boolean hasCommercialLicenseImpl(boolean includingVmware)
    {
        try
        {
            Map<LicenseProduct, LicenseInfo> allLicensess = licenseManager.getAllLicenseInfo();
            Collection<LicenseInfo> licenseInfos = allLicensess.values();
            for (LicenseInfo licenseInfo : licenseInfos)
            {
                // Only the VMWARE product is skipped, and only when includingVmware is false.
                if (includingVmware == false && licenseInfo.getLicenseProduct() == LicenseProduct.VMWARE)
                {
                    continue;
                }
                Collection<LicenseDpa> dpaLicenses = licenseInfo.getLicenseDpas();
                for (LicenseDpa licenseDpa : dpaLicenses)
                {
                    // An expiring commercial record counts the same as a commercial one.
                    if (licenseDpa.isCommercial() || licenseDpa.isExpiringCommercial())
                    {
                        return true;
                    }
                }
            }
        }
        catch (LicenseException ex)
        {
            LOGGER.error("Error determining commercial license existence.", ex);
        }

        return false;
    }

    @Override
    public boolean isLicenseMaintenanceExpiredForBuildDate()
    {
        boolean licenseExpiredForBuildDate = false;
        // The build time is read once, before the scan, and compared against each record in epoch
        // milliseconds.
        long buildDateMsec = BuildDates.getBuildEpochMillis();
        try
        {
            Map<LicenseProduct, LicenseInfo> allLicensess = licenseManager.getAllLicenseInfo();
            Collection<LicenseInfo> licenseInfos = allLicensess.values();
            for (LicenseInfo licenseInfo : licenseInfos)
            {
                Collection<LicenseDpa> dpaLicenses = licenseInfo.getLicenseDpas();
                for (LicenseDpa licenseDpa : dpaLicenses)
                {
                    // Only commercial or site key records are tested, and only a strictly earlier
                    // maintenance end counts. For example, a maintenance end of 1000 ms against a
                    // build time of 2000 ms sets the flag, while equal values do not.
                    if ((licenseDpa.isCommercial() || licenseDpa.isSiteKey())
                            && licenseDpa.getMaintenanceExpirationDate().getTime() < buildDateMsec)
                    {
                        licenseExpiredForBuildDate = true;
                        // This break leaves only the inner loop, so the outer loop keeps scanning,
                        // but the flag can no longer return to false.
                        break;
                    }
                }
            }
        }
        catch (LicenseException ex)
        {
            LOGGER.error("Error determining maintenance expired states.", ex);
            // Unlike the other queries, an error here reports maintenance as expired rather than
            // returning false.
            licenseExpiredForBuildDate = true;
        }
        return licenseExpiredForBuildDate;
    }

    /**
     * Get List of all LicenseProduct types that are active.
     */
    @Override
    public List<LicenseProduct> getActiveProductTypes()
    {
        return licenseManager.getActiveProductTypes();
    }

    @Override
    public DpaFreePreUpgradeState getDpaFreePreUpgradeState()
    {
        // Any installed license at all yields the non-free state, whatever the free key says.
        if (hasAnyLicense())
        {
            // Not free unless freekey is present with no commercial and no expired
            return DpaFreePreUpgradeState.UPGRADING_FROM_NON_FREE;
        }

        // Logic to determine which of these states applies:
        //   LONG_EXPIRED_FREE or RECENT_FREE or non-free
        if (zaltadexLicenseService.isOnlyFreeKeyPresent())
        {
            // Half a year in milliseconds
            long sixMonthsInMillis = 15768000000L;
            // The constant is 182.5 days of 86,400,000 ms each. If the free key expired 30 days
            // ago, its expiry is now minus 2,592,000,000 ms, which is at or after sixMonthsAgo, so
            // the key counts as recent.
            long sixMonthsAgo = System.currentTimeMillis() - sixMonthsInMillis;
            long freekeyExpirationDate = zaltadexLicenseService.geFreeKeyExpirationDate();
            // A value of -1 means the expiration date is unknown and falls to the long-expired
            // branch. An expiry exactly equal to sixMonthsAgo still counts as recent.
            if (freekeyExpirationDate != -1 && sixMonthsAgo <= freekeyExpirationDate)
            {
                //  Free key has a known expiration date that is not older than six months.
                //   So, it counts as a recently-expired free key
                return DpaFreePreUpgradeState.UPGRADING_FROM_RECENT_FREE__GRANT_AUTOEVAL;
            }
            else
            {
                return DpaFreePreUpgradeState.UPGRADING_FROM_LONG_EXPIRED_FREE__NO_AUTOEVAL;
            }
        }
        // Reached when there is no license and more than the free key is present, or no free key
        // at all.
        return DpaFreePreUpgradeState.UPGRADING_FROM_NON_FREE;
    }

    @Override
    public boolean isLicensingServiceAvailable()
    {
        return licenseManager.isLicensingServiceAvailable();
    }

    @Override
    public List<OfflineLicenseDeactivationHistoryEntry> getOfflineLicenseDeactivationHistory(int maxCount)
    {
        // Below this patch level the DAO is never queried and an immutable empty list is returned.
        if (UpgradeUtils.getPatchLevel() < 110103)
        {
            return Collections.emptyList();
        }
        List<LicenseHistoryEntry> entries = licenseHistoryDao.getLicenseHistoryEntriesOfType(LicenseHistoryEntry.EntryType.OFFLINE_DEACTIVATION,
                maxCount);
        // Each raw history entry is wrapped in the offline deactivation type, keeping the DAO's
        // order.
        List<OfflineLicenseDeactivationHistoryEntry> list = new ArrayList<>(entries.size());
        for (LicenseHistoryEntry entry : entries)
        {
            list.add(new OfflineLicenseDeactivationHistoryEntry(entry));
        }
        return list;
    }

    @Override
    public boolean manageLicensesAndAllocation()
    {
        return licenseManager.manageLicensesAndAllocation();
    }

    @Override
    public boolean isVirtualizationSupported()
    {
        return licenseManager.isVirtualizationSupported();
    }

    @Override
    public Optional<String> getCustomerId()
    {
        try
        {
            // A LicenseException is logged and turned into an empty Optional.
            return licenseManager.getCustomerId();
        }
        catch (LicenseException ex)
        {
            LOGGER.error("Error determining the customer ID.", ex);
        }
        return Optional.empty();
    }

    @Override
    public boolean hasAnyTempEvaluationOrExpiringValidLicense()
    {
        try
        {
            Map<LicenseProduct, LicenseInfo> allLicensess = licenseManager.getAllLicenseInfo();
            Collection<LicenseInfo> licenseInfos = allLicensess.values();
            for (LicenseInfo licenseInfo : licenseInfos)
            {
                // Like isLicenseKeyApplied, only the DPA_DB category is scanned.
                if (LicenseCategory.DPA_DB.equals(licenseInfo.getLicenseProduct().getCategory()))
                {
                    Collection<LicenseDpa> dpaLicenses = licenseInfo.getLicenseDpas();
                    for (LicenseDpa licenseDpa : dpaLicenses)
                    {
                        // A record must be temporary, expiring commercial or evaluation, and must
                        // also be unexpired.
                        if (hasAnyTempEvaluationOrExpiringLicense(licenseDpa) && !licenseDpa.isLicenseExpired())
                        {
                            return true;
                        }
                    }
                }
            }
        }
        catch (LicenseException ex)
        {
            LOGGER.error("Error determining license states.", ex);
        }
        return false;
    }

    private boolean hasAnyTempEvaluationOrExpiringLicense(LicenseDpa licenseDpa)
    {
        return licenseDpa.isTemp() || licenseDpa.isExpiringCommercial() || licenseDpa.isEvaluation();
    }

    private void persistOfflineLicenseDeactivation(DeletedLicenseDpa deletedLicense)
    {
        LicenseDpa licenseDpa = deletedLicense.getLicenseDpa();
        // Below patch level 110103 nothing is stored; the activation key and receipt are logged so
        // the receipt can still be uploaded by hand.
        if (UpgradeUtils.getPatchLevel() < 110103)
        {
            LICENSE_LOGGER.warn("License [{}] has been offline deactivated but the deactivation receipt [{}] cannot be persisted" +
                            " because the repository table doesn't exist in the current repository version. If needed, paste the deactivation receipt" +
                            " into a .txt file (without the surrounding brackets) and upload the file to the TelleTix Customer Portal to offline" +
                            " deactivate the license on the portal.", licenseDpa.getActivationKey(),
                    deletedLicense.getOfflineDeactivationReceipt().getValue());
            return;
        }
        // The entry records the current time as the deactivation time, together with the receipt
        // value and the license's maintenance expiration.
        OfflineLicenseDeactivationHistoryEntry entry = new OfflineLicenseDeactivationHistoryEntry(licenseDpa.getLicenseProduct(),
                licenseDpa.getActivationKey(), new Date(), deletedLicense.getOfflineDeactivationReceipt().getValue(),
                licenseDpa.getMaintenanceExpirationDate());
        licenseHistoryDao.addLicenseHistoryEntry(entry);
    }
}
