package com.zaltadex.iwc.security.servercert;

import com.zaltadex.ignite.common.security.ssl.SslUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages server certificates set by users, also known as 'security exceptions' in UI.
 */
public class ServerCertificatesManagementServiceImpl implements ServerCertificatesManagementService {

    /**
     * Trace logging covers each call. Unreadable certificates are logged at error level with only
     * the database ID, not the certificate text.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerCertificatesManagementServiceImpl.class);


    ServerCertificatesDao serverCertificatesDao;

    /**
     * The DAO is the only state, so this service adds parsing and validation but no caching.
     */
    public ServerCertificatesManagementServiceImpl(ServerCertificatesDao serverCertificatesDao) {
        this.serverCertificatesDao = serverCertificatesDao;
    }

    /**
     * Get all stored server certificates mapped by DB id.
     *
     * @return map of X509 certificates mapped by database id. Certificate object can be null.
     */
    @Override
    public Map<Integer, X509Certificate> getServerCertificates() {
        LOGGER.trace("getServerCertificates()");
        Map<Integer, String> certs = serverCertificatesDao.getSecurityExceptionCertificates();
        Map<Integer, X509Certificate> map = new HashMap<>();
        for (Map.Entry<Integer, String> entry : certs.entrySet()) {
            try {
                String certString = entry.getValue();
                // A null value is kept in the map as a null entry rather than being passed to the
                // parser.
                X509Certificate cert = certString == null ? null : SslUtils.certificateFromPEM(certString);
                map.put(entry.getKey(), cert);
            } catch (CertificateException | IOException ex) {
                LOGGER.error("Certificate for security exception for database id [{}] is not readable", entry.getKey());
            }
        }
        return map;
    }

    /**
     * Gets existing server certificates in PEM format for provided database ID. Or null if there is none.
     *
     * @param databaseId database ID
     * @return string with certificate in PEM format if found, otherwise null
     */
    @Override
    public String getServerCertificate(int databaseId) {
        LOGGER.trace("getServerCertificate(databaseId={})", databaseId);
        return serverCertificatesDao.getSecurityExceptionServerCertificate(databaseId);
    }

    /**
     * Stores the leaf certificate from the stream in PEM format in the repository for provided database IDs.
     *
     * @param databaseIds database IDs for which exception is set.
     * @param cert        stream with certificate in PEM format.
     * @throws CertificateException if the certificates in the stream cannot be read
     * @throws IOException if the stream cannot be read
     */
    @Override
    public void setServerCertificate(Set<Integer> databaseIds, InputStream cert) throws CertificateException, IOException {
        LOGGER.trace("setServerCertificate(databaseIds={})", databaseIds);
        try {
            List<X509Certificate> certs = SslUtils.getCertificatesFromInputStream(cert);
            // An empty or certificate-free stream stores nothing and raises no error, so any
            // existing exception stays unchanged.
            if (CollectionUtils.isNotEmpty(certs)) {
                X509Certificate[] certsArray = certs.toArray(X509Certificate[]::new);
                // The sort reorders the array in place. On success, index 0 is the leaf, and that
                // is the certificate stored.
                if (SslUtils.sortCertificatesFromLeafToRoot(certsArray)) {
                    serverCertificatesDao.setSecurityExceptionCertificate(databaseIds, SslUtils.certificateToPEM(certsArray[0]));
                } else {
                    // If the certificates do not form a chain, the first certificate in the file
                    // order is used instead, from the unsorted list.
                    LOGGER.info("The certificates in file are not representing a chain. The first certificate in file will be used.");
                    serverCertificatesDao.setSecurityExceptionCertificate(databaseIds, SslUtils.certificateToPEM(certs.get(0)));
                }
            }
        } catch (CertificateException ex) {
            LOGGER.error("Uploaded certificate for security exception for database ids [{}] is not readable", databaseIds);
            // The exception is rethrown after logging, so the caller still sees the read failure.
            // Nothing is stored in that case.
            throw ex;
        }

    }

    /**
     * Stores certificates in PEM string format in the repository for provided database IDs.
     *
     * @param databaseIds database IDs for which exception is set.
     * @param cert        certificate in PEM format as string.
     */
    @Override
    public void setServerCertificate(Set<Integer> databaseIds, String cert) {
        LOGGER.trace("setServerCertificate(databaseIds={})", databaseIds);
        // A null, empty or whitespace-only string is ignored, so it never clears an existing
        // exception; use the remove method for that.
        if (StringUtils.isNotBlank(cert)) {
            serverCertificatesDao.setSecurityExceptionCertificate(databaseIds, cert);
        } else {
            LOGGER.debug("No certificates available to set as a security exception for database ids [{}]", databaseIds);
        }
    }

    /**
     * Removes security exception for databases with provided IDs.
     *
     * @param databaseIds database IDs for which exception is removed.
     */
    @Override
    public void removeServerCertificate(Set<Integer> databaseIds) {
        LOGGER.trace("removeSecurityException(databaseIds={})", databaseIds);
        serverCertificatesDao.removeSecurityExceptionCertificate(databaseIds);
    }
}
