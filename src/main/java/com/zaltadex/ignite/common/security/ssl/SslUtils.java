package com.zaltadex.ignite.common.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Certificate and SSL connection helpers.
 */
public final class SslUtils {

	private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----";
	private static final String PEM_END = "-----END CERTIFICATE-----";
	private static final int CONNECT_TIMEOUT_MILLIS = 10000;

	private SslUtils() {
	}

	/**
	 * Makes a TLS context with the trust managers the JVM default, for SSLContext.getDefault and
	 * HTTPS connections.
	 */
	public static void redefineGlobalTrustManagers(TrustManager[] trustManagers) throws GeneralSecurityException {
		// Null key managers mean no client certificate is offered, and a null random source takes
		// the default.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers, null);
		// This affects every later SSLContext.getDefault caller in the JVM. Sockets already
		// created keep their context.
		SSLContext.setDefault(context);
		// HttpsURLConnection keeps its own default factory, so it is replaced as well. Only
		// connections created after this use it.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	/**
	 * Connects to the host and completes an SSL handshake with the context.
	 *
	 * @throws IOException when the connection or the handshake fails, for example because the
	 * server certificate is not trusted
	 */
	public static void testSslConnection(String host, int port, SSLContext context) throws IOException {
		// The socket is created unconnected so that connect can take a timeout. createSocket(host,
		// port) would block without one.
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
			socket.connect(new java.net.InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
			// This bounds reads during the handshake too, so a server that accepts but never
			// answers fails after ten seconds.
			socket.setSoTimeout(CONNECT_TIMEOUT_MILLIS);
			socket.startHandshake();
		}
	}

	/**
	 * The certificate chain the server presents in the handshake, trusted or not; empty when it
	 * presents none.
	 */
	public static X509Certificate[] retrieveCertificateChainFromServer(String host, int port)
			throws IOException, GeneralSecurityException {
		CertificatesCapturingX509TrustManager trustManager = new CertificatesCapturingX509TrustManager();
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { trustManager }, null);
		testSslConnection(host, port, context);
		X509Certificate[] chain = trustManager.getLastServerCertificateChain();
		return chain != null ? chain : new X509Certificate[0];
	}

	/**
	 * Reorders the array in place so each certificate is followed by its issuer, the leaf first.
	 *
	 * @return true when the certificates form a single chain
	 */
	public static boolean sortCertificatesFromLeafToRoot(X509Certificate[] chain) {
		if (chain.length < 2) {
			return true;
		}
		// The method works on a copy, and the array is written only at the end.
		List<X509Certificate> remaining = new ArrayList<>(List.of(chain));
		X509Certificate leaf = null;
		// The leaf is the first certificate that issued none of the others. If each one issued
		// another, the array is left unchanged and false returned.
		for (X509Certificate candidate : remaining) {
			boolean issuesAnother = false;
			for (X509Certificate other : remaining) {
				if (other != candidate && isIssuedBy(other, candidate)) {
					issuesAnother = true;
					break;
				}
			}
			if (!issuesAnother) {
				leaf = candidate;
				break;
			}
		}
		if (leaf == null) {
			return false;
		}
		List<X509Certificate> sorted = new ArrayList<>();
		X509Certificate current = leaf;
		while (current != null) {
			sorted.add(current);
			remaining.remove(current);
			X509Certificate issuer = null;
			// A self-signed certificate ends the walk, so another certificate with the same
			// subject is not taken as its issuer.
			if (!isSelfSigned(current)) {
				for (X509Certificate other : remaining) {
					if (isIssuedBy(current, other)) {
						issuer = other;
						break;
					}
				}
			}
			// The walk ends because each step removes the current certificate from remaining.
			current = issuer;
		}
		// Certificates not reached from the leaf, duplicates included, are appended in their
		// original order and make the result false.
		boolean complete = remaining.isEmpty();
		sorted.addAll(remaining);
		for (int i = 0; i < chain.length; i++) {
			chain[i] = sorted.get(i);
		}
		return complete;
	}

	private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
		// This matches by distinguished name only; signatures are not checked here.
		return certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal());
	}

	/**
	 * True when the certificate's issuer is its subject and its own key verifies its signature.
	 */
	public static boolean isSelfSigned(X509Certificate certificate) {
		if (!isIssuedBy(certificate, certificate)) {
			return false;
		}
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Every X.509 certificate in the stream, PEM or DER encoded.
	 */
	public static List<X509Certificate> getCertificatesFromInputStream(InputStream input) throws CertificateException {
		List<X509Certificate> certificates = new ArrayList<>();
		for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(input)) {
			if (certificate instanceof X509Certificate) {
				certificates.add((X509Certificate) certificate);
			}
		}
		return certificates;
	}

	public static String certificateToPEM(X509Certificate certificate) throws CertificateEncodingException {
		// The PEM body is Base64 in lines of 64 characters separated by plain newlines, followed
		// by a trailing newline after the end marker.
		String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded());
		return PEM_BEGIN + "\n" + body + "\n" + PEM_END + "\n";
	}

	public static X509Certificate certificateFromPEM(String pem) throws CertificateException, IOException {
		// Only the first certificate in the text is read, after surrounding whitespace is dropped.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
	}
}
