/*
 * Holds a certificate alias and the instant it stops being valid, and has no setters. Equality,
 * hash code and toString all use both fields. Either field may be null, since Objects.equals and
 * Objects.hash accept nulls.
 */
package com.zaltadex.iwc.security.certificates.model;

import java.time.Instant;
import java.util.Objects;

public class CertificateDetails {
  private String alias;
  private Instant validUntil;

  public CertificateDetails(String alias, Instant validUntil) {
    this.alias = alias;
    this.validUntil = validUntil;
  }

  /**
   * Leaves both fields null.
   */
  private CertificateDetails() {
  }

  public String getAlias() {
    return alias;
  }

  public Instant getValidUntil() {
    return validUntil;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CertificateDetails)) {
      return false;
    }
    CertificateDetails that = (CertificateDetails) o;
    return Objects.equals(alias, that.alias) && Objects
        .equals(validUntil, that.validUntil);
  }

  @Override
  public int hashCode() {
    return Objects.hash(alias, validUntil);
  }

  @Override
  public String toString() {
    return "CertificateDetails{" +
        "alias='" + alias + '\'' +
        ", validUntil=" + validUntil +
        '}';
  }
}
