/*
 * Connects the application's license-manager interface to a third-generation licensing framework,
 * and also serves as that framework's listener for sync events. Initialization does several things
 * in order: it creates the on-disk store when it is empty, initializes the framework factory,
 * wraps the factory's manager in the static licenseManager field, and registers this object for
 * every active product. It then snapshots the license and maintenance days left for each license.
 * Reads go through getGen3LicensesFromStore, which merges active and expired licenses. Activation,
 * offline storing and returning a license compare the LicenseInfo from before and after the change
 * to find the affected LicenseDpa, refresh the snapshot, and raise LicenseChangeEvents to
 * listeners sorted by priority. checkLicenseExpirations compares current days left against that
 * snapshot, under a read/write lock, to raise expiry events.
 */
package com.zaltadex.ignite.license.gen3;

import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.license.DeletedLicenseDpa;
import com.zaltadex.ignite.license.LicenseChangeEventListener;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseManagerDpa;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseProductType;
import com.zaltadex.ignite.license.LicenseType;
import com.zaltadex.ignite.license.LicenseUnit;
import com.zaltadex.ignite.license.events.LicenseChangeEvent;
import com.zaltadex.ignite.license.events.LicenseChangeEventType;
import com.zaltadex.ignite.license.exceptions.LicenseBindException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.util.LicenseUtils;
import com.zaltadex.iwc.core.utils.BuildDates;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.IWC;
import com.telletix.licensing.gen3.InitializationException;
import com.telletix.licensing.gen3.InstallerUtils;
import com.telletix.licensing.gen3.LicenseManagerFactory;
import com.telletix.licensing.gen3.api.ActivationException;
import com.telletix.licensing.gen3.api.ActivationRequest;
import com.telletix.licensing.gen3.api.CustomerContact;
import com.telletix.licensing.gen3.api.DifferentProductLicenseException;
import com.telletix.licensing.gen3.api.ILicense;
import com.telletix.licensing.gen3.api.ILicenseManagerGen3;
import com.telletix.licensing.gen3.api.ILicenseSyncAvailableListener;
import com.telletix.licensing.gen3.api.ILicenseSyncCompletedListener;
import com.telletix.licensing.gen3.api.ILicenseSyncFailedListener;
import com.telletix.licensing.gen3.api.InvalidFeatureException;
import com.telletix.licensing.gen3.api.InvalidLicenseException;
import com.telletix.licensing.gen3.api.LicenseAlreadyStoredException;
import com.telletix.licensing.gen3.api.LicenseListeners;
import com.telletix.licensing.gen3.api.LicenseNotFoundException;
import com.telletix.licensing.gen3.api.LicenseSyncException;
import com.telletix.licensing.gen3.api.LocalStoreException;
import com.telletix.licensing.gen3.api.ProductVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * One object handles the sync-available, sync-completed and sync-failed callbacks;
 * registerLicenseSyncListener passes this object for each active product, so every callback
 * arrives here whatever its product.
 */
