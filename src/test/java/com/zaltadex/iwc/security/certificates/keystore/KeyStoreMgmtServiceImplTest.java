/*
 * Checks that appending a DER certificate under an alias that differs from an existing one only in
 * letter case adds the certificate and does not replace the entry already there.
 */
package com.zaltadex.iwc.security.certificates.keystore;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class KeyStoreMgmtServiceImplTest {

    @Test
    void importUnderAnAliasDifferingOnlyInCaseKeepsTheCertificateAlreadyThere() throws Exception {
        KeyStoreMgmtServiceImpl service = new KeyStoreMgmtServiceImpl();
        // Any two certificates from the service's Java certificate map will do. The map needs at
        // least two, or next throws NoSuchElementException.
        Iterator<X509Certificate> javaCertificates = service.getJavaCertificates().values().iterator();
        X509Certificate trusted = javaCertificates.next();
        X509Certificate imported = javaCertificates.next();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The stored alias is lower case, and the import below uses the same words in different
        // case.
        keyStore.setCertificateEntry("company ca", trusted);

        service.appendDer(keyStore, new ByteArrayInputStream(imported.getEncoded()), "Company CA");

        // Both certificates must still be found under some alias after the import.
        assertNotNull(keyStore.getCertificateAlias(trusted));
        assertNotNull(keyStore.getCertificateAlias(imported));
    }
}
