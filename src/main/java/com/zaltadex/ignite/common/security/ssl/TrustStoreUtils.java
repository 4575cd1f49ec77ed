package com.zaltadex.ignite.common.security.ssl;

import com.zaltadex.iwc.security.certificates.keystore.KeystoreFileProperties;
import com.zaltadex.iwc.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/**
 * Settings of the custom DPA trust store and of the SAML key store, from system properties.
 * <ul>
 * <li>com.zaltadex.security.trustStore: the trust store file; "NONE" disables the custom trust
 * store; unset uses dpa.truststore in the configuration directory</li>
 * <li>com.zaltadex.security.trustStoreType, com.zaltadex.security.trustStoreProvider,
 * com.zaltadex.security.trustStorePassword (possibly encrypted; "changeit" by default)</li>
 * <li>com.zaltadex.security.saml.keystore.password and
 * com.zaltadex.security.saml.keystore.privatekey.password ("changeit" by default)</li>
 * </ul>
 */
public final class TrustStoreUtils {

	private static final String TRUST_STORE = "com.zaltadex.security.trustStore";
	private static final String TRUST_STORE_TYPE = "com.zaltadex.security.trustStoreType";
	private static final String TRUST_STORE_PROVIDER = "com.zaltadex.security.trustStoreProvider";
	private static final String TRUST_STORE_PASSWORD = "com.zaltadex.security.trustStorePassword";
	private static final String SAML_KEY_STORE_PASSWORD = "com.zaltadex.security.saml.keystore.password";
	private static final String SAML_KEY_STORE_PRIVATE_PASSWORD = "com.zaltadex.security.saml.keystore.privatekey.password";
	private static final String DISABLED_VALUE = "NONE";
	private static final String DEFAULT_FILE_NAME = "dpa.truststore";
	private static final String DEFAULT_PASSWORD = "changeit";

	private TrustStoreUtils() {
	}

	public static CustomTrustStoreState getDpaTrustStoreState() {
		String trustStore = System.getProperty(TRUST_STORE);
		// Unset or blank means the default file in the configuration directory is used.
		if (trustStore == null || trustStore.trim().isEmpty()) {
			return CustomTrustStoreState.ENABLED_IMPLICITLY;
		}
		// NONE is matched ignoring case and surrounding spaces.
		return DISABLED_VALUE.equalsIgnoreCase(trustStore.trim()) ? CustomTrustStoreState.DISABLED
				: CustomTrustStoreState.ENABLED_EXPLICITLY;
	}

	public static boolean isCustomDpaTrustStoreEnabled() {
		return getDpaTrustStoreState() != CustomTrustStoreState.DISABLED;
	}

	/**
	 * The configured file, or dpa.truststore in the configuration directory (the working directory
	 * when that is not found).
	 */
	public static File getDpaTrustStoreFile() {
		// Only an explicit setting names the file. When the store is disabled this still returns
		// the default location, so callers check isCustomDpaTrustStoreEnabled first.
		if (getDpaTrustStoreState() == CustomTrustStoreState.ENABLED_EXPLICITLY) {
			// A relative path resolves against the working directory.
			return new File(System.getProperty(TRUST_STORE).trim());
		}
		String directory = FileUtils.getConfigDirectoryPath(TrustStoreUtils.class);
		return directory == null ? new File(DEFAULT_FILE_NAME) : new File(directory, DEFAULT_FILE_NAME);
	}

	public static String getDpaTrustStoreType() {
		String type = System.getProperty(TRUST_STORE_TYPE);
		// A blank value falls back to the JVM default key store type.
		return type == null || type.trim().isEmpty() ? KeyStore.getDefaultType() : type.trim();
	}

	/**
	 * Null for the default provider.
	 */
	public static String getDpaTrustStoreProvider() {
		String provider = System.getProperty(TRUST_STORE_PROVIDER);
		return provider == null || provider.trim().isEmpty() ? null : provider.trim();
	}

	/**
	 * The password as configured, possibly encrypted.
	 */
	public static char[] getRawDpaTrustStorePassword() {
		// The default applies only when the property is absent; a property set to an empty value
		// gives an empty password. Each call returns a new array, so a caller may clear it after
		// use.
		return System.getProperty(TRUST_STORE_PASSWORD, DEFAULT_PASSWORD).toCharArray();
	}

	public static char[] getRawDpaSamlKeyStorePassword() {
		return System.getProperty(SAML_KEY_STORE_PASSWORD, DEFAULT_PASSWORD).toCharArray();
	}

	public static char[] getRawDpaSamlKeyStorePrivatePassword() {
		return System.getProperty(SAML_KEY_STORE_PRIVATE_PASSWORD, DEFAULT_PASSWORD).toCharArray();
	}

	public static KeyStore readKeyStore(InputStream input, KeystoreFileProperties properties)
			throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		return readKeyStore(input, properties.getType(), properties.getPassword(), properties.getProvider());
	}

	/**
	 * Loads a key store of the type (and provider, when not null) from the stream.
	 */
	public static KeyStore readKeyStore(InputStream input, String type, char[] password, String provider)
			throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		// A named provider that is not installed makes getInstance throw NoSuchProviderException.
		KeyStore keyStore = provider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
		// A null stream initializes an empty store, as KeyStore.load does. A wrong password fails
		// with IOException.
		keyStore.load(input, password);
		return keyStore;
	}
}
