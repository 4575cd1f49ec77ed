/*
 * Wraps another ILicenseManagerGen3 and forwards supported calls to it while counting how many are
 * in flight, so a JVM shutdown hook can wait for them to drain. Each forwarding method pairs
 * callStarted() with callCompleted() in a finally block. Once shutdown() has set the flag,
 * callStarted() refuses, and the method returns a neutral value (null, an empty list, false or 0)
 * or does nothing instead of reaching the delegate. Activation for two product keys is checked
 * against the remote license and redirected to the DPA key before forwarding. The overloads that
 * throw UnsupportedOperationException never delegate.
 */
package com.zaltadex.ignite.license.gen3;

import com.telletix.licensing.gen3.api.ActivationException;
import com.telletix.licensing.gen3.api.ActivationRequest;
import com.telletix.licensing.gen3.api.CustomerContact;
import com.telletix.licensing.gen3.api.CustomerContactDetailsException;
import com.telletix.licensing.gen3.api.DeactivationReceipt;
import com.telletix.licensing.gen3.api.ILicense;
import com.telletix.licensing.gen3.api.ILicenseManagerGen3;
import com.telletix.licensing.gen3.api.ILicenseSynchronizationListener;
import com.telletix.licensing.gen3.api.InvalidLicenseException;
import com.telletix.licensing.gen3.api.LicenseListeners;
import com.telletix.licensing.gen3.api.LicenseNotFoundException;
import com.telletix.licensing.gen3.api.LicenseSyncException;
import com.telletix.licensing.gen3.api.LocalStoreException;
import com.telletix.licensing.gen3.api.NonDeletableLicenseException;
import com.telletix.licensing.gen3.api.ProductVersion;
import com.telletix.licensing.gen3.api.ReturnLicenseException;
import com.telletix.licensing.gen3.entity.ProductInfo;
import com.telletix.licensing.gen3.productlicense.api.AbstractProductLicenseService;
import com.telletix.licensing.gen3.service.api.Gen3ServiceException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class LicenseManagerGen3Protected implements ILicenseManagerGen3 {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(LicenseManagerGen3Protected.class);

    /**
     * Number of forwarded calls between callStarted() and callCompleted(). Caller threads update
     * it atomically and the shutdown hook thread polls it.
     */
    private final AtomicInteger activeCalls = new AtomicInteger(0);
    /**
     * Set to true by shutdown() and never cleared; from then on every guarded method skips the
     * delegate.
     */
    private boolean shuttingDown = false;
    /**
     * For DBSH and DBSHDS keys, activateLicense also casts this to AbstractProductLicenseService,
     * so for those keys it must be of that type or a ClassCastException results.
     */
    private ILicenseManagerGen3 licenseManager = null;

    public LicenseManagerGen3Protected(ILicenseManagerGen3 licenseManager) {
        this.licenseManager = licenseManager;

        // Each constructed instance registers its own hook thread, so building several wrappers
        // leaves several hooks, each waiting on its own counter, at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Gen3ShutdownHook());
    }

    @Override
    public String getTag() throws LocalStoreException {
        // Pattern shared by all guarded methods: the counter is raised only when the call is
        // allowed, and the finally block lowers it even if the delegate throws, so an exception
        // cannot leave the hook waiting for a call that has ended.
        if (callStarted()) {
            try {
                return licenseManager.getTag();
            } finally {
                callCompleted();
            }
        }

        // Reached only after shutdown(); callers must accept null here in place of a tag.
        return null;
    }

    /**
     * This and the other methods that throw UnsupportedOperationException never reach the wrapped
     * manager or touch the call counter, so they behave the same before and after shutdown.
     */
    public ILicense getLicense(String productKey, ProductVersion productVersion, int templateVersion,
            long buildDate, boolean checkOnline)
            throws InvalidLicenseException, LicenseSyncException, LocalStoreException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    public Map<String, ILicense> getLicenses()
            throws LocalStoreException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    @Override
    public List<ILicense> getLicenses(String productKey, ProductVersion productVersion,
            int templateVersion, long buildDate, boolean checkOnline) throws LocalStoreException,
            InvalidLicenseException, LicenseSyncException {
        if (callStarted()) {
            try {
                return licenseManager.getLicenses(productKey, productVersion, templateVersion,
                        buildDate, checkOnline);
            } finally {
                callCompleted();
            }
        }
        // After shutdown an empty immutable list is returned rather than null, so callers can
        // iterate the result without a null check.
        return Collections.emptyList();
    }

    @Override
    public List<ILicense> getExpiredLicenses() throws LocalStoreException {
        if (callStarted()) {
            try {
                return licenseManager.getExpiredLicenses();
            } finally {
                callCompleted();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public void syncLicenses() {
        // After shutdown the sync is skipped silently; nothing tells the caller it did not run.
        if (callStarted()) {
            try {
                licenseManager.syncLicenses();
            } finally {
                callCompleted();
            }
        }
    }

    @Override
    public CustomerContact getCustomerContact() {
        if (callStarted()) {
            try {
                return licenseManager.getCustomerContact();
            } finally {
                callCompleted();
            }
        }
        return null;
    }

    @Override
    public void setCustomerContact(CustomerContact customerSupportDetails)
            throws LocalStoreException, IllegalArgumentException {
        if (callStarted()) {
            try {
                licenseManager.setCustomerContact(customerSupportDetails);
            } finally {
                callCompleted();
            }
        }
    }

    @Override
    public void activateLicense(ActivationRequest activationRequest)
            throws LocalStoreException, ActivationException {

        if (callStarted()) {
            try {
                try {
                    // A null product key fails here with a NullPointerException before anything is
                    // delegated; the outer finally still lowers the counter.
                    String productKey = activationRequest.getProductKey();
                    if (productKey.equals("DBSH")
                            || productKey.equals("DBSHDS")) {

                        // This product info, built from the request's own version, template
                        // version and build date, is passed with the activation key to the remote
                        // lookup.
                        ProductInfo info =
                                ProductInfo.getProductInfo(productKey,
                                        activationRequest.getProductVersion(),
                                        activationRequest.getLicenseTemplateVersion(),
                                        activationRequest.getBuildDate());

                        // The activation key must resolve to the same product that was requested.
                        // For example, a DBSHDS request whose key resolves to a DBSH license is
                        // rejected, while a DBSHDS request whose key resolves to DBSHDS goes on.
                        if (!productKey.equals(((AbstractProductLicenseService) licenseManager)
                                .getRemoteLicense(activationRequest.getActivationKey(), info)
                                .getProductKey())) {
                            throw new InvalidLicenseException(
                                    "Activation key does not match product key");
                        }

                        // these products are activated under the DPA product key
                        activationRequest = cloneActivationRequest(activationRequest, "DPA");
                    }
                } catch (Gen3ServiceException | InvalidLicenseException ex) {
                    // A failed remote lookup and a key mismatch both surface as an unchecked
                    // RuntimeException wrapping the cause, not as the declared
                    // ActivationException; the outer finally still runs.
                    throw new RuntimeException(ex);
                }

                // Receives either the untouched request or, for the two redirected keys, the
                // request rebuilt under DPA.
                licenseManager.activateLicense(activationRequest);
            } finally {
                callCompleted();
            }
        }
    }

    /**
     * Builds a new request through the builder rather than changing the old one. It copies contact
     * details, activation key, product version, template version and build date, and substitutes
     * only the product key.
     */
    private ActivationRequest cloneActivationRequest(ActivationRequest previous,
            String targetProductKey) {
        ActivationRequest.ActivationRequestBuilder newBuilder = ActivationRequest.getBuilder();
        newBuilder.setCustomerContactDetails(previous.getCustomerContactDetails());
        newBuilder.setActivationKey(previous.getActivationKey());
        newBuilder.setProductKey(targetProductKey);
        newBuilder.setProductVersion(previous.getProductVersion());
        newBuilder.setLicenseTemplateVersion(previous.getLicenseTemplateVersion());
        newBuilder.setBuildDate(previous.getBuildDate());

        // The amount is not copied blindly: a negative amount, such as -1, maps to activateAll()
        // on the builder, while 0 or more, such as 3, is set as is.
        if (previous.getAmountToActivate() < 0) {
            newBuilder.activateAll();
        } else {
            newBuilder.setAmountToActivate(previous.getAmountToActivate());
        }

        return newBuilder.build();
    }

    public void activateLicense(String activationKey, String productKey,
            ProductVersion productVersion, int templateVersion, long buildDate,
            CustomerContact customerDetails) throws ActivationException, LocalStoreException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    @Override
    public void storeLicenseDetails(String productKey, byte[] licenseKeys,
            ProductVersion productVersion, int templateVersion, long buildDate)
            throws LocalStoreException, InvalidLicenseException {
        // After shutdown the license bytes are dropped without being stored and without any error.
        if (callStarted()) {
            try {
                licenseManager.storeLicenseDetails(productKey, licenseKeys, productVersion,
                        templateVersion, buildDate);
            } finally {
                callCompleted();
            }
        }
    }

    public String getUniqueMachineId() throws LocalStoreException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    public String getExtendedMachineUniqueId(String productKey)
            throws LocalStoreException, InvalidLicenseException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    public String getExtendedMachineUniqueId(ProductVersion productVersion, int templateVersion,
            long buildDate) throws LocalStoreException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    @Override
    public String getExtendedMachineUniqueId(String productKey, ProductVersion productVersion,
            int templateVersion, long buildDate)
            throws LocalStoreException, LicenseNotFoundException {
        if (callStarted()) {
            try {
                return licenseManager.getExtendedMachineUniqueId(productKey, productVersion,
                        templateVersion, buildDate);
            } finally {
                callCompleted();
            }
        }
        // Returns null after shutdown, the same fallback getTag uses.
        return null;
    }

    public String getURLToRenewOrUpgradeLicense(String activationKey, boolean embedActivationKey)
            throws InvalidLicenseException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    public void returnLicense(String activationKey) throws IllegalArgumentException,
            ReturnLicenseException, LocalStoreException, InvalidLicenseException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    @Override
    public void returnActivatedLicense(String activationKey)
            throws LocalStoreException, ReturnLicenseException {
        if (callStarted()) {
            try {
                licenseManager.returnActivatedLicense(activationKey);
            } finally {
                callCompleted();
            }
        }
    }

    public boolean registerLicenseSyncListener(String productKey,
            ILicenseSynchronizationListener callback) {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    @Override
    public boolean unregisterLicenseSyncListener(String productKey) {
        if (callStarted()) {
            try {
                return licenseManager.unregisterLicenseSyncListener(productKey);
            } finally {
                callCompleted();
            }
        }
        // Returns false after shutdown, whether or not a listener was registered for the key.
        return false;
    }

    @Override
    public void registerProductLicenseListeners(String productKey, LicenseListeners listener) {
        if (callStarted()) {
            try {
                licenseManager.registerProductLicenseListeners(productKey, listener);
            } finally {
                callCompleted();
            }
        }
    }

    @Override
    public String setTagIfAbsent(String newTag) throws LocalStoreException {
        if (callStarted()) {
            try {
                return licenseManager.setTagIfAbsent(newTag);
            } finally {
                callCompleted();
            }
        }
        return null;
    }

    public void deleteLicense(String activationKey)
            throws LocalStoreException, IllegalArgumentException {
        throw new UnsupportedOperationException(
                "This method has been deprecated and is no longer supported");
    }

    @Override
    public DeactivationReceipt deleteActivatedLicense(String activationKey)
            throws NonDeletableLicenseException, LocalStoreException, IllegalArgumentException {
        if (callStarted()) {
            try {
                return licenseManager.deleteActivatedLicense(activationKey);
            } finally {
                callCompleted();
            }
        }
        return null;
    }

    @Override
    public void setCustomerContact(String productKey, CustomerContact customerSupportDetails)
            throws CustomerContactDetailsException, LocalStoreException, IllegalArgumentException {
        if (callStarted()) {
            try {
                licenseManager.setCustomerContact(productKey, customerSupportDetails);
            } finally {
                callCompleted();
            }
        }
    }

    @Override
    public int getLicenseStatusCheckFrequencyForProduct(String productKey)
            throws IllegalArgumentException {
        if (callStarted()) {
            try {
                return licenseManager.getLicenseStatusCheckFrequencyForProduct(productKey);
            } finally {
                callCompleted();
            }
        }
        // Returns 0 after shutdown, so a caller scheduling from this value gets zero rather than
        // an error; getNextLicenseStatusCheckTimeForProduct does the same.
        return 0;
    }

    @Override
    public long getNextLicenseStatusCheckTimeForProduct(String productKey)
            throws IllegalArgumentException {
        if (callStarted()) {
            try {
                return licenseManager.getNextLicenseStatusCheckTimeForProduct(productKey);
            } finally {
                callCompleted();
            }
        }
        return 0;
    }

    @Override
    public boolean isLicensingServiceAvailable() {
        if (callStarted()) {
            try {
                return licenseManager.isLicensingServiceAvailable();
            } finally {
                callCompleted();
            }
        }

        // After shutdown the service is reported unavailable without asking the delegate.
        return false;
    }

    /**
     * Only raises the flag and does not wait. Calls already past callStarted() finish normally,
     * and the hook is what waits for them.
     */
    public void shutdown() {
        shuttingDown = true;
    }

    /**
     * The flag check and the increment are two separate steps, so a call that read the flag just
     * before shutdown() still goes through and is counted.
     */
    private boolean callStarted() {
        if (!shuttingDown) {
            activeCalls.incrementAndGet();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must run exactly once for each true result from callStarted(), which the finally blocks
     * ensure. An extra call would push the count below zero and end the hook's wait early.
     */
    private void callCompleted() {
        activeCalls.decrementAndGet();
    }

    // Waits up to 10 seconds on JVM shutdown for in-flight calls to finish
    private class Gen3ShutdownHook extends Thread {
        @Override
        public void run() {
            // The hook sleeps first and checks afterward, so it waits at least 500 ms even when no
            // calls are active. Because the deadline test uses > and runs only after each sleep,
            // the wait can reach roughly 10.5 s.
            long deadline = System.currentTimeMillis() + (10 * 1000L);
            boolean keepWaiting = true;
            do {
                try {
                    logTrace("Waiting for " + activeCalls.get() + " threads to finish");
                    // An interrupt only cuts one sleep short; the loop keeps polling until a stop
                    // condition holds.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    // ignore
                }
                if (activeCalls.get() < 1) {
                    keepWaiting = false;
                    logTrace("LicenseManagerGen3 ShutdownHook finished.");
                }
                // The deadline ends the wait even while calls are still running. Those calls are
                // not stopped; the hook simply returns and JVM exit proceeds.
                if (System.currentTimeMillis() > deadline) {
                    keepWaiting = false;
                    logWarn("Shutdown hook timed out.");
                }
            } while (keepWaiting);

        }

        /**
         * Logging is wrapped so that a logger failing during JVM shutdown cannot throw out of the
         * hook's loop; logWarn does the same.
         */
        private void logTrace(String msg) {
            try {
                LOGGER.trace(msg);
            } catch (Exception ignore) {

            }
        }

        private void logWarn(String msg) {
            try {
                LOGGER.warn(msg);
            } catch (Exception ignore) {

            }
        }
    }
}
