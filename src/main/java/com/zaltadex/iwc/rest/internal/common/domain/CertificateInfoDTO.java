/*
 * Turns an X509Certificate into text fields for REST responses: subject and issuer names, hex
 * serial, validity dates as ISO offset strings in UTC, signature algorithm, a SHA-1 fingerprint
 * and a PEM encoding. Only the static fromCertificate factory fills the fields. With no setters,
 * instances are read-only once returned. A failure computing the fingerprint or the PEM is logged
 * at warn level and leaves that field unset instead of aborting the conversion.
 */
package com.zaltadex.iwc.rest.internal.common.domain;

import com.zaltadex.ignite.common.security.ssl.SslUtils;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateInfoDTO {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateInfoDTO.class);

    private @Nullable String subject;
    private @Nullable String issuer;
    private @Nullable String serial;
    private @Nullable String validFrom;
    private @Nullable String validUntil;
    private @NotNull String signatureAlgorithm;
    private @NotNull String sha1Fingerprint;
    private @Nullable String certificate;

    public static CertificateInfoDTO fromCertificate(X509Certificate certificate) {
        // A null certificate is rejected with IllegalArgumentException rather than producing an
        // empty DTO.
        if (certificate == null) {
            throw new IllegalArgumentException("Certificate cannot be null.");
        }

        final CertificateInfoDTO certificateInfoDTO = new CertificateInfoDTO();

        // Each getter result is null-checked so a missing part maps to a null field instead of
        // throwing.
        certificateInfoDTO.subject = certificate.getSubjectDN() == null ? null : certificate.getSubjectDN().getName();
        certificateInfoDTO.issuer = certificate.getIssuerDN() == null ? null : certificate.getIssuerDN().getName();
        // BigInteger.toString(16) gives lowercase hex without leading zeros, e.g. serial 255
        // becomes "ff".
        certificateInfoDTO.serial = certificate.getSerialNumber() == null ? null : certificate.getSerialNumber().toString(16);
        // Both validity dates are formatted against UTC, so output does not depend on the server's
        // time zone.
        certificateInfoDTO.validFrom = certificate.getNotBefore() == null ? null : DateTimeUtils.dateToIsoOffsetString(certificate.getNotBefore(), ZoneOffset.UTC);
        certificateInfoDTO.validUntil = certificate.getNotAfter() == null ? null : DateTimeUtils.dateToIsoOffsetString(certificate.getNotAfter(), ZoneOffset.UTC);

        certificateInfoDTO.signatureAlgorithm = certificate.getSigAlgName();

        // Catches any Exception so that a missing SHA-1 provider or an encoding error still lets
        // the other fields be returned.
        try {
            certificateInfoDTO.sha1Fingerprint = sha1Fingerprint(certificate);
        } catch (Exception e) {
            LOGGER.warn("Failed to compute thumbprint of certificate: {}", certificate, e);
        }

        try {
            certificateInfoDTO.certificate = SslUtils.certificateToPEM(certificate);
        } catch (Exception e) {
            LOGGER.warn("Failed to convert certificate string to PEM: {}", certificate, e);
        }

        return certificateInfoDTO;
    }

    private static String sha1Fingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        // Hashes the certificate's encoded form with SHA-1, which yields 20 bytes. These are
        // rendered by StringUtils.toHexString with ":" as the separator.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        byte[] binaryThumbprint = messageDigest.digest(certificate.getEncoded());
        return StringUtils.toHexString(binaryThumbprint, ":");
    }

    public @Nullable String getSubject() {
        return subject;
    }

    public @Nullable String getIssuer() {
        return issuer;
    }

    public @Nullable String getSerial() {
        return serial;
    }

    public @Nullable String getValidFrom() {
        return validFrom;
    }

    public @Nullable String getValidUntil() {
        return validUntil;
    }

    public @NotNull String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public @NotNull String getSha1Fingerprint() {
        return sha1Fingerprint;
    }

    public @Nullable String getCertificate() {
        return certificate;
    }

    /**
     * Includes the full PEM text, so the string can be long.
     */
    @Override
    public String toString() {
        return "CertificateInfo{" +
                "subject='" + subject + '\'' +
                ", issuer='" + issuer + '\'' +
                ", serial='" + serial + '\'' +
                ", validFrom='" + validFrom + '\'' +
                ", validUntil='" + validUntil + '\'' +
                ", signatureAlgorithm='" + signatureAlgorithm + '\'' +
                ", sha1Fingerprint='" + sha1Fingerprint + '\'' +
                ", certificate='" + certificate + '\'' +
                '}';
    }
}
