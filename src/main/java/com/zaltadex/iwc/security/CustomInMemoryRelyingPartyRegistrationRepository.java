/*
 * Builds an in-memory SAML relying-party repository from an identity-provider metadata file and an
 * optional keystore-held decryption key, then serves lookups by registration id. The one-argument
 * factory constructor passes its work to getRelyingPartyRegistrations. That method checks that
 * SAML is enabled, resolves the metadata path from a system property and parses the file. It then
 * attaches credentials from getDecryptionCredentials, which loads keys through getKeyStore.
 * Loading failures are logged and swallowed, leaving an empty collection, and an empty collection
 * leaves the map null. With a null map, findByRegistrationId throws Saml2Exception and iteration
 * yields nothing.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.ignite.common.security.ssl.CustomTrustManagerFactory;
import com.zaltadex.iwc.rest.internal.samlwizard.config.SamlProperty;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.security.saml2.Saml2Exception;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;

/**
 * Customized InMemoryRelyingPartyRegistrationRepository.
 */
public class CustomInMemoryRelyingPartyRegistrationRepository
	implements Iterable<RelyingPartyRegistration>, RelyingPartyRegistrationRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomInMemoryRelyingPartyRegistrationRepository.class);
	/**
	 * Null, not empty, when no registrations were supplied, so every reader must check for null as
	 * findByRegistrationId and iterator do; otherwise read-only and in insertion order.
	 */
	private final Map<String, RelyingPartyRegistration> byRegistrationId;

	/**
	 * Constructs an {@code CustomInMemoryRelyingPartyRegistrationRepository} using the
	 * provided parameters.
	 *
	 */
	public CustomInMemoryRelyingPartyRegistrationRepository(CustomTrustManagerFactory customTrustManagerFactory) {
		// Loading runs in a static helper because this(...) must be the first statement of the
		// constructor.
		this(getRelyingPartyRegistrations(customTrustManagerFactory));
	}

	/**
	 * Overloaded Constructor.
	 *
	 * @param registrations -
	 * 	registrations
	 */
	public CustomInMemoryRelyingPartyRegistrationRepository(Collection<RelyingPartyRegistration> registrations) {
		// Null and empty input are treated alike: the map stays null, so later lookups throw
		// instead of returning null.
		if (registrations == null || registrations.isEmpty()) {
			this.byRegistrationId = null;
			return;
		}
		this.byRegistrationId = createMappingToIdentityProvider(registrations);
	}

	private static Collection<RelyingPartyRegistration> getRelyingPartyRegistrations(CustomTrustManagerFactory customTrustManagerFactory) {
		// Capacity of one because at most one registration, with the fixed id "saml2login", is
		// ever added.
		Collection<RelyingPartyRegistration> relyingPartyRegistrations = new ArrayList<>(1);
		try {
			// With SAML disabled the empty list is returned, which yields a repository whose
			// findByRegistrationId throws.
			if (!SecurityUtils.isSamlEnabled()) {
				return relyingPartyRegistrations;
			}

			Resource metadata = getIdentityProviderMetadataFile();
			if (metadata != null && metadata.exists()) {
				LOGGER.info("IdP Metadata file used for bean initialization is {}.", metadata.getFilename());
				try (InputStream inputStream = metadata.getInputStream()) {
					// The fixed registration id is the key that findByRegistrationId must later be
					// asked for.
					final RelyingPartyRegistration.Builder builder = RelyingPartyRegistrations.fromMetadata(inputStream)
						.registrationId("saml2login");
					Collection<Saml2X509Credential> decryptionCredentials = getDecryptionCredentials(customTrustManagerFactory);
					// With no credentials the registration is still built, only without decryption
					// credentials.
					if (decryptionCredentials != null && !decryptionCredentials.isEmpty()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Adding decryption credentials for SAML assertion encryption...");
						}
						builder.decryptionX509Credentials(c -> c.addAll(decryptionCredentials));
					}
					relyingPartyRegistrations.add(builder.build());
				}
			}
		} catch (Exception ex) {
			// Any failure, including a metadata parse error, lands here; because add is the last
			// step, the returned list is then empty.
			LOGGER.error("Error occurred while creating Relying Party registration repository bean for SAML2 authentication....",
				ex);
		}
		return relyingPartyRegistrations;
	}

	private static Resource getIdentityProviderMetadataFile() {
		Resource metadataFile = null;
		try {
			// The path comes from a JVM system property named by SamlProperty.IDPMETADATAPATH; a
			// blank or whitespace-only value counts as unset.
			String idpMetadataPath = System.getProperty(SamlProperty.IDPMETADATAPATH.getProperty());
			if (idpMetadataPath == null || idpMetadataPath.trim().isEmpty()) {
				LOGGER.error("SAML is enabled but metadata file path is empty. "
					+ "Please specify the metadata file path from the SAML configuration wizard.");
				return null;
			}

			// The path is resolved against the file system, not the classpath.
			metadataFile = new FileSystemResource(idpMetadataPath);
			if (metadataFile != null && metadataFile.exists()) {
				return metadataFile;
			}
			LOGGER.error("SAML is enabled but could not find the specified metadata file {}.", idpMetadataPath);
		} catch (Exception ex) {
			LOGGER.error("Exception occurred while getting Identity Provider Metadata file...", ex);
		}
		return null;
	}

	/**
	 * A later registration with a duplicate id replaces the earlier value but keeps its first
	 * insertion position; the result is wrapped read-only.
	 */
	private static Map<String, RelyingPartyRegistration> createMappingToIdentityProvider(Collection<RelyingPartyRegistration> registrations) {
		Map<String, RelyingPartyRegistration> byRegistrationId = new LinkedHashMap<>();
		for (RelyingPartyRegistration registration : registrations) {
			byRegistrationId.put(registration.getRegistrationId(), registration);
		}
		return Collections.unmodifiableMap(byRegistrationId);
	}

	/**
	 * Returns null for an unknown id, but throws when the repository holds no registrations at
	 * all.
	 */
	public RelyingPartyRegistration findByRegistrationId(String registrationId) {
		if (byRegistrationId == null) {
			LOGGER.error("Incorrect SAML configuration...Found empty Relying Party registration repository");
			throw new Saml2Exception("Incorrect SAML configuration. Found empty Relying Party registration repository.");
		}
		return this.byRegistrationId.get(registrationId);
	}

	@Override
	public Iterator<RelyingPartyRegistration> iterator() {
		if (this.byRegistrationId == null) {
			return Collections.emptyIterator();
		}
		return this.byRegistrationId.values().iterator();
	}

	/**
	 * Returns a set holding at most one credential, or an empty set when anything in the loading
	 * fails.
	 */
	private static Collection<Saml2X509Credential> getDecryptionCredentials(CustomTrustManagerFactory customTrustManagerFactory) {
		Set<Saml2X509Credential> credentials = new HashSet<>();
		try {
			String keyStoreFilePath = System.getProperty("com.zaltadex.security.saml.keystore.path");
			String keyStoreType = System.getProperty("com.zaltadex.security.saml.keystore.type");
			String keyStorePassword = "changeit";
			String privateKeyAlias = "tomcat";
			String privateKeyPassword = "changeit";
			boolean keyStoreFromFileSystem = false;

			// A blank path selects built-in defaults: the classpath keystore "saml.keystore" as
			// JKS, with a fixed alias and passwords. Otherwise the passwords come from the trust
			// manager factory and the alias from a system property.
			if (keyStoreFilePath == null || keyStoreFilePath.trim().isEmpty()) {
				keyStoreFilePath = "saml.keystore";
				keyStoreType = "JKS";
			} else {
				keyStoreFromFileSystem = true;
				keyStorePassword = String.valueOf(customTrustManagerFactory.getDpaSamlKeyStorePassword());
				privateKeyAlias = System.getProperty("com.zaltadex.security.saml.keystore.privatekey.alias");
				privateKeyPassword = String.valueOf(customTrustManagerFactory.getDpaSamlKeyStorePrivatePassword());
				if (keyStoreType == null || keyStoreType.trim().isEmpty()) {
					keyStoreType = "JKS";
				} else {
					// Normalised for KeyStore.getInstance, e.g. "pkcs12" becomes "PKCS12"; a blank
					// type falls back to JKS.
					keyStoreType = keyStoreType.toUpperCase();
				}
			}

			KeyStore keyStore = getKeyStore(keyStoreFilePath, keyStorePassword, keyStoreType, keyStoreFromFileSystem);
			if (keyStore != null) {
				PrivateKey privateKey;
				try {
					// Tries the private-key password first. On failure it retries with the
					// keystore password, covering keystores where both are the same. If the retry
					// also throws, the outer catch logs it and an empty set is returned.
					privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, privateKeyPassword.toCharArray());
				} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
					LOGGER.warn("Exception occurred while retrieving the Private Key {} using private key password. "
						+ "Next, will be try with keystore password.", privateKeyAlias, ex);
					privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, keyStorePassword.toCharArray());
				}

				X509Certificate certificate = (X509Certificate) keyStore.getCertificate(privateKeyAlias);
				// One credential, pairing the key with the certificate under the same alias, is
				// marked for both decryption and signing.
				credentials.add(new Saml2X509Credential(privateKey, certificate,
					Saml2X509Credential.Saml2X509CredentialType.DECRYPTION, Saml2X509Credential.Saml2X509CredentialType.SIGNING));
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		return credentials;
	}

	/**
	 * Reads from the file system or the classpath according to fromFileSystem, and returns null
	 * instead of throwing on any load failure.
	 */
	private static KeyStore getKeyStore(String filePath, String password, String type, boolean fromFileSystem) {
		InputStream inputStream = null;
		try {
			Resource keyStoreFile;
			if (fromFileSystem) {
				keyStoreFile = new FileSystemResource(filePath);
			} else {
				keyStoreFile = new ClassPathResource(filePath);
			}
			inputStream = keyStoreFile.getInputStream();
			KeyStore keyStore = KeyStore.getInstance(type);
			// A null password is passed through as null, since the password array is optional for
			// KeyStore.load.
			keyStore.load(inputStream, password == null ? null : password.toCharArray());
			if (fromFileSystem) {
				LOGGER.info("Keystore file loaded for SAML assertion {} from file system. ", keyStoreFile.getFilename());
			}
			return keyStore;
		} catch (Exception e) {
			LOGGER.error("Error occurred while initializing the keystore file: {}.", filePath, e);
		} finally {
			// Runs on success and on failure, so the stream is closed before the keystore or null
			// is returned.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					LOGGER.error("Error closing input stream for keystore...", e);
				}
			}
		}
		return null;
	}

}
