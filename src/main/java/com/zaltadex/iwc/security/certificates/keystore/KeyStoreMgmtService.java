/*
 * Defines the operations on KeyStore objects that the certificate management service uses. These
 * list X509 certificates by alias for a given store or for the Java default store, append
 * certificates from another keystore or from a DER or PEM stream, and delete one alias. Changes
 * report per-alias CertificateManagementResult values.
 */
package com.zaltadex.iwc.security.certificates.keystore;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public interface KeyStoreMgmtService {

    Map<String, X509Certificate> getCertificates(KeyStore keyStore) throws KeyStoreException;

    List<CertificateManagementResult> appendKeyStoresCertificates(KeyStore targetKeyStore, KeyStore sourceKeyStore) throws KeyStoreException;

    List<CertificateManagementResult> appendDer(KeyStore customTrustStore, InputStream stream, String alias);

    List<CertificateManagementResult> appendPem(KeyStore customTrustStore, InputStream stream, String alias);

    List<String> parseCertificates(String content);

    CertificateManagementResult deleteCertificate(KeyStore customKeyStore, String alias) throws KeyStoreException;

    Map<String, X509Certificate> getJavaCertificates();
}
