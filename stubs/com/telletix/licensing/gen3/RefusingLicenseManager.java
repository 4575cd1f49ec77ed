/*
 * Stand-in for the maker's licensing client library (no registry serves it): the licence manager.
 * The licence server cannot be reached, so no licence is ever held or valid: online and offline
 * activations and evaluation licence files are refused, and synchronization fails. Only the store's
 * tag and the customer contact are kept.
 */
package com.telletix.licensing.gen3;

import com.telletix.licensing.gen3.api.ActivationException;
import com.telletix.licensing.gen3.api.ActivationRequest;
import com.telletix.licensing.gen3.api.CustomerContact;
import com.telletix.licensing.gen3.api.DeactivationReceipt;
import com.telletix.licensing.gen3.api.ILicense;
import com.telletix.licensing.gen3.api.InvalidLicenseException;
import com.telletix.licensing.gen3.api.LicenseListeners;
import com.telletix.licensing.gen3.api.LicenseNotFoundException;
import com.telletix.licensing.gen3.api.LicenseSyncException;
import com.telletix.licensing.gen3.api.LocalStoreException;
import com.telletix.licensing.gen3.api.ProductVersion;
import com.telletix.licensing.gen3.api.ReturnLicenseException;
import com.telletix.licensing.gen3.entity.ProductInfo;
import com.telletix.licensing.gen3.productlicense.api.AbstractProductLicenseService;
import com.telletix.licensing.gen3.service.api.Gen3ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RefusingLicenseManager extends AbstractProductLicenseService {

    private static final String SERVER_NOT_AVAILABLE = "The licensing server is not available.";

    private final LocalLicenseStore store;
    private final Map<String, LicenseListeners> listeners = new ConcurrentHashMap<>();

    RefusingLicenseManager(LocalLicenseStore store) {
        this.store = store;
    }

    @Override
    public String getTag() throws LocalStoreException {
        return store.getTag();
    }

    @Override
    public String setTagIfAbsent(String newTag) throws LocalStoreException {
        return store.setTagIfAbsent(newTag);
    }

    /**
     * The store holds no licence for any product.
     */
    @Override
    public List<ILicense> getLicenses(String productKey, ProductVersion productVersion, int templateVersion, long buildDate,
            boolean checkOnline) throws LicenseNotFoundException {
        throw new LicenseNotFoundException("No license found for " + productKey + ".");
    }

    @Override
    public List<ILicense> getExpiredLicenses() {
        return Collections.emptyList();
    }

    /**
     * Fails: the registered failure listeners are told on the calling thread.
     */
    @Override
    public void syncLicenses() {
        LicenseSyncException failure = new LicenseSyncException(SERVER_NOT_AVAILABLE);
        for (LicenseListeners registered : new ArrayList<>(listeners.values())) {
            if (registered.getSyncFailedListener() != null) {
                registered.getSyncFailedListener().handleLicenseSyncFailed(failure);
            }
        }
    }

    @Override
    public CustomerContact getCustomerContact() {
        try {
            return store.getCustomerContact();
        } catch (LocalStoreException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void setCustomerContact(CustomerContact customerSupportDetails) throws LocalStoreException {
        if (customerSupportDetails == null) {
            throw new IllegalArgumentException("Customer contact cannot be null.");
        }
        store.setCustomerContact(customerSupportDetails);
    }

    @Override
    public void setCustomerContact(String productKey, CustomerContact customerSupportDetails) throws LocalStoreException {
        setCustomerContact(customerSupportDetails);
    }

    @Override
    public void activateLicense(ActivationRequest activationRequest) throws ActivationException {
        throw new ActivationException("Activation of " + activationRequest.getProductKey() + " refused: " + SERVER_NOT_AVAILABLE);
    }

    @Override
    public void storeLicenseDetails(String productKey, byte[] licenseKeys, ProductVersion productVersion, int templateVersion,
            long buildDate) throws InvalidLicenseException {
        throw new InvalidLicenseException("License for " + productKey + " refused: it cannot be validated.");
    }

    @Override
    public String getExtendedMachineUniqueId(String productKey, ProductVersion productVersion, int templateVersion, long buildDate)
            throws LicenseNotFoundException {
        throw new LicenseNotFoundException("No installed license for " + productKey + ".");
    }

    @Override
    public void returnActivatedLicense(String activationKey) throws ReturnLicenseException {
        throw new ReturnLicenseException("No license with activation key " + activationKey + ".");
    }

    @Override
    public DeactivationReceipt deleteActivatedLicense(String activationKey) {
        throw new IllegalArgumentException("No license with activation key " + activationKey + ".");
    }

    @Override
    public void registerProductLicenseListeners(String productKey, LicenseListeners listener) {
        listeners.put(productKey, listener);
    }

    @Override
    public boolean unregisterLicenseSyncListener(String productKey) {
        return listeners.remove(productKey) != null;
    }

    /**
     * No licence, so no status checks are scheduled.
     */
    @Override
    public int getLicenseStatusCheckFrequencyForProduct(String productKey) {
        return 0;
    }

    @Override
    public long getNextLicenseStatusCheckTimeForProduct(String productKey) {
        return 0;
    }

    @Override
    public boolean isLicensingServiceAvailable() {
        return false;
    }

    @Override
    public ILicense getRemoteLicense(String activationKey, ProductInfo productInfo) throws Gen3ServiceException {
        throw new Gen3ServiceException(SERVER_NOT_AVAILABLE);
    }
}
