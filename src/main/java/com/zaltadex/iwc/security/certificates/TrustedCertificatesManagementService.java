package com.zaltadex.iwc.security.certificates;

import com.zaltadex.iwc.security.certificates.keystore.CertificateManagementResult;
import com.zaltadex.iwc.security.certificates.model.CertificateDetails;

import java.io.InputStream;
import java.util.List;

/**
 * This service handles certificate management operations, like put certificate into custom dpa trust store, read certificates from DPA trust
 * store, of from default Java cacerts file. It provides methods to change DPA trust store - import, remove certificates.
 * Changes have impact from SSL connections initiated by this server.
 */
public interface TrustedCertificatesManagementService {

    /**
     * Listeners are held in a set, so registering the same instance twice still gives one callback
     * per change; they are called after each import and each removal.
     */
    void registerTrustedCertificatesListener(TrustedCertificatesListener listener);

    /**
     * Read all certificates from custom dpa trust store.
     *
     * @return List of custom certificate details.
     */
    List<CertificateDetails> getCustomCertificates();

    /**
     * Reads certificates from the Java default trust store, mapped to alias and expiry and sorted
     * by alias, unlike the custom list this is not changed by import or remove.
     */
    List<CertificateDetails> getDefaultJavaCertificates();

    /**
     * Import certificate into custom dpa trust store.
     *
     * @param certificateFileStream Input stream of certificate/trust store file binary data.
     * @param alias Custom alias name. Required for *.PEM and *.DER files, is ignored for *.JKS, *.JCEKS and *.PKCS12 files.
     * @param password Password for loading certificate file from inputStream, mandatory for JKS, JCEKS; optional for PKCS12.
     * @return Import result for this specific certificate.
     */
    List<CertificateManagementResult> importCertificate(InputStream certificateFileStream, String alias, char[] password);

    /**
     * Remove certificates from custom dpa trust store.
     *
     * @param aliases Aliases of certificates to remove.
     * @return List of removal results for all given aliases.
     */
    List<CertificateManagementResult> removeCertificates(List<String> aliases);

    /**
     * Check if a current location of Java cacerts file is being used as default - i.e. javax.net.ssl.trustStore is not defined.
     */
    boolean isJavaCacertsDefaultLocation();
}
