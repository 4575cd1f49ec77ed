package com.zaltadex.ignite.common.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * X509TrustManager that does nothing except that it captures the last chain of certificate sent by a particular
 * SSL/TLS protocol participant (client or server - whichever is applicable).
 * </p>
 * 
 */
public class CertificatesCapturingX509TrustManager implements X509TrustManager {
	
	/**
	 * These fields keep the caller's array by reference; the getters hand out copies so callers
	 * cannot change the stored chain.
	 */
	private X509Certificate[] lastClientCertificateChain = null;

	private X509Certificate[] lastServerCertificateChain = null;
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Advertises no issuers, so a peer gets no list of acceptable certificate authorities from
		// this manager.
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Accepts any chain without checking it; only the last chain is kept, so concurrent
		// handshakes overwrite each other.
		lastClientCertificateChain = chain;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		lastServerCertificateChain = chain;
	}

	/**
	 * @return last chain of certificates sent by the client
	 */
	public X509Certificate[] getLastClientCertificateChain() {
		return copyArray(this.lastClientCertificateChain);
	}

	/**
	 * @return last chain of certificates sent by the server
	 */
	public X509Certificate[] getLastServerCertificateChain() {
		return copyArray(this.lastServerCertificateChain);
	}

	private static X509Certificate[] copyArray(X509Certificate[] src) {
		if(src != null) {
			return Arrays.copyOf(src, src.length);
		} else {
			return null;
		}
	}

}