public class LicenseManagerDpaGen3 implements LicenseManagerDpa, ILicenseSyncAvailableListener, ILicenseSyncCompletedListener, ILicenseSyncFailedListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManagerDpaGen3.class);
	/**
	 * Use LICENSE_LOGGER to log license specific audit details.
	 */
	private static final Logger LICENSE_LOGGER = LoggerFactory.getLogger("com.zaltadex.license.audit");

	/**
	 * Sent with every store query, activation and offline store, together with PRODUCT_VERSION and
	 * LICENSE_TEMPLATE_VERSION, so the framework matches licenses against this exact build.
	 */
	private static final long PRODUCT_BUILD_DATE = BuildDates.getBuildEpochMillis();


	/**
	 * getFeature reads this feature as the licensed unit count; createLicenseDpa needs it, so a
	 * license without it is skipped.
	 */
	private static final String FEATURE_AMOUNT = "TelleTix.LicenseAmount";
	/**
	 * isRcKey treats a value of exactly 1 as a release-candidate key; checkLicenseExpirations
	 * removes such keys from the store once they expire.
	 */
	private static final String FEATURE_RC = "TelleTix.Is.ReleaseCandidate";

	/**
	 * These are classpath resource paths, loaded through the context class loader by
	 * getResourceAsByteArray; getDefaultLicenseFile maps each product and the expired flag to one
	 * of them.
	 */
	private static final String LICENSE_FILE_DBSH_EVAL = "com/zaltadex/ignite/license/resources/DBSH-9-Evaluation.lic";
	private static final String LICENSE_FILE_DBSHDS_EVAL = "com/zaltadex/ignite/license/resources/DBSHDS-9-Evaluation.lic";
	private static final String LICENSE_FILE_DBSH_EVALX ="com/zaltadex/ignite/license/resources/DBSH-09-Evaluation.lic";
	private static final String LICENSE_FILE_DBSHDS_EVALX="com/zaltadex/ignite/license/resources/DBSHDS-09-Evaluation.lic";
	private static final String LICENSE_FILE_CAT1_EVALX="com/zaltadex/ignite/license/resources/DPACAT1-09-Evaluation.lic";
	private static final String LICENSE_FILE_CAT2_EVALX="com/zaltadex/ignite/license/resources/DPACAT2-09-Evaluation.lic";
	private static final String LICENSE_FILE_AZURE_EVALX="com/zaltadex/ignite/license/resources/DPAAzureSQL-09-Evaluation.lic";
	private static final String LICENSE_FILE_VM_EVALX="com/zaltadex/ignite/license/resources/DPAVM-09-Evaluation.lic";
	/**
	 * Passed to the framework with every query, activation and store call, along with the build
	 * date and product version.
	 */
	private static final int LICENSE_TEMPLATE_VERSION = 9;
	/**
	 * Computed once at class load from getDpaVersion, which reduces the application version to its
	 * first three parts plus ".0".
	 */
	private static final ProductVersion PRODUCT_VERSION = ProductVersion.getProductVersion(getDpaVersion());


	private static final String CUSTOMER_PORTAL_URL = "https://customerportal.telletix.com";
	private static final String BUY_NOW_URL = "https://www.telletix.com/embedded_in_products/productLink.aspx?id=DPA_BuyNow";

	/**
	 * Platform line separator used to build the multi-line audit log entries.
	 */
	private static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * This field is static, so it is shared by every instance; it is null until
	 * initializeLicenseFrameworkImpl runs, and isInitialized checks it as well as the factory
	 * state.
	 */
	private static ILicenseManagerGen3 licenseManager;

	/**
	 * For each product, holds the days left per activation key as last seen;
	 * checkLicenseExpirations detects transitions by comparing against it, replaces it as a whole,
	 * and reads and writes it under mapLock.
	 */
	private Map<LicenseProduct, LicenseExpirationsMap> licenseProductsExpirationsMap;
	/**
	 * A fair lock, so waiting threads acquire it roughly in arrival order; the snapshot is swapped
	 * under the write lock and read during the scan under the read lock.
	 */
	private final ReentrantReadWriteLock mapLock = new ReentrantReadWriteLock(true);
	/**
	 * Guarded by synchronizing on the list itself and kept sorted by ascending priority; shutdown
	 * clears it and sets it to null.
	 */
	private List<LicenseChangeEventListener> dpaListeners = new ArrayList<>();

	/**
	 * Supplies the maintenance and temp/evaluation expiry thresholds and the automatic-update
	 * flag, read at call time from repository parameters.
	 */
	@Autowired
	private IgniteParameterService parameterService;


	// ----------------------------------------------------
	//			PUBLIC VOID METHODS
	// ----------------------------------------------------
	/**
	 * Setter for the JLF web service timeout.  This value is set in seconds
	 * and stored as milliseconds.
	 *
	 * @param timeoutSeconds The new timeout, in seconds
	 */
	public void setConnectionTimeoutJlf(int timeoutSeconds) {
		// Converts seconds to milliseconds and publishes the result as a JVM-wide system property,
		// so it affects every user of that property in the process; for example, 30 becomes
		// "30000".
		String millis = String.valueOf(timeoutSeconds * 1000);
		System.setProperty("com.telletix.licensing.gen3.ws.timeout", millis);
	}

	public void setServiceAvailabilityTimeoutJlf(int timeoutSeconds) {
		// Same seconds-to-milliseconds conversion, applied to the service-availability cache
		// timeout property.
		final String millis = String.valueOf(timeoutSeconds * 1000);
		System.setProperty("com.telletix.licensing.gen3.ws.serviceAvailability.cacheTimeout", millis);
	}

	public void setLocalstoreCacheTimeoutJlf(int timeoutSeconds) {
		// Same conversion, applied to the local-store cache timeout property.
		String millis = String.valueOf(timeoutSeconds * 1000);
		System.setProperty("com.telletix.licensing.gen3.localstore.cacheTimeout", millis);
	}


	// ----------------------------------------------------
	//			LIFECYCLE OF LICENSE MANAGER
	// ----------------------------------------------------
	@Override
	public void init() {
		// Failures are swallowed, and a failed init leaves isInitialized false, so the next
		// validateLicenseState call retries initialize(false).
		try {
			initialize(true);
		}catch (LicenseException|LicenseBindException ex) {
			//ignore
		}
	}

	private void initialize(boolean logInitializationDetails) throws LicenseException, LicenseBindException {
		// getLicensingDir creates the directory when it is missing and returns null when it
		// cannot, which is reported here as a store-location error.
		String licensingDir = getLicensingDir();
		if (licensingDir == null) {
			throw new LicenseException("Error getting license store location.");
		}

		// The order matters: the framework must be up before the expiration map and the summary,
		// because both read the store through licenseManager.
		initializeLicenseFramework(licensingDir, logInitializationDetails);
		initializeExpirationMap();
		initializeSummary();
	}

	private void initializeLicenseFramework(String path, boolean logInitializationDetails) throws LicenseException, LicenseBindException {
		// A new store is created only when the directory has no regular files; an existing store
		// is reused as it is.
		if (!hasLicenseFiles(path)) {
			initializeLicenseStore(path, logInitializationDetails);
		}

		try {
			initializeLicenseFrameworkImpl(path);
		} catch (InitializationException e) {
			//wrap it in a LicenseException.
			String rootCause = getRootCause(e);
			// Any root-cause message containing "node lock" (case-insensitive) becomes a
			// LicenseBindException; every other initialization failure becomes a LicenseException.
			if (rootCause.toLowerCase().contains("node lock")) {
				throw new LicenseBindException(rootCause);
			}
			throw newLicenseException("Exception occurred initializing LicenseManager.", e, logInitializationDetails);
		}
	}

	private boolean hasLicenseFiles(String path) {
		try {
			File file = new File(path);
			// A relative or missing path counts as having no license files, which sends the caller
			// to initialize a new store.
			if(!file.exists() || !file.isAbsolute()) {
				return false;
			}
			File[] pathChildren = file.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read; both
			// cases count as empty.
			if (pathChildren == null || pathChildren.length <= 0) {
				return false;
			}
			int fileCount = 0;
			for (File item : pathChildren)
				if (item.isFile())
					fileCount++;
			// Only regular files count, so a directory that holds only subdirectories is treated
			// as empty.
			return fileCount > 0 ? true : false;
		} catch (Exception e) {
			return false;
		}
	}

	private void initializeLicenseFrameworkImpl(String path) throws InitializationException {
		// The factory must be initialized with the path before getInstance is called; the
		// listeners are registered last because registerLicenseSyncListener uses licenseManager.
		LicenseManagerFactory.initialize(path);
		ILicenseManagerGen3 lmDpa = LicenseManagerFactory.getInstance();
		licenseManager = new LicenseManagerGen3Protected(lmDpa);
		registerLicenseSyncListener();
	}

	private void initializeLicenseStore(String path, boolean logInitializationDetails) throws LicenseException {
		LICENSE_LOGGER.info("Initializing license store.");
		try {
			// initialize the license store - where the preferences are pointing to
			System.setProperty("java.util.prefs.syncInterval", "31536000"); // pref files are synced every 365 days; default is 30 seconds
			InstallerUtils.initializeStore(path);
		} catch (Exception ex) {
			throw newLicenseException("Exception occurred initializing the license store.", ex, logInitializationDetails);
		}
	}

	private void initializeSummary() {
		// The summary only writes logs, and any exception in it is swallowed, so it never aborts
		// initialization.
		printVersionDetails();
		try {
			Map<LicenseProduct, LicenseInfo> licenseInfo = getAllLicenseInfoFromStore();
			// The map is empty when no active product has any license, active or expired, in the
			// store.
			if (licenseInfo.isEmpty()) {

				StringBuilder summary = new StringBuilder();
					for (LicenseProduct licenseProduct : getActiveProductTypes()) {
					// rightPad to 12 characters aligns the log columns; for example, the key
					// "DBSH" followed by ": " is padded to 12 characters.
					String product = StringUtils.rightPad(licenseProduct.getProductKey() + ": ", 12);
					summary.append("\n     ")
							.append(product)
							.append("No installed license. Can't generate Machine ID");

				}
				LICENSE_LOGGER.info(summary.toString());
				LICENSE_LOGGER.info("No installed licenses found.");
			} else {
				StringBuilder bldrLicense = new StringBuilder();
				StringBuilder bldrMachine = new StringBuilder();

				for (LicenseProduct licenseProduct : getActiveProductTypes()) {
					String product = StringUtils.rightPad(licenseProduct.getProductKey() + ":", 12);
					// tryGetExtendedMachineUniqueId can install an expired evaluation as a side
					// effect for a product that has no license, because getExtendedMachineUniqueId
					// does so before asking for the id.
					bldrMachine.append("\n     ").append(product).append(tryGetExtendedMachineUniqueId(licenseProduct));

					LicenseInfo productLicInfo = licenseInfo.get(licenseProduct);
					if (productLicInfo == null) {
						bldrLicense.append("\n     ").append(product).append("No installed license.");
					} else {
						bldrLicense.append("\n     ").append(product).append("Installed license found: ").append(productLicInfo);
					}
				}
				LICENSE_LOGGER.info(bldrMachine.toString());
				LICENSE_LOGGER.info(bldrLicense.toString());
			}
		}catch (Exception ex) {
			// do nothing.
		}
	}

	private void printVersionDetails() {
		try {
			LICENSE_LOGGER.info("Product {}, Template Version: [{}], Build Date: [{}]", PRODUCT_VERSION, LICENSE_TEMPLATE_VERSION, DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(PRODUCT_BUILD_DATE)));
		} catch (Exception ex) {
			// do nothing.  this is not critical to app function
		}
	}

	@Override
	public boolean isInitialized() {
		// Both checks are needed: the factory may be initialized while the static wrapper is still
		// unset, or the reverse.
		return LicenseManagerFactory.isInitialized() && licenseManager != null;
	}

	@Override
	public void validateLicenseState(String substituteRepositoryId) throws LicenseException, LicenseBindException {
		LOGGER.trace("Validating license state...");
		// Initializes lazily, with failure logging off, so repeated validation does not flood the
		// log while the store stays unavailable.
		if (!isInitialized()) {
			initialize(false);
		}

		/*
		 * if substitute_repository_id set by customer, we should validate it.
		 */
		bindRepository(substituteRepositoryId);

		// The result is discarded; the call is there so that store read errors surface from
		// validation as a LicenseException.
		getAllLicenseInfoFromStore();
		LOGGER.trace("License State valid.");
	}

	private void bindRepository(String substituteRepositoryId) throws LicenseException, LicenseBindException {
		// A null id is rejected before the store is touched, so an unbound store is never bound to
		// null.
		if (substituteRepositoryId == null) {
			throw new LicenseException("Repository GUID not set.");
		}


		// The store tag is the repository id it is bound to; null means no repository has been
		// bound yet.
		String currentTag = getLicenseStoreTag();
		
		/*
		 * either licensing is bound to another config db
		 * or the config_db_guid supplied by customer doesn't match the stored value.
		 */
		if (currentTag == null) {
			LOGGER.info("Binding repository to License Store.");
			// setTagIfAbsent binds only when no tag exists; later calls with the same id pass, and
			// a different id is rejected. For example, stored "A" with supplied "B" throws
			// LicenseBindException.
			setLicenseStoreTag(substituteRepositoryId);
		} else if (!substituteRepositoryId.equals(currentTag)) {
			final String message = "Mismatched licenses detected.";
			LOGGER.warn(message);
			throw new LicenseBindException(message);
		}

	}

	private String getLicenseStoreTag() throws LicenseException {
		try {
			// LocalStoreException is wrapped, with its root cause, and logged.
			return licenseManager.getTag();
		} catch (LocalStoreException ex) {
			throw newLicenseException("Error reading license store.", ex, true);
		}
	}

	private void setLicenseStoreTag(String tag) throws LicenseException {
		try {
			licenseManager.setTagIfAbsent(tag);
		} catch (LocalStoreException ex) {
			throw newLicenseException("Error binding to license store.", ex, true);
		}
	}

	@Override
	public Map<LicenseProduct, Exception> installDefaultLicensesIfNeeded() {
		// The public variant installs the non-expired evaluation, which raises LICENSE_ACTIVATED
		// for each product that gets one.
		return installDefaultLicensesIfNeeded(false);
	}

	private Map<LicenseProduct, Exception> installDefaultLicensesIfNeeded(boolean expiredEval) {
		// Each product is attempted even if an earlier one fails; the returned map holds only the
		// failures, so an empty map means every product succeeded.
		Map<LicenseProduct, Exception> map = new HashMap<>();
		for (LicenseProduct product : getActiveProductTypes()) {

			try {
				installDefaultLicenseIfNeeded(product, expiredEval);
			} catch (Exception ex) {
				map.put(product, ex);
				LOGGER.error("Error installing default licenses for {}", product, ex);
			}
		}
		return map;
	}

	/**
	 * Install the embedded licenses, if appropriate.  If there are no licenses found
	 * for a product in the license store, an embedded license will be installed, if one
	 * has been included for that product.
	 *
	 * If embedded licenses are installed, and the installEvalEvenIfExpired flag is false,
	 * the install will trigger an onLicenseActivated call for the product in question.
	 *
	 * @param installEvalEvenIfExpired
	 *            If set, the expired embedded evaluation is installed and no
	 *            activation event is raised
	 * @return info about the license, if found or installed
	 * @throws LicenseException
	 * @throws IOException
	 */
	private LicenseInfo installDefaultLicenseIfNeeded(LicenseProduct product, boolean installEvalEvenIfExpired) throws LicenseException, IOException {
		//for getting existing licenses, just return the license info (could be null).
		List<ILicense> origGen3Licenses = getLicensesOrNull(product);
		// Any existing license, active or expired, blocks the embedded install. A read error makes
		// getLicensesOrNull return null, which is handled the same way as an empty store, and the
		// install goes ahead.
		if (origGen3Licenses != null && !origGen3Licenses.isEmpty()) {
			LICENSE_LOGGER.debug("Found existing license(s) for {}, will not replace.", product.getProductKey());
			LicenseInfo licInfo = createLicenseInfo(product, origGen3Licenses);
			addOrUpdateExpirationMap(licInfo);
			return licInfo;
		}

		if (installEvalEvenIfExpired) {
			LICENSE_LOGGER.info("Installing expired evaluation license for {}.", product.getProductKey());
		} else {
			LICENSE_LOGGER.info("Installing evaluation license for {}.", product.getProductKey());
		}

		/*
		 * Now get the raw license file.
		 */
		final String licenseFile = getDefaultLicenseFile(product, installEvalEvenIfExpired);
		// Null means the resource is not on the classpath, and the caller reports that as a
		// missing embedded license.
		final byte[] licenseBytes = getResourceAsByteArray(licenseFile);
		if  (licenseBytes == null) {
			throw new LicenseException("No embedded license files found.  No license can be installed.");
		}

		// Stored with error logging on; a rejected license surfaces as a LicenseException to the
		// per-product loop.
		storeLicense(product, licenseBytes, true);

		//we know there should be a license in the DB now, if there wasn't one
		//already.  create the LicenseInfo object from this one license
		List<ILicense> gen3Licenses = getGen3LicensesFromStore(product);
		// The list is read back from the store so that the LicenseInfo and snapshot reflect what
		// the framework accepted, not the raw bytes.
		LicenseInfo licInfo = createLicenseInfo(product, gen3Licenses);
		addOrUpdateExpirationMap(licInfo);

		//only raise the activation event for the non-expired evaluation
		if (!installEvalEvenIfExpired) {
			// Uses the first license the store returns for the product, with no previous info,
			// because the store held none for this product before the install.
			ILicense gen3License = gen3Licenses.get(0);
			LicenseDpa licDpa = createLicenseDpa(gen3License);
			if (licDpa != null) {
				onLicenseActivated(gen3License, licDpa, licInfo, null);
			}
		}
		return licInfo;
	}

	private List<ILicense> getLicensesOrNull(LicenseProduct product) {
		try {
			// Any exception becomes null, which the caller treats the same as an empty store.
			return getGen3LicensesFromStore(product);
		} catch (Exception e) {
			return null;
		}
	}


	// ----------------------------------------------------
	//			GETTING PRODUCT LICENSE INFO
	// ----------------------------------------------------

	private Map<LicenseProduct, LicenseInfo> getAllLicenseInfoFromStore() throws LicenseException {
		// Products whose license list is empty produce a null LicenseInfo and are left out, so a
		// missing key means no licenses.
		Map<LicenseProduct, LicenseInfo> map = new ConcurrentHashMap<>();
		Map<LicenseProduct, List<ILicense>> licenses = getAllGen3LicenseFromStore();
		for (Map.Entry<LicenseProduct, List<ILicense>> entry : licenses.entrySet()) {
			LicenseProduct product = entry.getKey();
			List<ILicense> gen3Licenses = entry.getValue();
			LicenseInfo licInfo = createLicenseInfo(product, gen3Licenses);
			if (licInfo != null) {
				map.put(product, licInfo);
			}
		}
		return map;
	}

	private Map<LicenseProduct, List<ILicense>> getAllGen3LicenseFromStore() throws LicenseException {
		Map<LicenseProduct, List<ILicense>> map = new HashMap<>();
		for (LicenseProduct product : getActiveProductTypes()) {
			// An exception for any single product aborts the whole map.
			List<ILicense> gen3Licenses = getGen3LicensesFromStore(product);
			map.put(product, gen3Licenses);
		}
		return map;
	}

	/**
	 * Returns this system's Gen3 ILicense(s) for the given product.
	 * If there are no licenses in the store, then an empty list is returned.
	 * If there is an error getting licenses for the given product,
	 * a LicenseException is thrown.
	 */
	private List<ILicense> getGen3LicensesFromStore(LicenseProduct product) throws LicenseException {
		List<ILicense> gen3Licenses = new ArrayList<>();
		try {
			// LicenseNotFoundException and LicenseSyncException both leave the list empty, so only
			// expired licenses, if any, are returned; other errors are wrapped and logged.
			Collection<ILicense> gen3LicensesForProduct = licenseManager.getLicenses(product.getProductKey(), PRODUCT_VERSION, LICENSE_TEMPLATE_VERSION, PRODUCT_BUILD_DATE, false);
			gen3Licenses.addAll(gen3LicensesForProduct);
		} catch (LicenseNotFoundException ex) {
			/*
			 * No licenses in store for the product requested.  This is ok,
			 * there just may not be any licenses for this product at this time.
			 */
		} catch (LocalStoreException ex) {
			throw newLicenseException("An error occurred getting licenses.", ex, true);
		} catch (LicenseSyncException ex) {
			LOGGER.trace("LicenseSyncException reading licenses for {}. Ignoring the exception.", product);
		} catch (Exception e) {
			throw newLicenseException("An error occurred getting licenses for " + product + ".", e, true);
		}

		/*
		 * Before we return the list of active licenses, let's make sure there
		 * are no expired licenses that we should also include.  It is possible
		 * that there are multiple licenses out there, some expired and some not.
		 */
		boolean activeLicenses = false;
		for (ILicense license : gen3Licenses) {
			// A license counts as active only when it has at least one day left.
			if (license.licenseDaysLeft() > 0) {
				activeLicenses = true;
				break;
			}
		}

		// This is queried even when the active query failed with a sync error, so expired licenses
		// still appear in that case.
		List<ILicense> expiredLicenses = getGen3ExpiredLicensesFromStore(product);

		if (!expiredLicenses.isEmpty()) {
			//if there are active licenses, we only add the NON-EVAL expired licenses.
			if (activeLicenses) {
				// With an active license present, expired evaluations are dropped. For example,
				// active commercial plus expired evaluation plus expired commercial yields the
				// active commercial and the expired commercial.
				for (ILicense expiredLicense : expiredLicenses) {
					if (!expiredLicense.isEvaluation()) {
						gen3Licenses.add(expiredLicense);
					}
				}

			} else {
				//if there are no active licenses, we add the whole expired list.
				gen3Licenses.addAll(expiredLicenses);
			}

		}

		return gen3Licenses;
	}

	private List<ILicense> getGen3ExpiredLicensesFromStore(LicenseProduct product) throws LicenseException {
		final List<ILicense> productLicenses = new ArrayList<>();

		try {

			// The framework returns expired licenses for every product, hence the per-product
			// filter below.
			List<? extends ILicense> expiredLicenses = licenseManager.getExpiredLicenses();
			/*
			 * we get all expired licenses no matter what product, so then filter
			 * by product.
			 */
			for (ILicense lic : expiredLicenses) {
				LicenseProduct lp = LicenseProduct.fromProductKey(lic.getProductKey());
				// Expired licenses whose product key maps to no LicenseProduct are skipped.
				if (lp != null && lp == product) {
					productLicenses.add(lic);
				}
			}

		} catch(LocalStoreException ex) {
			throw newLicenseException("An error occurred reading license store.", ex, true);
		} catch (Exception e) {
			throw newLicenseException("An error occurred getting expired licenses for " + product + ".", e, true);
		}

		return productLicenses;
	}

	private LicenseInfo createLicenseInfo(LicenseProduct product, List<ILicense> gen3Licenses){
		LicenseInfo licInfo = null;
		// Returns null for a null or empty list. If every license fails conversion, the result is
		// a non-null LicenseInfo holding no LicenseDpa.
		if (gen3Licenses != null && !gen3Licenses.isEmpty()) {
			licInfo = new LicenseInfo(product);
			for (ILicense gen3License : gen3Licenses) {
				/*
				 * creating this LicenseDpa may return null; skip that license
				 * and keep going with the rest.
				 */
				LicenseDpa licDpa = createLicenseDpa(gen3License);
				if (licDpa != null) {
					licInfo.addLicenseDpa(licDpa);
				}
			}
		}
		return licInfo;
	}

	private LicenseDpa createLicenseDpa(ILicense gen3License) {
		if (gen3License == null) {
			return null;
		}

		try {
           // A license whose product key maps to no LicenseProduct is skipped, by returning null.
           LicenseProduct product = LicenseProduct.fromProductKey(gen3License.getProductKey());
           if (product == null) {
               return null;
           }

			// The unit is always INSTANCES and the amount comes from the amount feature; a missing
			// feature throws inside getFeature and ends up in the catch below as a skipped
			// license.
			return LicenseDpa.create(getFeature(gen3License, FEATURE_AMOUNT),
					LicenseUnit.INSTANCES,
					product,
					getLicenseType(gen3License),
					gen3License.licenseDaysLeft(),
					gen3License.licenseExpireMillis(),
					gen3License.maintenanceDaysLeft(),
					gen3License.maintenanceExpireMillis(),
					gen3License.getActivationKey(),
					gen3License.getDisplayName(),
					gen3License.getProductVersion(),
					gen3License.getURLToRenew(),
					gen3License.getURLToUpgrade(),
					gen3License.getLicenseInstallationDate(),
					gen3License.isReturnable(),
					gen3License.isDeletable(),
					gen3License.isUpgradeable(),
					isRcKey(gen3License));
		} catch (Exception ex) {
			// Any failure, including a missing amount feature or an exception from a getter, drops
			// just this license and logs its full details.
			LOGGER.warn("Unable to create LicenseDpa from license, ignoring this License.\nError: {}\n{}", ex, getLicenseString(gen3License));
			return null;
		}
	}

	private LicenseType getLicenseType(ILicense gen3License) {
	    // The checks are ordered: commercial first, split by expiry, then temp, then evaluation; a
	    // license that is none of these has a null type.
	    if (gen3License.isCommercial()) {
	        if (isExpiringCommercial(gen3License)) {
	            return LicenseType.EXPIRING_COMMERCIAL;
	        }
	        return LicenseType.COMMERCIAL;
	    }
	    if (gen3License.isTempKey()) {
	        return LicenseType.TEMP;
	    }
	    if (gen3License.isEvaluation()) {
	        return LicenseType.EVALUATION;
	    }
	    return null;
	}

	private boolean isExpiringCommercial(ILicense gen3License) {
		// A commercial license whose expiry is before this fixed cutoff counts as
		// EXPIRING_COMMERCIAL; one expiring at or after it counts as COMMERCIAL.
		return gen3License.licenseExpireMillis() < 253402300799999L;
	}

	private int getFeature(ILicense license, String featureName) throws LicenseException {
		try {
			long featureValueLong = license.getFeatureValue(featureName);
			// The narrowing cast keeps only the low 32 bits, so the amount is reliable only within
			// int range.
			int featureValueInt = (int)featureValueLong;
			return featureValueInt;
		} catch (InvalidFeatureException ex) {
			// Not logged here; createLicenseDpa catches this and logs the skipped license instead.
			throw newLicenseException("License does not have expected features '" + featureName + "'.", ex, false);
		}
	}

	private boolean isRcKey(ILicense license) {
		try {
			// A missing feature, or any value other than 1, means the key is not a release
			// candidate.
			return license.getFeatureValue(FEATURE_RC) == 1;
		} catch (InvalidFeatureException ex) {
			return false;
		}
	}

    private byte[] getResourceAsByteArray(String resourceName) throws IOException {
        // Uses the thread's context class loader; a missing resource yields null rather than an
        // exception, and callers check for it.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName)){
            if (in == null) {
                return null;
            }
			try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				// The whole resource is copied into memory; the license files are read once per
				// install.
				IOUtils.copy(in, out);
				return out.toByteArray();
			}
        }
    }

	private String getDefaultLicenseFile(LicenseProduct product, boolean expired) {
		// Returns null for any product not listed in the chosen switch.
		if(expired) {
			switch (product) {
				case DBSH:
					return LICENSE_FILE_DBSH_EVALX;
				case DBSHDS:
					return LICENSE_FILE_DBSHDS_EVALX;
				case CATEGORY_1:
				case UNLIMITED_DB:
					return LICENSE_FILE_CAT1_EVALX;
				case CATEGORY_2:
					return LICENSE_FILE_CAT2_EVALX;
				case AZURE_SQL:
					return LICENSE_FILE_AZURE_EVALX;
				case VMWARE:
				case UNLIMITED_VM:
					return LICENSE_FILE_VM_EVALX;
				default:
					break;
			}
		}else {
			switch (product) {
				case DBSH:
					return LICENSE_FILE_DBSH_EVAL;
				case DBSHDS:
					return LICENSE_FILE_DBSHDS_EVAL;
				case CATEGORY_1:
				case UNLIMITED_DB:
					return LICENSE_FILE_CAT1_EVALX;
				case CATEGORY_2:
					return LICENSE_FILE_CAT2_EVALX;
				case AZURE_SQL:
					return LICENSE_FILE_AZURE_EVALX;
				case VMWARE:
				case UNLIMITED_VM:
					return LICENSE_FILE_VM_EVALX;
				default:
					break;
			}
		}
		return null;
	}

	// ----------------------------------------------------
	//			GETTING CUSTOMER ID
	// ----------------------------------------------------

	private Optional<ILicense> getLatestLicenseWithCustomerId() throws LicenseException {
		// This walks every LicenseProduct, not only the active ones. An expired license can be
		// added twice, because getGen3LicensesFromStore may already include it, but max still
		// picks one by installation date.
		final List<ILicense> licenses = new LinkedList<>();
		//get both active and expired licenses.
		for (LicenseProduct product : LicenseProduct.values()) {
			licenses.addAll(getGen3LicensesFromStore(product));
			licenses.addAll(getGen3ExpiredLicensesFromStore(product));
		}

		//pick out only the non-evaluation licenses and get the one with the highest installation date;
		return licenses
				.stream()
				.filter(license -> !license.isEvaluation())
				.filter(license -> license.getFeatures().containsKey("TelleTix.CustomerId"))
				.max(Comparator.comparingLong(ILicense::getLicenseInstallationDate));
	}


	@Override
	public Optional<String> getCustomerId() throws LicenseException {

		// Optional.map turns the null from a missing feature into an empty Optional; a present
		// value gets the "SW" prefix, so 12345 becomes "SW12345".
		return getLatestLicenseWithCustomerId()
				.map(license -> {
					try {
						final Object customerIdObj = license.getFeatureValue("TelleTix.CustomerId");
						return "SW"+customerIdObj;
					} catch (InvalidFeatureException e) {
						return null;
					}
				});
	}

	// ----------------------------------------------------
	//			SHUTTING DOWN
	// ----------------------------------------------------


	public void shutdown() {
		// Teardown order: stop the wrapper, unregister the listeners, then wait up to 10000 ms for
		// the factory before dropping the listeners.
		try {
			if (licenseManager instanceof LicenseManagerGen3Protected) {
				((LicenseManagerGen3Protected)licenseManager).shutdown();
			}

			unregisterLicenseSyncListener();
			LicenseManagerFactory.awaitShutdown(10000);
			synchronized (dpaListeners) {
				dpaListeners.clear();
			}
			dpaListeners = null;
		} catch (InterruptedException e) {
			LOGGER.error("Error occurred trying to shutdown LicenseManagerFactory.", e);
		}
	}

	// ----------------------------------------------------
	//			PUBLIC METHODS
	// ----------------------------------------------------

	@Override
	public LicenseInfo getLicenseInfo(LicenseProduct product) throws LicenseException {
		// Returns null when the product has no licenses at all, including expired ones.
		List<ILicense> gen3Licenses = getGen3LicensesFromStore(product);
		LicenseInfo licInfo = createLicenseInfo(product, gen3Licenses);
		return licInfo;
	}

	private LicenseInfo getLicenseInfoOrNull(LicenseProduct product) {
		try {
			// Any exception becomes null, which callers treat as an uninitialized product and
			// answer by installing expired evaluations.
			return getLicenseInfo(product);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Map<LicenseProduct, LicenseInfo> getAllLicenseInfo() throws LicenseException {
		return getAllLicenseInfoFromStore();
	}

	private void initializeExpirationMap() {
		// The store is read outside the lock; the result is installed only if no map exists yet,
		// so a map that addOrUpdateExpirationMap has already started is kept.
		final Map<LicenseProduct, LicenseExpirationsMap> expirationMap = getCurrentExpirationMap();
		mapLock.writeLock().lock();
		try {
			if (licenseProductsExpirationsMap == null) {
				licenseProductsExpirationsMap = expirationMap;
			}
		} finally {
			mapLock.writeLock().unlock();
		}
	}

	private Map<LicenseProduct, LicenseExpirationsMap> getCurrentExpirationMap() {
		// Read errors are logged, and whatever was collected, possibly nothing, is returned.
		final Map<LicenseProduct, LicenseExpirationsMap> expirationMap = new ConcurrentHashMap<>();
		try {
			final Map<LicenseProduct, LicenseInfo> licensesMap = getAllLicenseInfoFromStore();
			for (Map.Entry<LicenseProduct, LicenseInfo> entry : licensesMap.entrySet()) {
				final LicenseProduct licenseProduct = entry.getKey();
				final LicenseInfo licenseInfo = entry.getValue();
				final LicenseExpirationsMap expMap = new LicenseExpirationsMap(licenseInfo);
				expirationMap.put(licenseProduct, expMap);
			}
		}catch (Exception e) {
			LOGGER.error("Error getting license information", e);
		}
		return expirationMap;
	}

	@Override
	public void checkLicenseExpirations() {

		try {
			LOGGER.trace("Checking license expirations.");
			// The first call only builds the snapshot; transitions can only be detected from the
			// following call onwards.
			if (licenseProductsExpirationsMap == null) {
				initializeExpirationMap();
				return;
			}

			final List<LicenseChangeEvent> licenseEvents = new ArrayList<>();

			final List<String> expiredRcKeys = new ArrayList<>();

			// The store is read before taking the lock, so the lock is held only while comparing
			// in memory.
			final Map<LicenseProduct, LicenseInfo> licensesMap = getAllLicenseInfoFromStore();
			final Map<LicenseProduct, LicenseExpirationsMap> newExpirationMap = new ConcurrentHashMap<>();
			//get the latest expirations
			mapLock.readLock().lock();
			try {
				// Both thresholds are in days and are read once per run from repository
				// parameters.
				final ParameterValue expirePeriod = parameterService.getRepositoryParameterValue(Parameter.MAINTENANCE_EXPIRING_THRESHOLD);
				final ParameterValue tempEvalExpirePeriod = parameterService.getRepositoryParameterValue(Parameter.TEMP_EVAL_EXPIRING_THRESHOLD);

				for (Map.Entry<LicenseProduct, LicenseInfo> entry : licensesMap.entrySet()) {
					final LicenseProduct licenseProduct = entry.getKey();
					final LicenseInfo licenseInfo = entry.getValue();

					final Collection<LicenseDpa> licenses = licenseInfo.getLicenseDpas();
					final List<LicenseDpa> licensesExpired = new ArrayList<>();
					final List<LicenseDpa> maintenanceExpired = new ArrayList<>();
					final List<LicenseDpa> licensesExpiring = new ArrayList<>();
					final List<LicenseDpa> maintenanceExpiring = new ArrayList<>();

					// A product absent from the last snapshot is skipped, and is also left out of
					// the new snapshot until addOrUpdateExpirationMap adds it.
					final LicenseExpirationsMap lastExpirationsMap = licenseProductsExpirationsMap.get(licenseProduct);
					if (lastExpirationsMap == null) {	//no previous expirations for this product, skip it.
						continue;
					}

					Map<String, ExpirationDays> lastLicenseExpirations = lastExpirationsMap.licenseMap;
					newExpirationMap.put(licenseProduct, new LicenseExpirationsMap(licenseInfo));
					for (LicenseDpa license : licenses) {
						// A license with no earlier entry raises no expired or expiring events
						// this run; the release-candidate check below still applies to it.
						ExpirationDays lastExpirations = lastLicenseExpirations.get(license.getActivationKey());
						if (lastExpirations != null) {
							//if the last number of days left was NOT 0, but the current days left is 0, this must have changed
							//now.  Check both license and maintenance expirations
							if (!license.isCommercial()) {
								// Expiry is a transition. With last 1 and now 0, the event fires
								// once; on the next run last is 0, so it does not repeat.
								if (license.getLicenseDaysLeft() == 0 && lastExpirations.license > 0) {
									licensesExpired.add(license);
								}
							    // Expiring is not a transition, so the event repeats on every run
							    // while inside the window. For example, with a threshold of 14 and
							    // 10 days left, it fires each run.
							    if(license.getLicenseDaysLeft() <= tempEvalExpirePeriod.getInteger() && license.getLicenseDaysLeft() > 0) {
								    licensesExpiring.add(license);
							    }
							}

							// Maintenance applies to both commercial kinds; non-commercial
							// licenses are checked only on license days above.
							if (license.isCommercial() || license.isExpiringCommercial()) {
								if (license.getMaintenanceDaysLeft() == 0 && lastExpirations.maintenance > 0) {
									maintenanceExpired.add(license);
								}
								if (license.getMaintenanceDaysLeft() <= expirePeriod.getInteger() && license.getMaintenanceDaysLeft() > 0) {
									maintenanceExpiring.add(license);
								}
							}
						}

						// Checked whether or not the license had an earlier snapshot entry.
						if (license.isRcKey() && license.isLicenseExpired()) {
							/*
							 * Expired release candidate keys are collected here and
							 * removed from the license store afterwards.
							 */
							expiredRcKeys.add(license.getActivationKey());
						}

					}//end LicenseDpa

					// Each product raises at most one event per type, carrying every license that
					// matched.
					if (!licensesExpired.isEmpty()) {
						LicenseChangeEvent event = new LicenseChangeEvent(LicenseChangeEventType.LICENSE_EXPIRED, licenseInfo, null, licensesExpired);
						licenseEvents.add(event);
					}

					if (!maintenanceExpired.isEmpty()) {
						LicenseChangeEvent event = new LicenseChangeEvent(LicenseChangeEventType.MAINTENANCE_EXPIRED, licenseInfo, null, maintenanceExpired);
						licenseEvents.add(event);
					}

					if (!licensesExpiring.isEmpty()) {
						LicenseChangeEvent event = new LicenseChangeEvent(LicenseChangeEventType.LICENSE_EXPIRING, licenseInfo, null, licensesExpiring);
						licenseEvents.add(event);
					}

					if (!maintenanceExpiring.isEmpty()) {
						LicenseChangeEvent event = new LicenseChangeEvent(LicenseChangeEventType.MAINTENANCE_EXPIRING, licenseInfo, null, maintenanceExpiring);
						licenseEvents.add(event);
					}
				}//end LicenseInfo


			} finally {
				mapLock.readLock().unlock();
			}

			// The read lock is already released, because a ReentrantReadWriteLock read lock cannot
			// be upgraded to the write lock.
			mapLock.writeLock().lock();
			try {
				licenseProductsExpirationsMap = newExpirationMap;
			} finally {
				mapLock.writeLock().unlock();
			}

			// Events are dispatched after the locks are released, so listeners that call back into
			// this class do not contend on mapLock.
			if (!licenseEvents.isEmpty()) {
				for (LicenseChangeEvent event : licenseEvents) {
					switch (event.getLicenseEventType()) {
					case LICENSE_EXPIRED:
						onLicenseExpired(event);
						break;

					case LICENSE_EXPIRING:
						onLicenseExpiring(event);
						break;

					case MAINTENANCE_EXPIRED:
						onMaintenanceExpired(event);
						break;

					case MAINTENANCE_EXPIRING:
						onMaintenanceExpiring(event);
						break;

					default:
						break;
					}
				}
			}
			LOGGER.trace("Checking license expirations complete.");

			// Removal comes last; returnLicense raises LICENSE_DEACTIVATED for each removed key,
			// and one failed key does not stop the rest.
			if (!expiredRcKeys.isEmpty()) {
				removeExpiredRcKeys(expiredRcKeys);
			}


		} catch (Exception e) {
			// Every error is logged and none is thrown, so a failing check never stops its
			// scheduler.
			LOGGER.error("Error checking the license states.", e);
		}
	}

	private void removeExpiredRcKeys(List<String> expiredRcKeys) {
		for (String rcActivationKey : expiredRcKeys) {
			try {
				LICENSE_LOGGER.info("Release Candidate License with key [{}] has expired, removing it from the license store.", rcActivationKey);
				// Goes through the public path, online mode, so deactivation events are raised; an
				// expired key has no days left and is deleted rather than returned online.
				returnLicense(rcActivationKey, false);
			} catch (Exception e) {
				LOGGER.error("Error removing expired RC Key [{}] from the license store.", rcActivationKey, e);
			}
		}
	}

	@Override
	public List<LicenseDpa> syncLicenses() throws LicenseException {
		final List<LicenseDpa> licenseDpas = new ArrayList<>();

		//add an event listener here, which collects the license updates raised during the sync
		final UpdateLicenseChangeEventListener updatedLicenseListener = new UpdateLicenseChangeEventListener();
		// Its priority of 999 sorts it after ordinary listeners, so it sees the LICENSE_UPDATE
		// events raised during this sync.
		addLicenseEventListener(updatedLicenseListener); //add a listener


		//set thread local results, which a failed sync reports into.
		final SyncResults results = new SyncResults();
		// handleLicenseSyncFailed writes into this thread-local holder, and the failure is
		// rethrown below once the sync returns.
		ThreadLocalLicenseSync.set(results);

		try {
			licenseManager.syncLicenses();
		} finally {
			// In finally so the temporary listener and thread-local never outlive this call, even
			// when the sync throws.
			removeLicenseEventListener(updatedLicenseListener);  //remove this no matter what.
			ThreadLocalLicenseSync.clear();	//clear results
		}

		//check for an error, otherwise continue
		if (results.getThrowable() != null) {
			throw new LicenseException("License Synchronization failed.", results.getThrowable());
		}

		/*
		 * if there are any updates, add them to the list to return to the caller.
		 */
		for (LicenseChangeEvent event : updatedLicenseListener.getUpdates()) {
			// Only LICENSE_UPDATE events are collected, and those come from onLicenseUpdated
			// during an automatic update in handleNewLicenseIsAvailable.
			licenseDpas.addAll(event.getLicensesInvolved());
		}
		return licenseDpas;
	}

	@Override
	public CustomerContact getCustomerContact() {
		return licenseManager.getCustomerContact();
	}

	@Override
	public void setCustomerContact(CustomerContact customerContact) throws LicenseException {
		try {
			licenseManager.setCustomerContact(customerContact);
		} catch (Exception e) {
			throw newLicenseException("Error setting customer contact.", e, true);
		}
	}

	@Override
	public LicenseDpa activateLicense(LicenseProduct product, String activationKey, int maxInstancesToActivate,
			CustomerContact customerContact) throws LicenseException {
		// A null info sends activateLicenseImpl down the path that first installs expired
		// evaluations.
		final LicenseInfo licenseInfo = getLicenseInfo(product); //may be null
		return activateLicenseImpl(licenseInfo, product, activationKey, maxInstancesToActivate, customerContact, true); //will check null
	}

	/**
	 * Activates a license by key and raises the applicable events if requested.
	 *
	 * @param previousLicenseInfo - Optional. The license info before the activation
	 * @param product             - to activate
	 * @param activationKey       - of the license
	 * @param maxInstances        - the maximum number of license units to activate, negative for all
	 * @param customerContact     - the customer contact info
	 * @param raiseLicenseEvent   - if true a license change event will be raised
	 *
	 * @return a LicenseDpa object if one was activated
	 * @throws LicenseException
	 */
	private LicenseDpa activateLicenseImpl(final LicenseInfo previousLicenseInfo, final LicenseProduct product, final String activationKey,
										   int maxInstances, final CustomerContact customerContact, boolean raiseLicenseEvent) throws LicenseException {

		// The parameter is final, so this copy is what gets reassigned when the info has to be
		// reloaded.
		LicenseInfo previousLicenseInfoDynamic = previousLicenseInfo;

		if (activationKey == null) {
		    throw new LicenseException("Activation Key cannot be null");
		}

		// All four contact fields must be non-null before anything is installed or sent.
		if (customerContact.getName() == null) {
			throw new LicenseException("Name cannot be null");
		}

		if (customerContact.getEmailAddress() == null) {
			throw new LicenseException("Email cannot be null");
		}

		if (customerContact.getCompanyName() == null) {
			throw new LicenseException("Company cannot be null");
		}

		if (customerContact.getPhoneNumber() == null) {
			throw new LicenseException("Phone number cannot be null");
		}

		//if there is no previous info object, install the expired embedded evaluations
		//where no licenses exist yet, and read the license info again.
		if (previousLicenseInfoDynamic == null) {
			// Installs expired evaluations for every active product lacking a license, not only
			// this one; per-product failures are collected and ignored here.
			installDefaultLicensesIfNeeded(true);
			//this should pick up the newly installed expired license, if one exists, or whatever was provided at startup
			previousLicenseInfoDynamic = getLicenseInfoOrNull(product);
		}

		try {
			final StringBuilder logBldr = new StringBuilder();
			logBldr.append("Activating ");
			// A negative amount means activate everything, logged for example as "Activating ALL
			// Available (-1) for CATEGORY_1 [key]".
			if (maxInstances < 0) {
				logBldr.append("ALL Available (").append(maxInstances).append(')');
			} else {
				logBldr.append(maxInstances);
			}
			logBldr.append(" for ").append(product).append(" [").append(activationKey).append(']');

			// Java-escaping and then replacing CR and LF keeps the user-supplied key on one audit
			// log line.
			LICENSE_LOGGER.info("{}", StringEscapeUtils.escapeJava(logBldr.toString()).replaceAll("[\\r\\n]"," "));
		} catch (Exception ex) {
			// do nothing.
		}

		try {
			// Every failure, local store or activation, is wrapped with its root cause and logged.
			doActivation(product, activationKey, maxInstances, customerContact);
		} catch (Exception e) {
			throw newLicenseException("Error occurred activating license", e, true);
		}

		/*
		 * get a new LicenseInfo object with the current license details
		 */
		List<ILicense> gen3Licenses = getGen3LicensesFromStore(product);
		LicenseInfo updatedLicenseInfo = createLicenseInfo(product, gen3Licenses);
		addOrUpdateExpirationMap(updatedLicenseInfo);

		// Null means neither a key lookup nor the before/after diff found a change; the method
		// still returns null instead of throwing.
		LicenseDpa dpaLicense = findNewLicense(previousLicenseInfoDynamic, updatedLicenseInfo, activationKey);
		if (dpaLicense == null) {
			LOGGER.error("Unable to find which license was activated.");
		}

		// The automatic-update path passes false, because onLicenseUpdated raises LICENSE_UPDATE
		// for it instead of LICENSE_ACTIVATED.
		if (raiseLicenseEvent && dpaLicense != null) {
			onLicenseActivated(findNewILicense(dpaLicense.getActivationKey(),  gen3Licenses), dpaLicense, updatedLicenseInfo, previousLicenseInfoDynamic);
		}

		return dpaLicense;
	}

	private boolean doActivation(LicenseProduct product, String activationKey, int maxInstances, CustomerContact customerContact) throws LocalStoreException, ActivationException {
		ActivationRequest.ActivationRequestBuilder builder = ActivationRequest.getBuilder();
		builder.setCustomerContactDetails(customerContact);
		builder.setActivationKey(activationKey);
		builder.setProductKey(product.getProductKey());
		builder.setProductVersion(PRODUCT_VERSION);
		builder.setLicenseTemplateVersion(LICENSE_TEMPLATE_VERSION);
		builder.setBuildDate(PRODUCT_BUILD_DATE);

		// A negative amount activates all available units; zero or more is passed as the exact
		// amount.
		if (maxInstances < 0) {
			builder.activateAll();
		} else {
			builder.setAmountToActivate(maxInstances);
		}
		ActivationRequest activationRequest = builder.build();

		// The true returned below only means this call did not throw; every failure is an
		// exception.
		licenseManager.activateLicense(activationRequest);

		return true;
	}

	@Override
	public LicenseDpa storeLicenseFromBytes(LicenseProduct product, byte[] byteData) throws LicenseException {

		//if license data not yet initialized for this product, we should
		//install the embedded license. after that is complete, we can add the new license.
		LicenseInfo previousLicenseInfo = getLicenseInfoOrNull(product);
		if (previousLicenseInfo == null) {
			//new product or initialization issue - this should pick up the newly installed
			//expired license, if one exists, or whatever was provided at startup.
			installDefaultLicensesIfNeeded(true);
			previousLicenseInfo = getLicenseInfoOrNull(product);
		}

		//attempt to store this license as an offline license for the provided product.
		storeLicense(product, byteData, false);

		//get a new LicenseInfo object with the current license details
		List<ILicense> gen3Licenses = getGen3LicensesFromStore(product);
		LicenseInfo latestLicenseInfo = createLicenseInfo(product, gen3Licenses);
		addOrUpdateExpirationMap(latestLicenseInfo);

		// No activation key is known for offline bytes, so the new license is found purely by the
		// diff.
		LicenseDpa newLicenseDpa = findNewLicense(previousLicenseInfo, latestLicenseInfo, null);
		ILicense newLicense = null;
		if (newLicenseDpa != null) {
			newLicense = findNewILicense(newLicenseDpa.getActivationKey(), gen3Licenses);
		}
		// No event is raised when the diff finds nothing; the caller then receives null.
		if (newLicenseDpa != null) {
			onLicenseActivated(newLicense, newLicenseDpa, latestLicenseInfo, previousLicenseInfo);
		}

		return newLicenseDpa;
	}

	@Override
	public LicenseDpa storeLicenseFromBytes(byte[] byteData) throws LicenseException {
		// Tries each active product in order until one accepts the bytes; the failures per product
		// are kept for determineBestError.
		boolean errorStoring = true;
		LicenseDpa newLicenseDpa = null;
		final List<LicenseProduct> products = getActiveProductTypes();
		final Map<LicenseProduct, Exception> errorMap = new HashMap<>();

		for (LicenseProduct product : products) {
			try {
				newLicenseDpa = storeLicenseFromBytes(product, byteData);
				errorStoring = false;
				break;
			} catch (Exception e) {
				errorMap.put(product, e);
			}
		}

		//if we already got a license added, there was no error.
		if (newLicenseDpa == null && errorStoring) {
			// determineBestError always throws for a non-null map, so the return below is reached
			// only after a success.
			determineBestError(errorMap);
		}

		return newLicenseDpa;
	}

	private ILicense findNewILicense(String activationKey, Collection<ILicense> licenses) {
		for (ILicense gen3License : licenses) {
			// Compared by exact string equality; returns null when no license has the key.
			if (gen3License.getActivationKey().equals(activationKey)) {
				return gen3License;
			}
		}
		return null;
	}

	/**
	 * Returns the newly activated license, given the previous
	 * LicenseInfo, the LicenseInfo AFTER the license was
	 * actived/stored, and the activationKey that was used to activate
	 * the license, if known.
	 */
	private LicenseDpa findNewLicense(LicenseInfo previous, LicenseInfo latest, String activationKey) {
		//if we know the key, check to see if that is the new license.
		LicenseDpa newLicense = null;
		// Tries the known key first, then falls back to a diff of the two key-to-license maps.
		if (previous != null && latest != null) {
			if (activationKey != null && previous.getLicenseDpa(activationKey) == null && latest.getLicenseDpa(activationKey) != null) {
				newLicense = latest.getLicenseDpa(activationKey);
			}

			//if we don't know the key, or we didn't find the new license using the activationKey
			//then iterate through the latest license list
			if (newLicense == null) {
				Map<String, LicenseDpa> previousMap = previous.getLicenseMap();
				Map<String, LicenseDpa> latestMap = latest.getLicenseMap();

				for (Map.Entry<String, LicenseDpa> entry : latestMap.entrySet()) {
					if (!previousMap.containsKey(entry.getKey())) {
						newLicense = entry.getValue();
						break;
					} else {
						//the key exists, check if the amount or the maintenance days changed...
						LicenseDpa previousLicense = previousMap.get(entry.getKey());
						LicenseDpa latestLicense = entry.getValue();
						// A key present in both counts as new when its units or maintenance days
						// changed; for example, previous 5 units and latest 10 returns the latest
						// entry.
						if (latestLicense.getLicensedUnits() != previousLicense.getLicensedUnits()) {
							newLicense = latestLicense;
							break;
						} else if (latestLicense.getMaintenanceDaysLeft() != previousLicense.getMaintenanceDaysLeft()) {
							newLicense = latestLicense;
							break;
						} //end else if
					} //end else
				}//end for
			}//end if
		} else if (previous == null && latest != null && activationKey != null){
			// With no previous info, only a known key can identify the license.
			newLicense = latest.getLicenseDpa(activationKey);
		}

		return newLicense;
	}

	/**
	 * Returns the License that was removed from the previous LicenseInfo,
	 * given the latest LicenseInfo after the removal and the activation key
	 * of the removed license, if known.
	 */
	private LicenseDpa findRemovedLicense(LicenseInfo latest, LicenseInfo previous, String activationKey) {
		//if we know the activation key, check if the license still exists.
		LicenseDpa removedLicense = null;
		// Note the parameter order, latest before previous; a key present before and missing now
		// is the removed license.
		if (previous != null && latest != null) {
			if (activationKey != null && previous.getLicenseDpa(activationKey) != null && latest.getLicenseDpa(activationKey) == null) {
				removedLicense = previous.getLicenseDpa(activationKey);
			}

			//if we don't know the activation key (or it is unable to match it with a DpaLicense) then iterate
			//through the previous license info map and see if any are NOT present in the latest map.
			if (removedLicense == null) {
				Map<String, LicenseDpa> previousMap = previous.getLicenseMap();
				Map<String, LicenseDpa> latestMap = latest.getLicenseMap();

				for (Map.Entry<String, LicenseDpa> entry : previousMap.entrySet()) {
					if (!latestMap.containsKey(entry.getKey())) {
						removedLicense = entry.getValue();
						break;
					}
				}
			}
		} else if (previous != null && activationKey != null){
			// A null latest means the product has no licenses left, so the removed license is
			// looked up by key in the previous info.
			removedLicense = previous.getLicenseDpa(activationKey);
		}

		return removedLicense;
	}

	private void determineBestError(final Map<LicenseProduct, Exception> errorMap) throws LicenseException {
		/*
		 * Everything failed, determine what error to return:
		 *
		 * If the licensed already exists for a product, we want to show that
		 * If the license is not for any supported product (used a different key, got DifferentProductException)
		 * Otherwise, return the messages for .getMessage of all errors, delimited by a space
		 */
		boolean throwAlreadyExists = false;
		boolean throwNotReleated = false;
		int count = 0;
		Exception ex2 = null;
		if (errorMap != null) {
			//extract only the messages, drop the duplicates
			Map<String, Exception> errorMsgs = new HashMap<>();
			for (Exception ex : errorMap.values()) {
				// An already-stored license anywhere wins immediately, and its message is shown.
				if (ExceptionUtils.isRootExceptionOfType(ex, LicenseAlreadyStoredException.class)) {
					throwAlreadyExists = true;
					ex2 = ex;
					break;
				} else if (isDifferentProductException(ex)){
					count++;
					ex2 = ex;
				} else {
					// Keying by message text drops duplicate messages from different products.
					errorMsgs.put(ex.getMessage(), ex);
				}
			}

			//couldn't match it to a product anywhere
			if (count == getActiveProductTypes().size() && ex2 != null) {
				throwNotReleated = true;
			}

			if (throwAlreadyExists) {
				throw new LicenseException(ex2.getMessage(), ex2);
			}

			if (throwNotReleated) {
				throw new LicenseException("Error activating license. The provided license is not for any known products.");
			}

			Collection<Exception> errors = errorMsgs.values();
			StringBuilder bldr = new StringBuilder();
			for (Exception ex : errors) {
				bldr.append(ex.getMessage()).append(' ');
			}

			// Reached when neither special case applies; the message joins the distinct remaining
			// messages, so different-product errors are not included.
			throw new LicenseException(bldr.toString());
		}
	}

	private boolean isDifferentProductException(Exception e) {
		Throwable t = e;
		boolean b = t instanceof DifferentProductLicenseException;
		// b is overwritten on each step, so the result reflects only the deepest exception in the
		// cause chain.
		while (t.getCause() != null) {
			t = t.getCause();
			b = t instanceof DifferentProductLicenseException;
		}
		return b;
	}

	private void storeLicense(LicenseProduct product, byte[] licenseData, boolean logErrors) throws LicenseException {
		try {
			// Version, template and build date are sent with the bytes so the framework can reject
			// a license meant for another build or product.
			licenseManager.storeLicenseDetails(product.getProductKey(), licenseData,  PRODUCT_VERSION, LICENSE_TEMPLATE_VERSION, PRODUCT_BUILD_DATE);
		} catch (IOException | InvalidLicenseException e) {
			throw newLicenseException("Error activating the offline license.", e, logErrors);
		}
	}

	@Override
	public DeletedLicenseDpa returnLicense(String activationKey, boolean offline) throws LicenseException {
		return returnLicenseImpl(activationKey, offline, true);
	}


	private DeletedLicenseDpa returnLicenseImpl(String activationKey, boolean offline, boolean raiseLicenseEvent) throws LicenseException {

		ILicense gen3License = null;
		LicenseInfo previousLicenseInfo = null;

		try {
			// The first license whose key matches, in any active product, is used along with its
			// product's full list as the previous info.
			Map<LicenseProduct, List<ILicense>> allGen3Licenses = getAllGen3LicenseFromStore();
			for (Map.Entry<LicenseProduct, List<ILicense>> licenseEntry : allGen3Licenses.entrySet()) {
				List<ILicense> licensesForProduct = licenseEntry.getValue();
				for (ILicense getLicense : licensesForProduct){
					if (getLicense.getActivationKey().equals(activationKey)) {
						gen3License = getLicense;
						previousLicenseInfo = createLicenseInfo(licenseEntry.getKey(), licensesForProduct);
						break;
					}
				}

				//if we found it, no need to look any further.
				if (gen3License != null && previousLicenseInfo != null) {
					break;
				}
			}


			// If the key is not found, this empty result is returned with no LicenseDpa set and no
			// event raised.
			DeletedLicenseDpa result = new DeletedLicenseDpa();

			if (gen3License != null && previousLicenseInfo != null) {
				/*
				 * Returnable licenses with no days left are simply deleted; the others
				 * are deactivated offline or online.  Licenses that are not returnable
				 * are deleted if they are deletable.
				 */
				if (gen3License.isReturnable()) {
					// A returnable license with no days left is just deleted; if days remain it is
					// deleted offline or returned online. A license that is neither returnable nor
					// deletable is left in place.
					if (gen3License.licenseDaysLeft() < 1) {
						LICENSE_LOGGER.info("Deleting {}: {}", gen3License.getProductKey(), gen3License.getActivationKey());
						licenseManager.deleteActivatedLicense(activationKey);
					}
					else if (offline) {
						LICENSE_LOGGER.info("Deactivating license {} offline: {}", gen3License.getProductKey(), gen3License.getActivationKey());
						// The offline path keeps the receipt that deleteActivatedLicense returns,
						// for the caller to submit.
						result.setOfflineDeactivationReceipt(licenseManager.deleteActivatedLicense(activationKey));
					} else {
						LICENSE_LOGGER.info("Deactivating license {} online: {}", gen3License.getProductKey(), gen3License.getActivationKey());
						licenseManager.returnActivatedLicense(activationKey);
					}
				} else {
					if (gen3License.isDeletable()) {
						LICENSE_LOGGER.info("Deleting {}: {}", gen3License.getProductKey(), gen3License.getActivationKey());
						licenseManager.deleteActivatedLicense(activationKey);
					}
				}



				//either way, get the new LicenseInfo object and determine what is different!
				LicenseInfo newLicenseInfo = getLicenseInfo(previousLicenseInfo.getLicenseProduct());
				if (newLicenseInfo != null) {
					addOrUpdateExpirationMap(newLicenseInfo);
				}

				LicenseDpa removedLicense = findRemovedLicense(newLicenseInfo, previousLicenseInfo, activationKey);
				result.setLicenseDpa(removedLicense);

				//now.. raise an event.
				if (raiseLicenseEvent) {
					onLicenseDeactivated(gen3License, result.getLicenseDpa(), newLicenseInfo, previousLicenseInfo);
				}
			}

			//we've got a result object now, but there isn't necessarily a DPA License set.
			return result;
		} catch (Exception e) {
			// Every failure, including framework errors from the return itself, is wrapped with
			// the key in the message and logged.
			throw newLicenseException("Error returning license for key: " + activationKey + ".", e, true);
		}
	}


	@Override
	public void addLicenseEventListener(LicenseChangeEventListener dpaListener) {
		synchronized (dpaListeners) {
			// Duplicates are ignored; the list is re-sorted by ascending priority on each add, and
			// List.sort is stable, so equal priorities keep their insertion order.
			if (!dpaListeners.contains(dpaListener)) {
				dpaListeners.add(dpaListener);
				if (dpaListeners.size() > 1) {
					dpaListeners.sort((o1, o2) -> {
						if (o1.getPriority() < o2.getPriority()) {
							return -1;
						}
						return (o1.getPriority() == o2.getPriority() ? 0 : 1);
					});
				}
			}
		}
	}

	@Override
	public void removeLicenseEventListener(LicenseChangeEventListener dpaListener) {
		synchronized (dpaListeners) {
			// Removing a listener that is not present has no effect.
			dpaListeners.remove(dpaListener);
		}
	}

	@Override
	public String getExtendedMachineUniqueId(LicenseProduct product) throws LicenseException {
		//make sure the product has been initialized
		if (getLicenseInfoOrNull(product) == null) {
			installDefaultLicensesIfNeeded(true); //install an expired evaluation where none exists.
		}

		try {
			return licenseManager.getExtendedMachineUniqueId(product.getProductKey(), PRODUCT_VERSION, LICENSE_TEMPLATE_VERSION, PRODUCT_BUILD_DATE);
		} catch (Exception e) {
			throw newLicenseException("Error getting ExtendedMachineUniqueId.", e, true);
		}
	}

	private String tryGetExtendedMachineUniqueId(LicenseProduct product) {
		try {
			return getExtendedMachineUniqueId(product);
		} catch (LicenseException e) {
			// Turns a missing-license cause into fixed text for the startup summary; other causes
			// show their message.
			if (e.getCause() instanceof LicenseNotFoundException) {
				return  "No installed license. Can't generate Machine ID";
			} else {
				return e.getMessage();
			}
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Override
	public String getURLToCustomerPortal() {
		return CUSTOMER_PORTAL_URL;
	}

	@Override
	public String getURLToBuyLicense() {
		return BUY_NOW_URL;
	}


	
	@Override
    public boolean isUnlimitedDbLicensing() {
    	return false;
	}

	@Override
	public List<LicenseProduct> getActiveProductTypes() {
		// Only products of type NORMAL are active; this list drives installs, store reads and
		// listener registration.
		return LicenseProduct.getLicenseProductsOfType(LicenseProductType.NORMAL);
	}

	@Override
	public boolean isLicensingServiceAvailable() {
		// Reads the static licenseManager, so it requires initialization to have run first.
		return licenseManager.isLicensingServiceAvailable();
	}


	// ----------------------------------------------------
	//			PRIVATE METHODS
	// ----------------------------------------------------

	private void addOrUpdateExpirationMap(LicenseInfo licenseInfo) {
		// A null info is ignored; the map is created here if initialization has not built it yet,
		// and only this product's entry is replaced.
		if (licenseInfo != null) {
			mapLock.writeLock().lock();
			try {
				if (licenseProductsExpirationsMap == null) {
					licenseProductsExpirationsMap = new ConcurrentHashMap<>();
				}
				final LicenseExpirationsMap expM = new LicenseExpirationsMap(licenseInfo);
				licenseProductsExpirationsMap.put(licenseInfo.getLicenseProduct(), expM);
			} finally {
				mapLock.writeLock().unlock();
			}
		}
	}

	private void onLicenseActivated(ILicense gen3License, LicenseDpa dpaLicense, LicenseInfo info, LicenseInfo previousInfo) {
		if (dpaLicense != null) {
			String licenseDisplay = dpaLicense.getDisplayName();
			int units = dpaLicense.getLicensedUnits();
			String unitsDisplay = LicenseUtils.getDisplayForAmount(dpaLicense.getLicenseUnit(), units);
			// Units and display name come from the LicenseDpa; the full framework license is
			// appended to the audit log.
			LICENSE_LOGGER.info("License Activated ({} {} for '{}'){}{}", units , unitsDisplay.toLowerCase() , licenseDisplay , NEW_LINE, getLicenseString(gen3License));
			notifyChangeListeners(new LicenseChangeEvent(LicenseChangeEventType.LICENSE_ACTIVATED, info, previousInfo, dpaLicense));
		}
	}

	private void onLicenseDeactivated(ILicense gen3License, LicenseDpa dpaLicense, LicenseInfo info, LicenseInfo previousInfo) {
		// Logs the framework license as it was before removal; the event carries the removed
		// LicenseDpa, which may be null.
		LICENSE_LOGGER.info("License Deactivated.{}{}", NEW_LINE, getLicenseString(gen3License));
		notifyChangeListeners(new LicenseChangeEvent(LicenseChangeEventType.LICENSE_DEACTIVATED, info, previousInfo, dpaLicense));
	}

	private void onLicenseUpdated(ILicense licenseOnServer, ILicense oldLicense, ILicense activatedLicense, LicenseInfo info, LicenseInfo oldInfo) throws LicenseException {

		StringBuilder bldr = new StringBuilder();
		bldr.append("License Updated.").append(NEW_LINE);
		bldr.append("New License On Server: ");
		bldr.append(getLicenseString(licenseOnServer));
		bldr.append("Old License: ");
		bldr.append(getLicenseString(oldLicense));
		bldr.append("New Activated License: ");
		// The activated license can be null when it could not be matched back in the store.
		if (activatedLicense == null) {
			bldr.append("unknown");
		} else {
			bldr.append(getLicenseString(activatedLicense));
		}
		LICENSE_LOGGER.info(bldr.toString());

		// createLicenseDpa returns null for a null license, in which case no LICENSE_UPDATE event
		// is raised.
		LicenseDpa newDpa = createLicenseDpa(activatedLicense);
		if (newDpa != null) {
			notifyChangeListeners(new LicenseChangeEvent(LicenseChangeEventType.LICENSE_UPDATE, info, oldInfo, newDpa));
		}
	}

	private void onLicenseExpired(LicenseChangeEvent licEvent) {
		StringBuilder licString = new StringBuilder();
		licString.append("License Expired.");

		for (LicenseDpa dpa : licEvent.getLicensesInvolved()) {
			licString.append(NEW_LINE).append("     ").append(dpa.toStringFormatted());
		}

		LICENSE_LOGGER.info(licString.toString());
		notifyChangeListeners(licEvent);
	}

	private void onLicenseExpiring(LicenseChangeEvent licEvent) {
		//do not log
		notifyChangeListeners(licEvent);
	}

	private void onMaintenanceExpired(LicenseChangeEvent licEvent) {
		StringBuilder licString = new StringBuilder();
		licString.append("License Maintenance Expired.");

		for (LicenseDpa dpa : licEvent.getLicensesInvolved()) {
			licString.append(NEW_LINE).append("     ").append(dpa.toStringFormatted());
		}

		LICENSE_LOGGER.info(licString.toString());

		notifyChangeListeners(licEvent);
	}

	private void onMaintenanceExpiring(LicenseChangeEvent licEvent) {
		//do not log
		notifyChangeListeners(licEvent);
	}

	private void notifyChangeListeners(LicenseChangeEvent event) {
		// Listeners run in priority order on the calling thread, and an exception from one stops
		// delivery to the rest.
		for (LicenseChangeEventListener listener : dpaListeners) {
			listener.onLicenseChangeEvent(event);
		}
	}

	/**
	 * Returns a new LicenseException with the provided message, which also
	 * includes the root cause string.  This method will also log the
	 * error message, if requested
	 * @param message - an optional error message
	 * @param e - the exception being caught
	 * @param logError - flag indicating whether to log the exception
	 *
	 * @return a new LicenseException
	 */
	private LicenseException newLicenseException(String message, Exception e, boolean logError) {
		// Builds "message [root cause]"; for example, "Error reading license store." with root
		// cause " timeout " gives "Error reading license store. [timeout]".
		final StringBuilder msg = new StringBuilder();
		if (message != null) {
			msg.append(message).append(' ');
		}

		String rootCause = getRootCause(e);
		if (rootCause != null) {
			rootCause = rootCause.trim();
		}
		// getRootCause never returns null, so the check above only guards the trim.
		msg.append('[').append(rootCause).append(']');

		if (logError) {
			LOGGER.error(msg.toString(), e);
		}
		return new LicenseException(msg.toString(), e);
	}

	private String getRootCause(Throwable e) {
		if (e != null) {
			Throwable t = e;
			// Walks to the deepest cause; a chain with no message at the end yields "unknown
			// cause".
			while (t.getCause() != null) {
				t = t.getCause();
			}
			if (t.getMessage() != null) {
				return t.getMessage();
			} else {
				return "unknown cause";
			}
		}
		return "unknown cause";
	}

	private void registerLicenseSyncListener() throws IllegalArgumentException {
		for (LicenseProduct product : getActiveProductTypes()) {
			// Each active product gets its own listener set, and all of them point at this object.
			final LicenseListeners licenseListeners = LicenseListeners.getBuilder()
				.setLicenseSyncAvailableListener(this)
				.setLicenseSyncCompletedListener(this)
				.setSyncFailedListener(this)
			.build();

			licenseManager.registerProductLicenseListeners(product.getProductKey(), licenseListeners);

			LOGGER.trace("registerLicenseSyncListener('{}') succeeded.", product.getProductKey());
		}
	}

	private void unregisterLicenseSyncListener() throws IllegalArgumentException {
		for (LicenseProduct product : getActiveProductTypes()) {
			licenseManager.unregisterLicenseSyncListener(product.getProductKey());
		}
	}

	// ----------------------------------------------------
	//			LicenseSyncAvailableListener METHODS
	// ----------------------------------------------------

	@Override
	public void handleLicenseSynchronizationCompleted(boolean available) {
	}

	@Override
	public boolean handleNewLicenseIsAvailable(ILicense currentLicense, ILicense licenseOnServer) {
		boolean autoLoad = false;
		boolean autoUpdateEnabled = false;
		final ParameterValue licenseAutoUpdateValue = parameterService.getRepositoryParameterValue(Parameter.LICENSE_AUTO_UPDATE);
		// A missing or empty parameter leaves automatic update off.
		if (licenseAutoUpdateValue != null && !licenseAutoUpdateValue.isEmpty()) {
			autoUpdateEnabled = licenseAutoUpdateValue.getBoolean();
		}
		if (autoUpdateEnabled) {
			LICENSE_LOGGER.info("New License available for [{}] , attempting automatic update...", licenseOnServer.getProductKey());
		} else {
			LICENSE_LOGGER.info("New License available for [{}] , but we are not configured to automatically update.", licenseOnServer.getProductKey());
			return autoLoad;
		}

		LicenseProduct product = LicenseProduct.fromProductKey(currentLicense.getProductKey());
		if (product == null) {
			return false;
		}

		LicenseInfo previousLicenseInfo = null;
		LicenseInfo newLicenseInfo = null;
		LicenseDpa activatedDpa = null;
		try {
			previousLicenseInfo = getLicenseInfo(product);
			LicenseType licType = getLicenseType(currentLicense);
			// Only commercial current licenses are updated automatically; temporary and evaluation
			// licenses fall through and return false.
			if (licType ==  LicenseType.COMMERCIAL || licType == LicenseType.EXPIRING_COMMERCIAL) {
				LicenseDpa currentLicenseInStore = previousLicenseInfo.getLicenseDpa(currentLicense.getActivationKey());
				if (currentLicenseInStore != null) {
					int units = currentLicenseInStore.getLicensedUnits();
					int serverAmount = getFeature(licenseOnServer, FEATURE_AMOUNT);
					// The server license is refused if it has fewer units than the stored one. For
					// example, stored 10 and server 8 refuses; server 10 or 12 activates the
					// stored amount of 10.
					if(serverAmount < units) {
						LICENSE_LOGGER.info("A new license is available for {} but it has less units, will not active. Old license amount: {} {}, New license amount: {} {}",
								currentLicenseInStore.getProductKey(), units, currentLicenseInStore.getLicenseUnit().getDisplay(), serverAmount, currentLicenseInStore.getLicenseUnit().getDisplay());
						return false;
					}
					// Activation events are suppressed here so that onLicenseUpdated raises one
					// LICENSE_UPDATE for this change instead.
					activatedDpa = activateLicenseImpl(previousLicenseInfo, product, licenseOnServer.getActivationKey(), units, licenseManager.getCustomerContact(), false);
					if (activatedDpa !=null) {
						newLicenseInfo = getLicenseInfo(product);
						autoLoad = true;
					}
				}
			}
		}catch(LicenseException le) {
			// Activation errors are only logged, and autoLoad stays false, so the framework is
			// told nothing was loaded.
			LOGGER.error("Error in auto-activating new license, LicenseEventListeners will not be notified. {}", getRootCause(le), le);
		}
		if (autoLoad) {
			try {
				ILicense activatedGen3 = null;
				if (activatedDpa != null) {
					List<ILicense> activatedLicensesForProduct = getGen3LicensesFromStore(product);
					activatedGen3 = findNewILicense(activatedDpa.getActivationKey(), activatedLicensesForProduct);
				}
				
				onLicenseUpdated(licenseOnServer, currentLicense, activatedGen3, newLicenseInfo, previousLicenseInfo);
			} catch (LicenseException e) {
				LOGGER.error("Error in handleNewLicenseIsAvailable(), LicenseEventListeners will not be notified.", e);
			}
		}
		// The return value tells the framework whether the server license was loaded.
		return autoLoad;
	}


	// ----------------------------------------------------
	//		DPA LicenseSyncFailedListener METHODS
	// ----------------------------------------------------
	@Override
	public void handleLicenseSyncFailed(Throwable cause) {
		// The stack trace is logged only at trace level; otherwise only the root-cause message is
		// logged.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.warn("License synchronization failed: {}", getRootCause(cause), cause);
		} else {
			LOGGER.warn("License synchronization failed: {}", getRootCause(cause));
		}

		/*
		 * Add this cause to the thread local variable so that, if called
		*  synchronously, syncLicenses() will throw the LicenseException after the sync is complete.
		 */
		final SyncResults results = ThreadLocalLicenseSync.get();
		// Null unless syncLicenses set a holder on this thread; otherwise the failure is only
		// logged.
		if (results != null) {
			results.setThrowable(cause);
		}
	}




	// ----------------------------------------------------
	//			PRIVATE CLASSES
	// ----------------------------------------------------
	private class LicenseExpirationsMap {
		/**
		 * Maps activation keys to days left; a duplicate key keeps the last LicenseDpa seen.
		 */
		private final Map<String, ExpirationDays> licenseMap;

		public LicenseExpirationsMap(LicenseInfo li) {
			licenseMap = new HashMap<>();
			if (li != null) {

				Collection<LicenseDpa> licenses = li.getLicenseDpas();
				for (LicenseDpa license : licenses) {
					ExpirationDays expDays = new ExpirationDays(license);
					licenseMap.put(license.getActivationKey(), expDays);
				}
			} else {
				// Null info is rejected here, so callers check for null before building.
				throw new IllegalArgumentException("LicenseInfo object cannot be null.");
			}

		}
	}

	private class ExpirationDays {

		/**
		 * Days left for the license and for maintenance as seen at snapshot time; 0 means expired.
		 */
		private final int license;
		private final int maintenance;


		public ExpirationDays(LicenseDpa licenseDpa) {
			license = licenseDpa.getLicenseDaysLeft();
			maintenance = licenseDpa.getMaintenanceDaysLeft();
		}
	}

	/**
	 * A custom License change event Listener that will always be added to the list
	 * of listeners before calling syncLicenses(). Once it is removed, we can get
	 * the updated license DPA objects from the results of the sync.
	 */
	private class UpdateLicenseChangeEventListener implements LicenseChangeEventListener {

		/**
		 * Not synchronized; one instance lives for the duration of a single syncLicenses call.
		 */
		private final List<LicenseChangeEvent> changes = new ArrayList<>();

		@Override
		public void onLicenseChangeEvent(LicenseChangeEvent event) {
			if (event.getLicenseEventType() == LicenseChangeEventType.LICENSE_UPDATE) {
				changes.add(event);
			}
		}

		/**
		 * Return a high priority value so this system-level listener, used for
		 * syncLicenses() logic, is sorted after the other listeners.
		 */
		@Override
		public int getPriority() {
			// Listeners are sorted in ascending priority, so 999 places this one after typical
			// listeners.
			return 999;
		}

		public List<LicenseChangeEvent> getUpdates() {
			return changes;
		}
	}

	private static String getDpaVersion() {
		try {
			String version = IWC.getVersion();

			if(version == null) {
				return "2024.4.0.0";
			}

			String[] parts = version.split("\\.");
			if(parts.length < 3) {
				return "2024.4.0.0";
			}

			return parts[0] + "." + parts[1] + "." + parts[2] + ".0";
		}catch (Exception ex) {
			LOGGER.warn("Error determining DPA Version {}", ex.toString());
			return "2024.4.0.0";
		}
	}



	@Override
	public LicenseProduct getDatabaseLicenseProduct(LicenseKeyCategory keyCategory) {
		// Only database key categories are mapped; any other category throws
		// IllegalArgumentException.
		switch (keyCategory) {
			case DBSH:
				return LicenseProduct.DBSH;

			case DBSHDS:
				return LicenseProduct.DBSHDS;

			case ONE:
				return LicenseProduct.CATEGORY_1;

			case TWO:
				return LicenseProduct.CATEGORY_2;

			case AZURE:
				return LicenseProduct.AZURE_SQL;

		default:
			throw new IllegalArgumentException("Invalid LicenseKeyCategory [" + keyCategory + "]");
		}
	}

	@Override
	public LicenseProduct getVmLicenseProduct() {
		return LicenseProduct.VMWARE;
	}

	@Override
	public boolean manageLicensesAndAllocation() {
		return true;
	}

	@Override
	public boolean isVirtualizationSupported() {
		// getVmLicenseProduct returns a constant, so this is always true.
		return (getVmLicenseProduct() != null);
	}

	private String getLicensingDir() {
		// Creates the directory when it is missing; null means it could not be created, and
		// initialize then fails.
		final String licensingDir = getLicensingRootDir();
		if (licensingDir != null) {
			File file = new File(licensingDir);
			if (!file.exists()) {
				if (!FileUtils.createDirectory(licensingDir)) {
					LOGGER.warn("Could not create directory for license files [{}]", licensingDir);
					return null;
				}
			}
		}
		return licensingDir;
	}

	protected String getLicensingRootDir() {
		// Protected so that a subclass can supply a different root directory.
		return FileUtils.getLicensingRootPath(com.zaltadex.iwc.utils.FileUtils.class);
	}

	private String getLicenseString(ILicense license) {
		StringBuilder bldr = new StringBuilder();
		if (license == null) {
			bldr.append("No License provided.");
		} else {
			bldr.append("License - ").append(license.getProductKey()).append(NEW_LINE);
			bldr.append("              Name: ").append(license.getDisplayName()).append(NEW_LINE);
			// Both the enum name and its type value are printed.
			bldr.append("              Type: ").append(license.getLicenseType().name()).append(" (").append(license.getLicenseType().getType()).append(')').append(NEW_LINE);
			bldr.append("           Version: ").append(license.getProductVersion()).append(NEW_LINE);
			bldr.append("        Evaluation: ").append(license.isEvaluation()).append(NEW_LINE);
			bldr.append(" License Days Left: ").append(license.licenseDaysLeft()).append(NEW_LINE);
			bldr.append("License Expires On: ").append(new Date(license.licenseExpireMillis())).append(NEW_LINE);
			// Expired here means exactly zero days left, the same test checkLicenseExpirations
			// applies.
			bldr.append("License Is Expired: ").append(license.licenseDaysLeft() == 0).append(NEW_LINE);
			bldr.append("   Maint Days Left: ").append(license.maintenanceDaysLeft()).append(NEW_LINE);
			bldr.append("  Maint Expires On: ").append(new Date(license.maintenanceExpireMillis())).append(NEW_LINE);
			bldr.append("  Maint Is Expired: ").append(license.maintenanceDaysLeft() == 0).append(NEW_LINE);
			bldr.append("      Installed On: ").append(new Date(license.getLicenseInstallationDate())).append(NEW_LINE);
			bldr.append("    Activation Key: ").append(license.getActivationKey()).append(NEW_LINE);
			bldr.append("     Is Returnable: ").append(license.isReturnable()).append(NEW_LINE);
			bldr.append("          Features: ");
			Map<String, ?> features = license.getFeatures();
			int i = 0;
			for (String feature : features.keySet()) {
				try {
					// Every feature after the first is indented to line up under the "Features:"
					// label.
					if (i++ > 0) {
						bldr.append("                    ");
					}
					bldr.append(feature).append(" = ").append(license.getFeatureValue(feature)).append(NEW_LINE);
				} catch (InvalidFeatureException e) {
					bldr.append("Error occurred retrieving feature: ").append(feature).append(NEW_LINE);
				}
			}
		}

		return bldr.toString();
	}

}
