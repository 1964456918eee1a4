package com.dorroto.net.tls;

import static org.junit.Assert.*;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.tls.SRPTlsServer;
import org.bouncycastle.tls.TlsSRPIdentityManager;
import org.bouncycastle.tls.TlsSRPLoginParameters;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.TlsSRPConfig;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.Test;

public class TLSParametersTest {

	@Test
	public void srpHandshakeNeedsTheRightPassword() throws Exception {
		final BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
		final TlsSRPConfig config = new TlsSRPConfig();
		config.setExplicitNG(new BigInteger[] {
			SRP6StandardGroups.rfc5054_2048.getN(), SRP6StandardGroups.rfc5054_2048.getG() });
		final byte[] salt = new byte[16];
		final BigInteger verifier = crypto.createSRP6VerifierGenerator(config)
			.generateVerifier(salt, "alice".getBytes("UTF-8"), "secret".getBytes("UTF-8"));
		final ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		// Answers each byte b with b + 1 over TLS-SRP, for two connections.
		Thread thread = new Thread() {
			public void run() {
				for (int i = 0; i < 2; i++) {
					try (Socket s = server.accept()) {
						TlsServerProtocol p = new TlsServerProtocol(s.getInputStream(), s.getOutputStream());
						p.accept(new SRPTlsServer(crypto, new TlsSRPIdentityManager() {
							public TlsSRPLoginParameters getLoginParameters(byte[] identity) {
								return new TlsSRPLoginParameters(identity, config, verifier, salt);
							}
						}));
						p.getOutputStream().write(p.getInputStream().read() + 1);
						p.close();
					} catch (IOException e) {
					}
				}
			}
		};
		thread.start();
		try {
			Socket plain = new Socket("127.0.0.1", server.getLocalPort());
			Socket tls = new TLSParameters("alice".toCharArray(), "secret".toCharArray(), false).newSecureSocket(plain);
			tls.getOutputStream().write(41);
			assertEquals(42, tls.getInputStream().read());
			tls.close();

			final Socket plain2 = new Socket("127.0.0.1", server.getLocalPort());
			assertThrows(IOException.class, () ->
				new TLSParameters("alice".toCharArray(), "wrong".toCharArray(), false).newSecureSocket(plain2));
			plain2.close();
		} finally {
			thread.join(10000);
			server.close();
		}
	}
}
