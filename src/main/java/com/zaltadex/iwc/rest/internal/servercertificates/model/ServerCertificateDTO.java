/*
 * Immutable response row pairing a database id and name with its certificate details. The
 * controller builds one per supported database and passes null as the certificate when none is
 * stored, so clients must handle a missing certificate.
 */
package com.zaltadex.iwc.rest.internal.servercertificates.model;

import com.zaltadex.iwc.rest.internal.common.domain.CertificateInfoDTO;

import org.jetbrains.annotations.NotNull;

public class ServerCertificateDTO {
    private final int dbId;

    @NotNull
    private final String databaseName;
    private final CertificateInfoDTO certificate;

    public ServerCertificateDTO(int dbId,
                                @NotNull String databaseName,
                                CertificateInfoDTO certificate) {
        this.dbId = dbId;
        this.databaseName = databaseName;
        this.certificate = certificate;
    }

    public int getDbId() {
        return dbId;
    }

    public @NotNull String getDatabaseName() {
        return databaseName;
    }

    public CertificateInfoDTO getCertificate() {
        return certificate;
    }
}
