/*
 * Manages the custom DPA trust store for its callers. It lists the certificates of that store and
 * of the default Java trust store as alias-sorted CertificateDetails, imports certificate or
 * keystore files, and deletes entries by alias. Every change goes through a DpaKeystoreSync opened
 * for writing, so the keystore is loaded, modified and written back under one exclusive lock. Only
 * after that scope closes are the global trust managers reloaded and registered
 * TrustedCertificatesListener instances told of the change. Failures in reloading or in a listener
 * become REST messages rather than failing the request.
 */
package com.zaltadex.iwc.security.certificates;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.security.ssl.CertificateTypeUtils;
import com.zaltadex.ignite.common.security.ssl.CustomTrustManagerFactory;
import com.zaltadex.ignite.common.security.ssl.SslServiceImpl;
import com.zaltadex.ignite.common.security.ssl.TrustStoreUtils;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.security.certificates.keystore.CertificateManagementResult;
import com.zaltadex.iwc.security.certificates.keystore.DpaKeystoreSync;
import com.zaltadex.iwc.security.certificates.keystore.KeyStoreMgmtServiceImpl;
import com.zaltadex.iwc.security.certificates.keystore.KeystoreFileProperties;
import com.zaltadex.iwc.security.certificates.model.CertificateDetails;
import com.zaltadex.iwc.security.certificates.model.KeystoreFileType;
import com.telletix.dpa.rest.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This service handles certificate management operations, like put certificate into custom dpa trust store, read certificates from DPA trust
 * store, of from default Java cacerts file. It provides methods to change DPA trust store - import, remove certificates.
 * Changes have impact from SSL connections initiated by this server.
 */
