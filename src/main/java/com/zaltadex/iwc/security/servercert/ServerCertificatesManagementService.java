/*
 * Contract for reading, setting and clearing per-database server certificates.
 * getServerCertificates returns parsed X509 objects, while getServerCertificate returns the stored
 * text.
 */
package com.zaltadex.iwc.security.servercert;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

public interface ServerCertificatesManagementService {

    Map<Integer, X509Certificate> getServerCertificates() throws RepositoryNotAccessibleException, RepositoryAccessException;

    String getServerCertificate(int databaseId);

    /**
     * Throws when the stream cannot be read or its certificates cannot be parsed.
     */
    void setServerCertificate(Set<Integer> databaseIds, InputStream cert) throws CertificateException, IOException;

    void setServerCertificate(Set<Integer> databaseIds, String cert);

    void removeServerCertificate(Set<Integer> databaseIds);
}
