/*
 * Moves X.509 certificates into and out of java.security.KeyStore objects: listing them by alias,
 * copying them from another keystore, importing DER or PEM streams, deleting them, and reading the
 * JVM trust store. Every import path ends in insertCertificate. It skips a certificate already
 * stored under any alias, uses the subject name when no alias is given, and adds a numbered suffix
 * when the alias is taken. Each outcome is reported as a CertificateManagementResult. PEM text is
 * split and base64-decoded by parseCertificates, then fed one certificate at a time through
 * appendDer. No method here saves a keystore to a file.
 */
package com.zaltadex.iwc.security.certificates.keystore;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.security.ssl.SslUtils;
import com.telletix.dpa.rest.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KeyStoreMgmtServiceImpl implements KeyStoreMgmtService {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreMgmtServiceImpl.class);

  /**
   * Accepts only printable ASCII from space to tilde, plus CR and LF. Because matches() below
   * requires the whole input to consist of these, a single tab or non-ASCII character fails the
   * check.
   */
  private static final String PEM_FILE_TYPE_VALIDATION_REGEXP = "[ -~\\r\\n]+";
  private static final Pattern PEM_FILE_TYPE_VALIDATION_PARSER =
      Pattern.compile(PEM_FILE_TYPE_VALIDATION_REGEXP, Pattern.DOTALL);


  /**
   * The cert group captures the run of non-hyphen characters between the BEGIN and END markers,
   * after at most one whitespace character. Standard base64 has no hyphen, so the run stops at the
   * END marker. Lowercase markers also match.
   */
  private static final String CERT_PARSE_REGEXP =
      "(-+BEGIN CERTIFICATE-+\\s?)(?<cert>[^-]+)(-+END CERTIFICATE-+)";
  private static final Pattern CERT_REGEX_PARSER = Pattern
      .compile(CERT_PARSE_REGEXP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Line breaks must go because the basic Base64 decoder used in appendPem rejects any character
   * outside the base64 alphabet.
   */
  private static final Pattern NEW_LINES_STRIPPING_PATTERN = Pattern.compile("[\r\n]");

  /**
   * An entry is collected only when its certificate is an X509Certificate. Aliases whose
   * getCertificate returns null or another certificate type are skipped, so the map can be smaller
   * than the keystore.
   */
  @Override
  public Map<String, X509Certificate> getCertificates(final KeyStore keyStore)
      throws KeyStoreException {
    LOGGER.trace("getCertificates(keyStore = [{}])", keyStore);

    final Map<String, X509Certificate> result = new HashMap<>();

    final Enumeration<String> aliases = keyStore.aliases();
    while (aliases.hasMoreElements()) {
      final String alias = aliases.nextElement();
      final Certificate cert = keyStore.getCertificate(alias);
      if (cert instanceof X509Certificate) {
        result.put(alias, (X509Certificate) cert);
      }
    }
    return result;
  }

  /**
   * Each source alias yields exactly one result. Certificates are inserted under their source
   * alias, subject to insertCertificate's duplicate and renaming rules. Other entries are only
   * labelled by kind and are never copied.
   */
  @Override
  public List<CertificateManagementResult> appendKeyStoresCertificates(
      final KeyStore targetKeyStore, final KeyStore sourceKeyStore) throws KeyStoreException {
    final List<CertificateManagementResult> results = new ArrayList<>(sourceKeyStore.size());
    for (String alias : Collections.list(sourceKeyStore.aliases())) {
      final Certificate certificate = sourceKeyStore.getCertificate(alias);
      if (certificate instanceof X509Certificate) {
        results.add(insertCertificate(targetKeyStore, alias, (X509Certificate) certificate));
      } else if (sourceKeyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
        results.add(CertificateManagementResult.notACertificate(alias, "Secret Key"));
      } else if (sourceKeyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
        results.add(CertificateManagementResult.notACertificate(alias, "Private Key"));
      } else {
        results.add(CertificateManagementResult.notACertificate(alias, "Unknown type"));
      }
    }
    return results;
  }

  /**
   * All certificates in the stream share one alias. If the first one is imported as "ca", a
   * different second one lands as "ca (1)". Any read failure becomes INVALID_CERTIFICATE_FILE with
   * status 400.
   */
  @Override
  public List<CertificateManagementResult> appendDer(final KeyStore keyStore,
                                                     final InputStream input, final String alias) {
    try {
      final Collection<X509Certificate> certificates =
          SslUtils.getCertificatesFromInputStream(input);
      return certificates.stream().map(c -> insertCertificate(keyStore, alias, c))
          .collect(Collectors.toUnmodifiableList());
    } catch (Exception e) {
      LOGGER.error("Could not read certificate file content.", e);
      throw new DpaException(ExceptionCode.INVALID_CERTIFICATE_FILE, MessageSeverity.ERROR,
                             HttpStatus.BAD_REQUEST);
    }
  }

  @Override
  public List<CertificateManagementResult> appendPem(final KeyStore keyStore,
                                                     final InputStream input, final String alias) {
    try {
      // The whole stream is read as US-ASCII. Bytes outside that range become replacement
      // characters, which fail the check in parseCertificates.
      final String pemCert = IOUtils.toString(input, StandardCharsets.US_ASCII);

      final List<CertificateManagementResult> results = new ArrayList<>();
      // Blank text gives an empty list. Non-printable text throws from here uncaught, because the
      // outer catch only handles IOException.
      final List<String> parsedCertificates = parseCertificates(pemCert);

      final Base64.Decoder base64Decoder = Base64.getDecoder();
      for (String certificate : parsedCertificates) {
        try {
          // Each body is decoded and imported separately. A bad one adds an error result (with an
          // empty alias when none was given), and the loop continues.
          final byte[] decodedCertificate = base64Decoder.decode(certificate);
          results.addAll(
              appendDer(keyStore, new ByteArrayInputStream(decodedCertificate), alias));
        } catch (Exception e) {
          LOGGER.error("Failed to parse certificate content.", e);
          results.add(CertificateManagementResult.error(alias == null ? "" : alias));
        }
      }
      return results;
    } catch (IOException e) {
      LOGGER.error("Could not read certificate file content.", e);
      return List.of(CertificateManagementResult.error(alias));
    }
  }

  /**
   * Parse certificates from pem formatted string
   *
   * @param possibleCertPemList input string
   * @return empty list if input string is null or blank, empty list if parameter do not contain
   *     certificates, list of String (every string is a single certificate in base64 encoded
   *     format) otherwise
   */
  @Override
  public List<String> parseCertificates(final String possibleCertPemList) {
    if (StringUtils.isBlank(possibleCertPemList)) {
      return List.of();
    }

    // The whole input is rejected, rather than cleaned, when any character falls outside the
    // allowed set.
    if (!PEM_FILE_TYPE_VALIDATION_PARSER.matcher(possibleCertPemList).matches()) {
      throw new DpaException(ExceptionCode.STRING_IS_NOT_IN_PEM_FORMAT, MessageSeverity.ERROR,
                             HttpStatus.BAD_REQUEST);
    }

    final Matcher matcher = CERT_REGEX_PARSER.matcher(possibleCertPemList);
    final List<String> result = new ArrayList<>();
    // For "-----BEGIN CERTIFICATE-----\nMIIB\nAQ==\n-----END CERTIFICATE-----", the group is
    // "MIIB\nAQ==\n" and the added entry is "MIIBAQ==". Text with no markers yields an empty list.
    while (matcher.find()) {
      final String certificate = matcher.group("cert");
      final String formattedCertString =
          NEW_LINES_STRIPPING_PATTERN.matcher(certificate).replaceAll("").trim();
      result.add(formattedCertString);
    }
    return result;
  }

  @Override
  public CertificateManagementResult deleteCertificate(final KeyStore keyStore, final String alias)
      throws KeyStoreException {
    // Only an X509 entry is deleted. An alias holding another certificate type stays in place and
    // is reported with that type.
    if (keyStore.containsAlias(alias)) {
      final Certificate certificate = keyStore.getCertificate(alias);
      if (certificate instanceof X509Certificate) {
        keyStore.deleteEntry(alias);
        return CertificateManagementResult.deleted(alias);
      } else {
        return CertificateManagementResult.notACertificate(alias, certificate.getType());
      }
    } else {
      return CertificateManagementResult.notFound(alias);
    }
  }

  /**
   * Path to the java cacerts is defined by the system property javax.net.ssl.trustStore. In case
   * the property is blank or the file does not exist, the default java cacerts location derived
   * from the java home is used.
   *
   * @return All the certificates trusted by the java cacerts
   */
  @Override
  public Map<String, X509Certificate> getJavaCertificates() {
    LOGGER.trace("getJavaCertificates()");

    final String javaCacertsPropertyPathString =
        System.getProperty("javax.net.ssl.trustStore", "");

    final String truststoreLocation;
    if (!javaCacertsPropertyPathString.isBlank()
        && Files.exists(Path.of(javaCacertsPropertyPathString))) {
      truststoreLocation = Path.of(javaCacertsPropertyPathString).toAbsolutePath().toString();
    } else {
      truststoreLocation = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts")
          .toAbsolutePath().toString();
    }

    LOGGER.trace("cacerts location: {}", truststoreLocation);

    try (final FileInputStream fis = new FileInputStream(truststoreLocation)) {
      // The type comes from javax.net.ssl.trustStoreType, or the platform default type, and the
      // store is loaded without a password.
      final KeyStore keyStore =
          KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType",
                                                  KeyStore.getDefaultType()));
      keyStore.load(fis, null);
      return getCertificates(keyStore);
    } catch (FileNotFoundException e) {
      // FileNotFoundException is caught before IOException, its superclass, so a missing file gets
      // its own code and status 500.
      LOGGER.error("cacerts file not found.", e);
      throw new DpaException(ExceptionCode.JAVA_KEYSTORE_FILE_FILE_NOT_FOUND, MessageSeverity.ERROR,
                             HttpStatus.INTERNAL_SERVER_ERROR);
    } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
      LOGGER.error("Error reading cacerts file", e);
      throw new DpaException(ExceptionCode.JAVA_KEYSTORE_FILE_FAILED_TO_READ);
    }
  }

  /**
   * The order matters. First, the same certificate under any alias gives an already-exists result
   * naming that alias, and nothing is added. Otherwise the given alias is used, or the subject
   * name when the given alias is blank. If that alias is taken, the certificate goes under a
   * suffixed alias, and the renamed result carries both the new alias and the requested one.
   */
  private CertificateManagementResult insertCertificate(final KeyStore store, final String alias,
                                                        final X509Certificate cert) {
    LOGGER.trace("addCertificates(keyStore = [{}], alias = [{}], cert = [{}])", store, alias, cert);

    try {
      final String storeAlias = store.getCertificateAlias(cert);
      if (storeAlias != null) {
        return CertificateManagementResult.alreadyExist(StringUtils.isEmpty(alias) ? "" : alias,
                                                        storeAlias);
      }

      final String oldAlias = StringUtils.isBlank(alias) ? this.getCertAlias(cert) : alias;

      if (store.containsAlias(oldAlias)) {
        final String certAlias = getUniqueCertificateAlias(Collections.list(store.aliases()),
                                                           oldAlias);
        store.setCertificateEntry(certAlias, cert);
        return CertificateManagementResult.renamed(certAlias, alias);
      }

      store.setCertificateEntry(oldAlias, cert);
      return CertificateManagementResult.imported(oldAlias);
    } catch (KeyStoreException e) {
      // A KeyStoreException, for instance from an uninitialized keystore, becomes an error result
      // instead of propagating.
      LOGGER.error("Unable to add certificate into a keystore.", e);
      return CertificateManagementResult.error(alias);
    }
  }

  /**
   * Tries the alias, then "alias (1)", "alias (2)", and so on, comparing without regard to case.
   * With "root" and "root (1)" present, oldAlias "Root" returns "Root (2)". Suffixes never stack.
   */
  private String getUniqueCertificateAlias(final List<String> aliases, final String oldAlias) {
    int count = 1;
    String newAlias = oldAlias;
    while (aliases.stream().anyMatch(newAlias::equalsIgnoreCase)) {
      newAlias = oldAlias + " (" + count + ")";
      ++count;
    }

    return newAlias;
  }

  /**
   * Returns the subject X500 principal as a string, used as the alias when the caller gives a
   * blank one.
   */
  private String getCertAlias(final X509Certificate cert) {
    final String aliedSubject = cert.getSubjectX500Principal().toString();
    return StringUtils.isBlank(aliedSubject)
           ? cert.getSubjectX500Principal().toString()
           : aliedSubject;
  }
}
