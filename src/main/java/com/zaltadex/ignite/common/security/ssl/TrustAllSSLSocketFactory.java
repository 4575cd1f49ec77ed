/*
 * Builds one TLS context whose only trust manager is a CertificatesCapturingX509TrustManager, then
 * forwards every cipher suite query and socket creation to that context's socket factory. No state
 * is shared between instances.
 */
package com.zaltadex.ignite.common.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL socket factory that accepts any server certificate. JNDI LDAP creates it by class name
 * (java.naming.ldap.factory.socket) through getDefault; it is used only where the user chose to
 * connect without certificate validation, for example to read a server's certificates.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Set once in the constructor; every overridden method reads only this factory.
	 */
	private final SSLSocketFactory delegate;

	public TrustAllSSLSocketFactory() {
		try {
			// Null key managers give no client certificate; null randomness takes the JDK default.
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new CertificatesCapturingX509TrustManager() }, null);
			delegate = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Wrapped unchecked because neither this constructor nor getDefault declares a checked
			// exception.
			throw new IllegalStateException("Unable to create SSL context", e);
		}
	}

	/**
	 * Each call builds a new instance, so each caller gets its own context.
	 */
	public static SocketFactory getDefault() {
		return new TrustAllSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	/**
	 * Returns an unconnected socket; the caller must connect it before the handshake.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	/**
	 * Layers TLS over an already connected socket; with autoClose, closing the TLS socket also
	 * closes the given one.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return delegate.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}
}
