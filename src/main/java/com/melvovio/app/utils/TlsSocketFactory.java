/*
 * SSLSocketFactory that delegates each socket creation to the factory of a TLS SSLContext, then
 * limits every returned SSLSocket to TLSv1.1 and TLSv1.2. Cipher suite queries pass through
 * unchanged, so only the enabled protocol list differs from the delegate.
 */
package com.melvovio.app.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;

	public TlsSocketFactory() throws KeyManagementException,
			NoSuchAlgorithmException {
		final SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context use the platform
		// defaults.
		context.init(null, null, null);
		this.delegate = context.getSocketFactory();
	}

	private Socket enableTls(final Socket socket) {
		// Null or non-SSL sockets pass through untouched. setEnabledProtocols throws
		// IllegalArgumentException if the platform lacks either protocol name.
		if (null != socket && socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.1",
					"TLSv1.2" });
		}
		return socket;
	}

	/**
	 * The unconnected socket gets its protocols set before any handshake can start.
	 */
	public Socket createSocket() throws IOException {
		return enableTls(delegate.createSocket());
	}

	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	/**
	 * Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket also
	 * closes s.
	 */
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		return enableTls(delegate.createSocket(host, port));
	}

	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		return enableTls(delegate.createSocket(host, port, localHost,
				localPort));
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress,
				localPort));
	}
}
