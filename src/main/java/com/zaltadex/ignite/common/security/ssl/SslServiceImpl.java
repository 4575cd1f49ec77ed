/*
 * Manages the application's custom DPA trust store and keeps the JVM-wide trust managers in line
 * with it. onApplicationStart either initializes at once or sets a flag so that onRepositoryReady
 * does it later, and both paths go through doInitialize, which creates the store and then calls
 * reloadGlobalTrustManagers. A reload builds new trust managers from CustomTrustManagerFactory,
 * caches a merged alias-to-certificate map of the Java and DPA stores, installs a trust manager
 * built from that map via TrustManagerUtils, and redefines the default SSLContext's trust
 * managers. Importing certificates writes them into the DPA store and ends with the same reload.
 */
package com.zaltadex.ignite.common.security.ssl;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.security.certificates.keystore.DpaKeystoreSync;
import com.zaltadex.iwc.security.certificates.keystore.KeyStoreMgmtService;
import com.telletix.dpa.connection.ssl.TrustManagerUtils;
import com.telletix.dpa.rest.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of the SSL service.
 * </p>
 * <p>
 * Some methods may only be called in specific application lifecycle phases as noted.
 * </p>
 * 
 */
public class SslServiceImpl implements SslService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SslServiceImpl.class);
	private static final String DISABLE_ENDPOINT_IDENTIFICATION_SYSTEM_PROPERTY = "com.sun.jndi.ldap.object.disableEndpointIdentification";

	private final CustomTrustManagerFactory customTrustManagerFactory;

	private final KeyStoreMgmtService keyStoreMgmtService;

	/**
	 * Set by onApplicationStart when it defers initialization; onRepositoryReady does nothing
	 * unless it is true.
	 */
	private boolean initializeAfterApplicationUpgradeFinishes;

	/**
	 * Cached merged certificates; stays null until reloadGlobalTrustManagers has run, so
	 * getJavaAndDpaCertificates returns null before then.
	 */
	private Map<String, X509Certificate> javaAndDpaCertificates;

	/**
	 * @param customTrustManagerFactory factory for creating the custom trust manager list
	 * @param keyStoreMgmtService to manage various other keystores
	 */
	public SslServiceImpl(CustomTrustManagerFactory customTrustManagerFactory,
			KeyStoreMgmtService keyStoreMgmtService) {
		this.customTrustManagerFactory = customTrustManagerFactory;
		this.keyStoreMgmtService = keyStoreMgmtService;
	}

	/**
	 * Initializes the custom trust store on application start, or defers the
	 * initialization until the repository is ready.
	 */
	public void onApplicationStart() {
		//if trust store is defined
		if (TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {

			// Initialization is deferred only when both conditions hold: the store is enabled
			// implicitly and its file is missing. An explicitly configured store is initialized at
			// once even without a file, because doInitialize creates it.
			boolean deferInitialization = TrustStoreUtils.getDpaTrustStoreState() == 
					CustomTrustStoreState.ENABLED_IMPLICITLY && !TrustStoreUtils.getDpaTrustStoreFile().exists();

			if (!deferInitialization) {
				doInitialize(
						"Failed to register custom DPA trust manager, will use standard Java trust store instead (jseecacerts or cacerts, "
								+ "unless overridden). SSL connections to servers without a certificate signed by an official certification authority will not be trusted.");
			} else {
			setInitializeAfterApplicationUpgradeFinishes(true);
				LOGGER.info(
						"Custom trust store is not configured and the default trust store file does not exist. Deferring initialization of the trust store and reload of the global trust managers until the repository migrations finish.");
			}
		} else {
			LOGGER.info("Custom DPA trust store is disabled. Preserving the standard Java trust managers.");
		}
	}

	/**
	 * Performs the trust store initialization deferred on application start.
	 */
	public void onRepositoryReady() {
		if (initializeAfterApplicationUpgradeFinishes) {
			if (TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {
				doInitialize("Failed to register custom DPA trust manager, will keep using the current trust managers.");
			} else {
				LOGGER.info("Custom DPA trust store is disabled. Preserving current trust managers.");
			}
		}
	}

	/**
	 * Tries to create the trust store and re-loads the global trust managers.
	 * Any exception thrown as part of this method is swallowed and logged as an error.
	 * 
	 * @param errorMsg to be logged in case of any swallowed errors
	 */
	private void doInitialize(String errorMsg) {
		try {
			// The store is created before the reload because the reload opens it for reading; if
			// creation throws, the reload is skipped, only errorMsg is logged, and the current
			// global trust managers stay in place.
			createCustomDpaTrustStoreIfNotExists();

			reloadGlobalTrustManagers();

			LOGGER.info(
					"Additional DPA trust store registered successfully within the default SSLContext.");
		} catch (Exception e) {
			LOGGER.error(errorMsg, e);
		}
	}

	/**
	 * @param initializeAfterApplicationUpgradeFinishes the initializeAfterApplicationUpgradeFinishes to set
	 */
	@Override
	public void setInitializeAfterApplicationUpgradeFinishes(boolean initializeAfterApplicationUpgradeFinishes) {
		this.initializeAfterApplicationUpgradeFinishes = initializeAfterApplicationUpgradeFinishes;
	}

	/**
	 * Re-defines the global trust managers using the default Java trust store and the custom DPA trust store.
	 */
	public void reloadGlobalTrustManagers() throws Exception {
		try {
			// Trust managers are built first, so a failure here leaves the cached map and the
			// global trust managers untouched.
			TrustManager[] newTrustManagers = customTrustManagerFactory.getTrustManagers();
			javaAndDpaCertificates = getX509Certificates();
			// Reads javaAndDpaCertificates, so it must come after the line above. If a later step
			// fails, the steps before it have already taken effect.
			updateJavaAndDpaTrustManager();
			SslUtils.redefineGlobalTrustManagers(newTrustManagers);
			LOGGER.info("Trust managers were re-defined successfully within the default SSLContext.");
		} catch (Exception e) {
			throw new Exception(
					"Failed to reload the global trust managers. Continuing with the previous trust managers.", e);

		}
	}

	@Override
	public void testSslConnection(String host, int port) throws IOException, NoSuchAlgorithmException {
		SslUtils.testSslConnection(host, port, SSLContext.getDefault());
	}

	/**
	 * Opens the custom DPA trust store for writing, which creates it if it does not exist.
	 * 
	 * @return true
	 */
	public boolean createCustomDpaTrustStoreIfNotExists() throws Exception {
		if (!TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {
			throw new IllegalStateException("Cannot create the custom trust store file because the custom trust store is disabled.");
		}
		// Opening for writing is what creates the file when it is missing; failures are logged and
		// rethrown unchanged.
		try (DpaKeystoreSync dpaTrustStoreSync = DpaKeystoreSync.forWriting(customTrustManagerFactory.getDpaTrustStorePassword())) {
			LOGGER.info("Successfully created empty custom DPA trust store at [{}].", dpaTrustStoreSync.getKeystoreProperties().getFile());
			return true;
		} catch (Exception e) {
			LOGGER.error("Failed to create empty custom DPA trust store.", e);
			throw e;
		}
	}

	/**
	 * Copies the custom DPA trust store file to a back-up file if it exists.
	 * 
	 * @return true if a back-up was created
	 */
	public boolean backupCustomDpaTrustStoreIfExists() throws IOException {
		if (!TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {
			throw new IllegalStateException("Cannot get instance of the custom trust manager because the custom trust store is disabled.");
		}
		File dpaTrustStoreFile = TrustStoreUtils.getDpaTrustStoreFile();
		if (dpaTrustStoreFile.exists()) {
			try {
				// For example, "/data/truststore.jks" is copied to "/data/truststore.jks.DPA.bak",
				// and any earlier back-up at that path is overwritten.
				File backupFile = new File(dpaTrustStoreFile.getAbsolutePath() + ".DPA.bak");
				LOGGER.info("Creating back-up of trust store [{}] into [{}].",
						dpaTrustStoreFile, backupFile);
				Files.copy(dpaTrustStoreFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				LOGGER.error("Could not create back-up of trust store", e);
				throw e;
			}
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void importTrustedCertificatesIntoCustomDpaTrustStore(X509Certificate[] chain, String alias, boolean backupCustomDpaTrustStoreIfExists, boolean createCustomDpaTrustStoreIfNotExists) throws Exception {
		if (!TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {
			throw new IllegalStateException("Cannot import certificates into the custom trust store because the custom trust store is disabled.");
		}
		// The back-up runs before creation and import, so it holds the store as it was before this
		// import; when there is no file yet, nothing is copied.
		if (backupCustomDpaTrustStoreIfExists) {
			backupCustomDpaTrustStoreIfExists();
		}
		if (createCustomDpaTrustStoreIfNotExists) {
			createCustomDpaTrustStoreIfNotExists();
		}
		importCertificatesImpl(chain, alias);
		// The reload makes the newly imported certificates effective in the SSLContext and in the
		// cached merged map.
		reloadGlobalTrustManagers();
	}

	/**
	 * @return certificates of the default Java trust store
	 */
	public Map<String, X509Certificate> getJavaCertificates() {
		return keyStoreMgmtService.getJavaCertificates();
	}

	/**
	 * @return certificates of the custom DPA trust store
	 */
	public Map<String, X509Certificate> getDpaKeyStoreCertificates() {
		try (DpaKeystoreSync dpaTrustStoreSync = DpaKeystoreSync.forReading(customTrustManagerFactory.getDpaTrustStorePassword())){
			KeyStore dpaKeyStore = dpaTrustStoreSync.getDpaKeystore();
			return keyStoreMgmtService.getCertificates(dpaKeyStore);
		} catch (IOException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException
				| KeyStoreException e) {

			LOGGER.error("Failed to read DPA keystore file.", e);
			// Checked read failures become a DpaException with status 500; the original cause is
			// only logged.
			throw new DpaException(ExceptionCode.FAILED_TO_READ_DPA_KEYSTORE_FILE, MessageSeverity.ERROR,
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, X509Certificate> getJavaAndDpaCertificates() {
		return javaAndDpaCertificates;
	}

	private Map<String, X509Certificate> getX509Certificates() {
		Map<String, X509Certificate> dpaKeyStoreCertificates = getDpaKeyStoreCertificates();
		Map<String, X509Certificate> javaKeyStoreCertificates = getJavaCertificates();
		// Java entries keep their aliases. A DPA entry whose alias is already taken is stored
		// under a random UUID alias, so neither certificate is lost. For example, "rootca" in both
		// stores keeps the Java certificate as "rootca" and adds the DPA one under a UUID.
		Map<String, X509Certificate> collectCertificate = new HashMap<>(javaKeyStoreCertificates);
		dpaKeyStoreCertificates.forEach((alias, candidate) -> {
			if (collectCertificate.containsKey(alias)) {
				String randomAlias = UUID.randomUUID().toString();
				collectCertificate.put(randomAlias, candidate);
			} else {
				collectCertificate.put(alias, candidate);
			}
		});
		// Unmodifiable, so callers of getJavaAndDpaCertificates cannot change the cached map.
		return Collections.unmodifiableMap(collectCertificate);
	}


	private void importCertificatesImpl(X509Certificate[] chain, String alias) throws CertificateException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
		LOGGER.info("Importing following certificates as trusted into the custom DPA trust store: {}", (Object) chain);
		try (DpaKeystoreSync dpaTrustStoreSync = DpaKeystoreSync.forWriting(customTrustManagerFactory.getDpaTrustStorePassword())) {
			KeyStore dpaKeyStore = dpaTrustStoreSync.getDpaKeystore();
			// The counter is shared across the whole chain and only grows, so a number is never
			// tried twice within one import.
			int aliasCounter = 1;
			for (X509Certificate certificate : chain) {
				// A certificate already present in the store is written again under its existing
				// alias instead of being added a second time.
				String currentAlias = dpaKeyStore.getCertificateAlias(certificate);
				if (currentAlias == null) {
					String customAlias;
					// Tries alias plus counter until a free alias is found. For example, with
					// alias "server" and "server1" already taken, a three-certificate chain gets
					// "server2", "server3" and "server4".
					do {
						customAlias = alias + aliasCounter++;
					} while (dpaKeyStore.containsAlias(customAlias));
					currentAlias = customAlias;
				}
				LOGGER.trace("Adding following certificate to trust store  using alias [{}]: {}", currentAlias,
						certificate);
				dpaKeyStore.setCertificateEntry(currentAlias, certificate);
			}
		}
	}

	private void updateJavaAndDpaTrustManager() {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null initializes an empty in-memory keystore; setCertificateEntry on an
			// unloaded keystore throws KeyStoreException.
			keyStore.load(null, null);
			for (Map.Entry<String, X509Certificate> certificate : this.javaAndDpaCertificates.entrySet()) {
				keyStore.setCertificateEntry(certificate.getKey(), certificate.getValue());

			}

			final TrustManagerFactory x509TrustManager = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			x509TrustManager.init(keyStore);

			// Takes the first X509ExtendedTrustManager the factory returns and fails with
			// IllegalStateException if there is none.
			X509ExtendedTrustManager javaAndDpaTrustManager = Arrays
					.stream(x509TrustManager.getTrustManagers())
					.filter(X509ExtendedTrustManager.class::isInstance)
					.map(X509ExtendedTrustManager.class::cast)
					.findFirst()
					.orElseThrow(() -> new IllegalStateException("X509ExtendedTrustManager expected"));

			//replace the global X509ExtendedTrustManager with one backed by the Java and DPA certificates
			TrustManagerUtils.setGlobalTrustManager(javaAndDpaTrustManager);
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
			// Checked failures become an IllegalStateException, which reloadGlobalTrustManagers
			// then wraps in its own exception.
			throw new IllegalStateException(ex);
		}
	}

}
