package com.zaltadex.ignite.common.security.ssl;

import com.zaltadex.ignite.common.crypto.encryptors.StringEncryptorDecryptor;
import com.zaltadex.iwc.security.certificates.keystore.DpaKeystoreSync;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Helper class responsible for creating trust manager which supports server
 * certificates signed by custom certificate authority. This is same as the
 * default Java trust store JVM argument properties (javax.net.ssl....), except
 * we can control where it is located.
 * </p>
 * 
 */
public class CustomTrustManagerFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomTrustManagerFactory.class);

	/**
	 * Algorithm of the trust manager factory.
	 */
    private String trustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
    
    /**
	 * For decrypting passwords.
	 */
    private final StringEncryptorDecryptor stringEncryptorDecryptor;
	
    /**
     * @param stringEncryptorDecryptor encryptor
     */
	public CustomTrustManagerFactory(StringEncryptorDecryptor stringEncryptorDecryptor) {
		super();
		this.stringEncryptorDecryptor = stringEncryptorDecryptor;
	}

	/**
	 * <p>
	 * Creates and returns an array of trust managers that gives the same
	 * behavior as calling the regular {@link TrustManagerFactory} without
	 * customization after setting up the following Java SSL system properties:
     *         <ul>
     *         <li>javax.net.ssl.trustStore</li>
     *         <li>javax.net.ssl.trustStoreType</li>
     *         </ul>
	 * </p>
	 * <p>
	 * In case when the custom DPA trust store is enabled, the returned array
	 * will contain custom trust managers.
	 * </p>
	 * 
	 * @return the trust managers to use
	 */
	public TrustManager[] getTrustManagers() throws Exception{
		List<TrustManager> trustManagers = new ArrayList<TrustManager>();
		
		List<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();
		TrustManager jsseDefaultTrustManager = null;

		try {
			jsseDefaultTrustManager = getJavaDefaultTrustManager();
			// A default manager that is not X509 cannot be combined, so it is added on its own
			// next to the composite.
			if (jsseDefaultTrustManager instanceof X509TrustManager) {
				x509TrustManagers.add((X509TrustManager) jsseDefaultTrustManager);
			} else {
				trustManagers.add(jsseDefaultTrustManager);
			}

			// The default Java manager is added first, so it is consulted before the custom store
			// inside the composite.
			if (TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {
				x509TrustManagers.add(getCustomDpaTrustManager());
			} else {
				LOGGER.debug("Custom DPA trust store is disabled via com.zaltadex.security.trustStore property.");
			}

			if (!x509TrustManagers.isEmpty()) {
				TrustManager compositeTrustManager;
				// A single X509 manager is used directly, without a composite wrapper.
				if (x509TrustManagers.size() == 1) {
					compositeTrustManager = x509TrustManagers.get(0);
				} else {
					compositeTrustManager = new CompositeX509TrustManager(x509TrustManagers);
				}
				trustManagers.add(compositeTrustManager);
			}
			return trustManagers.toArray(new TrustManager[] {});

		} catch (Exception e) {
			throw new Exception(
					"Could not create trust manager combining custom DPA trust store and default Java trust store", e);
		}

	}

	/**
	 * <p>
	 * Returns a trust manager by running the same procedure as the
	 * {@link TrustManagerFactory} of the currently installed default Java
	 * provider would do after setting up the following Java SSL system
	 * properties:
     *         <ul>
     *         <li>javax.net.ssl.trustStore</li>
     *         <li>javax.net.ssl.trustStoreType</li>
     *         </ul>
	 * </p>
	 * 
	 * @return the first trust manager of the default Java trust manager factory
	 * @throws Exception
	 */
	public TrustManager getJavaDefaultTrustManager() throws Exception {
		String javaTrustStoreFile = System.getProperty("javax.net.ssl.trustStore", "");
		KeyStore javaTrustStore = null;
		// Only a configured file that exists is loaded; otherwise the store stays null and the
		// factory picks its own default.
		if (!javaTrustStoreFile.isBlank() && Files.exists(Path.of(javaTrustStoreFile))) {
			javaTrustStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
			try (FileInputStream fis = new FileInputStream(javaTrustStoreFile)) {
				// Loaded with a null password, so the store contents are readable but integrity is
				// not checked.
				javaTrustStore.load(fis, null);
			}
		}
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustManagerAlgorithm);
		/*
		 * When the key store is null, the factory falls back to the default Java trust store
		 * to create a chain of trust for certificates presented by a peer.
		 */
		tmf.init(javaTrustStore);
		// Only the first manager of the factory is taken.
		TrustManager defaultTrustManager = tmf.getTrustManagers()[0];
		LOGGER.debug("Found default Java trust manager of type [{}].", defaultTrustManager.getClass().getName());
		return defaultTrustManager;
	}

    /**
     * <p>
     * Creates trust manager backed by custom DPA trust store.
     * </p>
     * 
     * @return trust manager backed by custom DPA trust store
     */
	public X509TrustManager getCustomDpaTrustManager() throws Exception {
        if (!TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {
			throw new IllegalStateException(
					"Cannot get instance of the custom trust manager because the custom trust store is disabled.");
		}
		// Uses the platform default algorithm, not the configurable trustManagerAlgorithm field
		// used for the Java default manager.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		try (DpaKeystoreSync dpaKeyStoreSync = DpaKeystoreSync.forReading(getDpaTrustStorePassword())) {
			LOGGER.debug("Loading trust manager for custom DPA trust store [{}].",
					dpaKeyStoreSync.getKeystoreProperties().getFile());
			tmf.init(dpaKeyStoreSync.getDpaKeystore());
			// The cast assumes the first manager from the factory is X509; otherwise a
			// ClassCastException is logged and rethrown.
			X509TrustManager trustManager = (X509TrustManager) (tmf.getTrustManagers()[0]);
			return trustManager;
		} catch (Exception e) {
			LOGGER.error("Failed to read custom DPA trust store.", e);
			throw e;
		}
	}

	/**
	 * <p>
	 * Returns password for the web server SSL connections trust store with
	 * decrypted value if the password string was encrypted.
	 * </p>
	 * 
	 * @return the password for web server SSL connections trust store
	 * (decrypted if possible)
	 */
	public char[] getDpaTrustStorePassword() {
		char[] rawDpaTrustStorePassword = TrustStoreUtils.getRawDpaTrustStorePassword();
		// Works on the String form of the password, so decryption is applied only when the
		// encryptor recognizes the stored value as encrypted; a plain value is returned as it is.
		return stringEncryptorDecryptor.isStringEncrypted(String.valueOf(rawDpaTrustStorePassword))
				? stringEncryptorDecryptor.decryptString(String.valueOf(rawDpaTrustStorePassword)).toCharArray()
				: rawDpaTrustStorePassword;
	}

	/**
	 * <p>
	 * Returns password for the pkcs12 keystore containing PRIVATE key with
	 * decrypted value if the password string was encrypted.
	 * </p>
	 * 
	 * @return the password for the SAML private key keystore
	 * (decrypted if possible)
	 */
	public char[] getDpaSamlKeyStorePrivatePassword() {
		char[] rawDpaSamlKeyStorePrivatePassword = TrustStoreUtils.getRawDpaSamlKeyStorePrivatePassword();
		return stringEncryptorDecryptor.isStringEncrypted(String.valueOf(rawDpaSamlKeyStorePrivatePassword))
				? stringEncryptorDecryptor.decryptString(String.valueOf(rawDpaSamlKeyStorePrivatePassword))
						.toCharArray()
				: rawDpaSamlKeyStorePrivatePassword;
	}

	/**
	 * <p>
	 * Returns password for the pkcs12 keystore containing CERTIFICATE chain with
	 * decrypted value if the password string was encrypted.
	 * </p>
	 * 
	 * @return the password for the SAML certificate chain keystore
	 * (decrypted if possible)
	 */
	public char[] getDpaSamlKeyStorePassword() {
		char[] rawDpaSamlKeyStorePassword = TrustStoreUtils.getRawDpaSamlKeyStorePassword();
		return stringEncryptorDecryptor.isStringEncrypted(String.valueOf(rawDpaSamlKeyStorePassword))
				? stringEncryptorDecryptor.decryptString(String.valueOf(rawDpaSamlKeyStorePassword))
						.toCharArray()
				: rawDpaSamlKeyStorePassword;
	}
	
	
	/**
	 * @return the trustManagerAlgorithm
	 */
	public String getTrustManagerAlgorithm() {
		return trustManagerAlgorithm;
	}

	/**
	 * @param trustManagerAlgorithm
	 *            the trustManagerAlgorithm to set
	 */
	public void setTrustManagerAlgorithm(String trustManagerAlgorithm) {
		this.trustManagerAlgorithm = trustManagerAlgorithm;
	}
}
