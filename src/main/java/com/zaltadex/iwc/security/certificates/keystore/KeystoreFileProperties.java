package com.zaltadex.iwc.security.certificates.keystore;

import java.io.File;

/**
 * Plain holder for keystore location and load settings. The password array is stored and returned
 * as the same reference, so clearing it affects every holder.
 */
public class KeystoreFileProperties {

  //reference to the keystore file
  private final File file;

  //type of the keystore
  private final String type;

  //password to the keystore
  private final char[] password;

  //keystore provider
  private final String provider;

  public KeystoreFileProperties(final File file, final String type, final char[] password,
                                final String provider) {
    this.file = file;
    this.type = type;
    this.password = password;
    this.provider = provider;
  }

  public File getFile() {
    return file;
  }

  public String getType() {
    return type;
  }

  public char[] getPassword() {
    return password;
  }

  public String getProvider() {
    return provider;
  }
}
