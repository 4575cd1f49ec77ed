package com.zaltadex.iwc.security.servercert;

import java.util.Map;
import java.util.Set;

/**
 * Persistence for per-database server certificates, keyed by database ID and held as PEM text.
 */
public interface ServerCertificatesDao {

    /**
     * Gets all stored server certificates.
     *
     * @return map of database ID - server certificate in PEM format pairs.
     */
    Map<Integer, String> getSecurityExceptionCertificates();

    /**
     * Gets existing server certificates in PEM format for provided database ID. Or null if there is none.
     *
     * @param databaseId database ID
     * @return string with certificate in PEM format if found, otherwise null
     */
    String getSecurityExceptionServerCertificate(int databaseId);

    /**
     * Sets security exception certificate in PEM format for provided database IDs.
     *
     * @param databaseIds database IDs for which security exception is set.
     * @param cert        certificate in PEM format as X.509 string.
     */
    void setSecurityExceptionCertificate(Set<Integer> databaseIds, String cert);


    /**
     * Removes security exception server certificate for provided database IDs.
     *
     * @param databaseIds database IDs for which security exception is removed.
     */
    void removeSecurityExceptionCertificate(Set<Integer> databaseIds);

}
