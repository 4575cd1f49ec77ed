/*
 * Immutable REST view of one certificate management outcome, holding alias, detail text and
 * status. The static from factory copies these three fields from a keystore
 * CertificateManagementResult. equals and hashCode use all three fields, so two results match only
 * when alias, detail and status all agree.
 */
package com.zaltadex.iwc.rest.internal.certificates.model;

import com.zaltadex.iwc.security.certificates.keystore.CertificateManagementResult;
import com.zaltadex.iwc.security.certificates.keystore.CertificateManagementStatus;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CertificateManagementResultDTO {

    private final @NotNull String alias;
    private final @NotNull String detail;
    private final @NotNull CertificateManagementStatus status;

    public CertificateManagementResultDTO(@NotNull String alias,
                                          @NotNull String detail,
                                          @NotNull CertificateManagementStatus status) {
        this.alias = alias;
        this.detail = detail;
        this.status = status;
    }

    /**
     * No null check here, so a null result fails on its first getter call. The field values are
     * taken exactly as the keystore result reports them.
     */
    public static CertificateManagementResultDTO from(CertificateManagementResult result) {
        return new CertificateManagementResultDTO(result.getAlias(), result.getDetail(), result.getStatus());
    }

    public @NotNull String getAlias() {
        return alias;
    }

    public @NotNull String getDetail() {
        return detail;
    }

    public @NotNull CertificateManagementStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclass instances and returns false for null, so no separate
        // null test is needed.
        if (!(o instanceof CertificateManagementResultDTO)) return false;
        CertificateManagementResultDTO that = (CertificateManagementResultDTO) o;
        // status is compared with ==, which is exact for enum constants. alias and detail are
        // dereferenced directly on the strength of their not-null contract.
        return alias.equals(that.alias) && detail.equals(that.detail) && status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(alias, detail, status);
    }

    @Override
    public String toString() {
        return "CertificateManagementResultDTO{" +
                "alias='" + alias + '\'' +
                ", detail='" + detail + '\'' +
                ", status=" + status +
                '}';
    }
}