public class TrustedCertificatesManagementServiceImpl implements TrustedCertificatesManagementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrustedCertificatesManagementServiceImpl.class);

    private final CustomTrustManagerFactory customTrustManagerFactory;
    private final SslServiceImpl sslService;
    private final KeyStoreMgmtServiceImpl keyStoreMgmtService;
    /**
     * Listeners are called after each import or removal; because this is a set, registering an
     * equal listener twice still gives one callback per change.
     */
    private final Set<TrustedCertificatesListener> trustedCertificatesListeners = new HashSet<>();

    @Autowired
    public TrustedCertificatesManagementServiceImpl(CustomTrustManagerFactory customTrustManagerFactory,
                                                    SslServiceImpl sslService,
                                                    KeyStoreMgmtServiceImpl keyStoreMgmtService) {
        this.customTrustManagerFactory = customTrustManagerFactory;
        this.sslService = sslService;
        this.keyStoreMgmtService = keyStoreMgmtService;
    }

    @Override
    public void registerTrustedCertificatesListener(TrustedCertificatesListener listener) {
        trustedCertificatesListeners.add(listener);
    }

    @Override
    public List<CertificateDetails> getCustomCertificates() {
        // Builds one CertificateDetails per entry of the DPA keystore as reported by the SSL
        // service, sorted by alias for a stable order, in a list that cannot be modified.
        return sslService.getDpaKeyStoreCertificates()
                .entrySet()
                .stream()
                .map(toCertificateDetails())
                .sorted(Comparator.comparing(CertificateDetails::getAlias))
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<CertificateDetails> getDefaultJavaCertificates() {
        // Uses the same mapping and ordering as for the custom store, but takes its entries from
        // the Java certificates the keystore service reports.
        return keyStoreMgmtService.getJavaCertificates()
                .entrySet()
                .stream()
                .map(toCertificateDetails())
                .sorted(Comparator.comparing(CertificateDetails::getAlias))
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<CertificateManagementResult> importCertificate(InputStream certificateFileStream, String alias, char[] password) {
        byte[] input;
        KeystoreFileType fileType;
        char[] resultPassword = password;
        try {
            // The whole stream is read into memory first because the bytes are used twice: once to
            // detect the file type and once, through a fresh ByteArrayInputStream, for the actual
            // import.
            input = certificateFileStream.readAllBytes();
            fileType = CertificateTypeUtils.determineType(input, password);
            // For PKCS12 without a password an empty array is passed to the import instead of
            // null; every other type keeps the caller's password as given.
            if (fileType == KeystoreFileType.PKCS12 && password == null) {
                resultPassword = new char[0];
            }
        } catch (DpaException e) {
            LOGGER.error("Could not load certificate/trust store file.", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Could not load certificate/trust store file.", e);
            throw new DpaException(ExceptionCode.INVALID_CERTIFICATE_FILE, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }

        // Detection finished but matched no supported format, which is also treated as a client
        // error.
        if (fileType == KeystoreFileType.UNKNOWN) {
            LOGGER.error("Failed to determine type of certificate/trust store file.");
            throw new DpaException(ExceptionCode.INVALID_CERTIFICATE_FILE, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }
        List<CertificateManagementResult> result = importCertificate(new ByteArrayInputStream(input), fileType, alias, resultPassword);

        // Listeners run only when the import returned normally; an exception from the import skips
        // them.
        notifyListeners();
        return result;
    }

    /**
     * Opens the DPA keystore for writing and appends entries according to the detected type,
     * relying on closing the sync to write the file and release the write lock. The alias is used
     * only for DER and PEM, and the password only for the keystore formats.
     */
    private List<CertificateManagementResult> importCertificate(InputStream certificateFileStream, KeystoreFileType fileType, String alias, char[] password) {
        List<CertificateManagementResult> certificatePutResultList = new ArrayList<>();
        try (var sync = DpaKeystoreSync.forWriting(customTrustManagerFactory.getDpaTrustStorePassword())) {
            KeyStore customTrustStore = sync.getDpaKeystore();
            switch (fileType) {
                case JKS, JCEKS, PKCS12 -> certificatePutResultList.addAll(importKeystoreStream(customTrustStore, certificateFileStream, fileType, password));
                case DER -> certificatePutResultList.addAll(keyStoreMgmtService.appendDer(customTrustStore, certificateFileStream, alias));
                case PEM -> certificatePutResultList.addAll(keyStoreMgmtService.appendPem(customTrustStore, certificateFileStream, alias));
                // Any type without a branch here fails as a server error; closing the sync still
                // writes the keystore back unchanged.
                default -> throw new DpaException(ExceptionCode.GENERAL_EXCEPTION, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException e) {
            LOGGER.error("Could not load trust store file.", e);
            throw new DpaException(ExceptionCode.FAILED_TO_READ_DPA_KEYSTORE_FILE, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // Reloading runs after the try block, so the file has just been written and the lock is
        // already released. A failure here is only reported as a message, and the import still
        // counts as done.
        try {
            sslService.reloadGlobalTrustManagers();
        } catch (Exception e) {
            RestMessageHandler.addMessage(ExceptionCode.FAILED_TO_RELOAD_GLOBAL_TRUST_MANAGERS, MessageSeverity.ERROR);
        }

        // Sorts by status in enum declaration order, then by alias; for example (b, IMPORTED), (a,
        // RENAMED), (c, IMPORTED) come out as b, c, a.
        certificatePutResultList.sort(Comparator.comparing(CertificateManagementResult::getStatus).thenComparing(CertificateManagementResult::getAlias));
        return certificatePutResultList;
    }

    @Override
    public List<CertificateManagementResult> removeCertificates(List<String> aliases) {
        List<CertificateManagementResult> removalResults;
        // All aliases are deleted within one write-locked keystore session, so every removal is
        // stored in a single write on close.
        try (var sync = DpaKeystoreSync.forWriting(customTrustManagerFactory.getDpaTrustStorePassword())) {
            KeyStore customTrustStore = sync.getDpaKeystore();
            removalResults = aliases.stream()
                    .map(alias -> {
                        // A KeyStoreException for one alias becomes an ERROR result for that alias
                        // and the remaining aliases still proceed; the results keep the order of
                        // the given aliases.
                        try {
                            return keyStoreMgmtService.deleteCertificate(customTrustStore, alias);
                        } catch (KeyStoreException e) {
                            LOGGER.error("Cannot remove entry from custom trust store.", e);
                            return CertificateManagementResult.error(alias);
                        }
                    })
                    .collect(Collectors.toUnmodifiableList());
        } catch (IOException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException e) {
            LOGGER.error("Failed to read DPA keystore file.", e);
            throw new DpaException(ExceptionCode.FAILED_TO_READ_DPA_KEYSTORE_FILE, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // reload trust managers on success
        try {
            sslService.reloadGlobalTrustManagers();
        } catch (Exception e) {
            RestMessageHandler.addMessage(ExceptionCode.FAILED_TO_RELOAD_GLOBAL_TRUST_MANAGERS, MessageSeverity.ERROR);
        }
        // Listeners are notified even when every alias failed, since per-alias errors do not
        // throw.
        notifyListeners();
        return removalResults;
    }

    @Override
    public boolean isJavaCacertsDefaultLocation() {
        // An unset property and one set to an empty string both count as the default location.
        return System.getProperty("javax.net.ssl.trustStore", "").isEmpty();
    }

    /**
     * Calls every registered listener; an exception from one is turned into a REST error message
     * and the loop goes on to the next, so one failing listener cannot block the others.
     */
    private void notifyListeners() {
        for (TrustedCertificatesListener trustedCertificatesListener : trustedCertificatesListeners) {
            try {
                trustedCertificatesListener.onTrustStoreChange();
            } catch (Exception e) {
                RestMessageHandler.addMessage(ExceptionCode.FAILED_TO_RELOAD_GLOBAL_TRUST_MANAGERS, MessageSeverity.ERROR);
            }
        }
    }

    private List<CertificateManagementResult> importKeystoreStream(KeyStore customTrustStore, InputStream certificateFileStream, KeystoreFileType fileType, char[] password) {
        // The uploaded keystore is described only by type and password, with no file or provider,
        // because it is read from the given stream.
        KeystoreFileProperties sourceProperties = new KeystoreFileProperties(null, fileType.getKeystoreType(), password, null);
        // Appends the certificates of the loaded keystore to the DPA store; an append failure is
        // rethrown as a server error, and an empty Optional gives an empty result list.
        return readKeyStore(certificateFileStream, sourceProperties)
                .map(sourceKeyStore -> {
                    try {
                        return keyStoreMgmtService.appendKeyStoresCertificates(customTrustStore, sourceKeyStore);
                    } catch (KeyStoreException e) {
                        LOGGER.error("Cannot append certificates into custom key store.", e);
                        throw new DpaException(ExceptionCode.FAILED_TO_ADD_CERTIFICATES_INTO_FILE, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
                    }
                })
                .orElseGet(List::of);
    }

    /**
     * Any read failure throws instead of returning an empty Optional.
     */
    private Optional<KeyStore> readKeyStore(InputStream certificateFileStream, KeystoreFileProperties sourceProperties) {
        try {
            return Optional.of(TrustStoreUtils.readKeyStore(certificateFileStream, sourceProperties));
        } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
            LOGGER.error("Cannot read keystore file.", e);
            // When the cause is an UnrecoverableKeyException, the failure is reported as a wrong
            // keystore password with the password parameter named in the context; every other
            // failure is an invalid file with status 400.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                DpaException dpaException = new DpaException(ExceptionCode.INVALID_KEYSTORE_PASSWORD, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
                dpaException.addContextInfo("password", ParameterType.STRING, null);
                throw dpaException;
            }
            throw new DpaException(ExceptionCode.INVALID_CERTIFICATE_FILE, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Maps an alias and certificate entry to the alias and the certificate's notAfter date as an
     * Instant; the rest of the certificate is dropped.
     */
    private Function<Map.Entry<String, X509Certificate>, CertificateDetails> toCertificateDetails() {
        return entry -> {
            String alias = entry.getKey();
            Instant expiryDate = entry.getValue().getNotAfter().toInstant();
            return new CertificateDetails(alias, expiryDate);
        };
    }
}
