/*
 * Puts a TLS-SRP client session over an already connected plain socket. newSecureSocket builds a
 * protocol over the socket's streams and runs the handshake with Client. Client offers the SRP
 * suites, or the RSA-signed ones when certBytes is set, and then compares the server's certificate
 * with certBytes byte for byte. TLSSocket hands out the protocol's streams and sends timeouts,
 * linger and address queries to the plain socket.
 */
package com.dorroto.net.tls;

import HTTPClient.SecureSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.BasicTlsSRPIdentity;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.SRPTlsClient;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.Strings;

/**
 * Password-based TLS over a connection's plain socket: TLS-SRP (RFC 5054) with a user name and
 * password. When the server's X.509 certificate is given, only the SRP suites signed with RSA are
 * offered and the server must present exactly that certificate.
 */
public class TLSParameters implements SecureSocketFactory {
	/**
	 * Offered when certBytes is null; the server then proves itself only through the SRP exchange.
	 */
	private static final int[] SRP_SUITES = {
		CipherSuite.TLS_SRP_SHA_WITH_AES_256_CBC_SHA,
		CipherSuite.TLS_SRP_SHA_WITH_AES_128_CBC_SHA
	};
	private static final int[] SRP_RSA_SUITES = {
		CipherSuite.TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA,
		CipherSuite.TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA
	};

	private final char[] user;
	private final char[] password;
	/**
	 * The expected encoding of the server's certificate, compared with getEncoded of the first
	 * certificate sent; null selects SRP_SUITES.
	 */
	private final byte[] certBytes;
	/**
	 * Only reported through isTimeoutOnIdle; nothing here acts on it.
	 */
	private final boolean timeoutOnIdle;

	public TLSParameters(char[] user, char[] password, byte[] certBytes, boolean timeoutOnIdle) {
		this.user = user;
		this.password = password;
		this.certBytes = certBytes;
		this.timeoutOnIdle = timeoutOnIdle;
	}

	public TLSParameters(char[] user, char[] password, boolean timeoutOnIdle) {
		this(user, password, null, timeoutOnIdle);
	}

	/**
	 * Runs the handshake on the socket; a wrong password or certificate fails it.
	 */
	public Socket newSecureSocket(Socket sock) throws IOException {
		// The protocol reads and writes the plain socket's streams. connect blocks until the
		// handshake ends and throws if it fails, for example with bad_certificate from
		// notifyServerCertificate.
		TlsClientProtocol protocol = new TlsClientProtocol(sock.getInputStream(), sock.getOutputStream());
		protocol.connect(new Client());
		return new TLSSocket(sock, protocol);
	}

	public boolean isTimeoutOnIdle() {
		return timeoutOnIdle;
	}

	private class Client extends SRPTlsClient {
		Client() {
			// Each handshake gets a fresh Client, with a new SecureRandom and new UTF-8 copies of
			// the user name and password.
			super(new BcTlsCrypto(new SecureRandom()),
				new BasicTlsSRPIdentity(Strings.toUTF8ByteArray(user), Strings.toUTF8ByteArray(password)));
		}

		protected int[] getSupportedCipherSuites() {
			return (certBytes == null) ? SRP_SUITES : SRP_RSA_SUITES;
		}

		/**
		 * Asked only when the server sends a certificate, that is for the suites signed with RSA.
		 */
		public TlsAuthentication getAuthentication() {
			return new TlsAuthentication() {
				public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
					// Only the first certificate of the chain, the server's own, is checked; a
					// certificate that differs by even one byte is rejected.
					byte[] presented = serverCertificate.getCertificate().getCertificateAt(0).getEncoded();
					if (!Arrays.equals(presented, certBytes)) {
						throw new TlsFatalAlert(AlertDescription.bad_certificate);
					}
				}

				public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) {
					// No client certificate is sent; the client proves itself through SRP alone.
					return null;
				}
			};
		}
	}

	/**
	 * The plain socket with the TLS streams in place of its own.
	 */
	private static class TLSSocket extends Socket {
		private final Socket socket;
		private final TlsClientProtocol protocol;

		TLSSocket(Socket socket, TlsClientProtocol protocol) {
			this.socket = socket;
			this.protocol = protocol;
		}

		public InputStream getInputStream() {
			return protocol.getInputStream();
		}

		public OutputStream getOutputStream() {
			return protocol.getOutputStream();
		}

		/**
		 * The TLS session is closed first, and the finally block still closes the plain socket if
		 * that throws.
		 */
		public void close() throws IOException {
			try {
				protocol.close();
			}
			finally {
				socket.close();
			}
		}

		/**
		 * The protocol reads the plain socket's stream, so its timeout also limits how long a TLS
		 * read blocks.
		 */
		public void setSoTimeout(int timeout) throws SocketException {
			socket.setSoTimeout(timeout);
		}

		public int getSoTimeout() throws SocketException {
			return socket.getSoTimeout();
		}

		public void setSoLinger(boolean on, int linger) throws SocketException {
			socket.setSoLinger(on, linger);
		}

		/**
		 * Addresses and ports come from the plain socket, because the TLSSocket itself is never
		 * connected.
		 */
		public InetAddress getInetAddress() {
			return socket.getInetAddress();
		}

		public int getPort() {
			return socket.getPort();
		}

		public InetAddress getLocalAddress() {
			return socket.getLocalAddress();
		}

		public int getLocalPort() {
			return socket.getLocalPort();
		}

		public SocketAddress getRemoteSocketAddress() {
			return socket.getRemoteSocketAddress();
		}

		public SocketAddress getLocalSocketAddress() {
			return socket.getLocalSocketAddress();
		}
	}
}
