/*
 * Lists keystore and certificate file formats, each with the type string that getKeystoreType
 * returns.
 */
package com.zaltadex.iwc.security.certificates.model;

public enum KeystoreFileType {
  UNKNOWN("Unknown"),
  PKCS12("PKCS12"),
  JCEKS("JCEKS"),
  JKS("JKS"),
  DER("DER"),
  PEM("PEM");

  private final String keystoreType;

  KeystoreFileType(String keystoreType) {
    this.keystoreType = keystoreType;
  }

  public String getKeystoreType() {
    return keystoreType;
  }
}
