/*
 * Holds the immutable outcome of importing or removing one trust store entry: an alias, a status
 * and a detail text. Instances are created only through the static factories, each of which fixes
 * one status. Factories without a detail parameter store an empty string, so they never leave
 * detail null. Two results are equal when alias, detail and status all match, and hashCode uses
 * the same three fields.
 */
package com.zaltadex.iwc.security.certificates.keystore;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class CertificateManagementResult {

    private final @NotNull String alias;
    private final @NotNull String detail;
    private final @NotNull CertificateManagementStatus status;

    /**
     * The constructor is private so that each result carries the status that matches its factory.
     */
    private CertificateManagementResult(@NotNull String alias, @NotNull String detail, @NotNull CertificateManagementStatus status) {
        this.alias = alias;
        this.detail = detail;
        this.status = status;
    }

    public static CertificateManagementResult notFound(@NotNull String alias) {
        return new CertificateManagementResult(alias, "", CertificateManagementStatus.NOT_FOUND);
    }

    public static CertificateManagementResult deleted(@NotNull String alias) {
        return new CertificateManagementResult(alias, "", CertificateManagementStatus.DELETED);
    }

    public static CertificateManagementResult error(@NotNull String alias) {
        return new CertificateManagementResult(alias, "", CertificateManagementStatus.ERROR);
    }

    public static CertificateManagementResult alreadyExist(@NotNull String alias, @NotNull String detail) {
        return new CertificateManagementResult(alias, detail, CertificateManagementStatus.CERTIFICATE_ALREADY_EXIST);
    }

    public static CertificateManagementResult imported(@NotNull String alias) {
        return new CertificateManagementResult(alias, "", CertificateManagementStatus.IMPORTED);
    }

    public static CertificateManagementResult renamed(@NotNull String alias, @NotNull String detail) {
        return new CertificateManagementResult(alias, detail, CertificateManagementStatus.RENAMED);
    }

    public static CertificateManagementResult notACertificate(@NotNull String alias, @NotNull String detail) {
        return new CertificateManagementResult(alias, detail, CertificateManagementStatus.NOT_A_CERTIFICATE);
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

    /**
     * Value equality over all three fields, consistent with hashCode, so results behave correctly
     * as keys or members of hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CertificateManagementResult)) return false;
        CertificateManagementResult that = (CertificateManagementResult) o;
        return alias.equals(that.alias) && detail.equals(that.detail) && status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(alias, detail, status);
    }

    @Override
    public String toString() {
        return "CertificateImportResult{" +
                "alias='" + alias + '\'' +
                ", detail='" + detail + '\'' +
                ", status=" + status +
                '}';
    }
}
