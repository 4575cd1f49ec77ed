package com.zaltadex.ignite.common.security.ssl;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * SSL trust of the application: the certificates trusted (the Java trust store and the custom DPA
 * trust store), importing into the custom store, and connection tests.
 */
public interface SslService {

	/**
	 * The certificates of the Java and the custom DPA trust stores by alias, as of the last reload.
	 */
	Map<String, X509Certificate> getJavaAndDpaCertificates();

	/**
	 * Adds the chain to the custom DPA trust store under the alias, then reloads the global trust
	 * managers.
	 */
	void importTrustedCertificatesIntoCustomDpaTrustStore(X509Certificate[] chain, String alias,
			boolean backupCustomDpaTrustStoreIfExists, boolean createCustomDpaTrustStoreIfNotExists) throws Exception;

	/**
	 * Whether the trust store initialization deferred at start-up runs when the repository is
	 * ready.
	 */
	void setInitializeAfterApplicationUpgradeFinishes(boolean initializeAfterApplicationUpgradeFinishes);

	/**
	 * Opens an SSL connection with the default SSL context and completes the handshake.
	 *
	 * @throws IOException when the connection or the handshake fails
	 */
	void testSslConnection(String host, int port) throws IOException, NoSuchAlgorithmException;
}
