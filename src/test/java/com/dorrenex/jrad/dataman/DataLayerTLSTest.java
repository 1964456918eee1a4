/*
 * Checks that DataLayer fetches an http URL over TLS-SRP with the username and password set as its
 * properties, and that wrong or missing credentials are refused. A server socket on the loopback
 * address accepts connections on a background thread and gives each one its own daemon thread.
 * That thread runs a Bouncy Castle SRP handshake against a verifier made from alice and secret,
 * then answers every request with a fixed XML body. Each connection records its request line, or
 * "refused" when the handshake fails, in a shared synchronized list that the test checks
 * afterwards. Closing the server socket in the finally block makes accept throw, which ends the
 * accepting thread.
 */
package com.dorrenex.jrad.dataman;

import static org.junit.Assert.*;

import com.dorrenex.jrad.JradException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.tls.SRPTlsServer;
import org.bouncycastle.tls.TlsSRPIdentityManager;
import org.bouncycastle.tls.TlsSRPLoginParameters;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.TlsSRPConfig;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.Test;
import org.w3c.dom.Element;

public class DataLayerTLSTest {

    @Test
    public void httpRunsOverTlsSrpWithTheUsersPassword() throws Exception {
        BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
        TlsSRPConfig config = new TlsSRPConfig();
        // The same config, holding the 2048-bit group N and g from RFC 5054, is used to make the
        // verifier and again in the server's login parameters.
        config.setExplicitNG(new BigInteger[] {
            SRP6StandardGroups.rfc5054_2048.getN(), SRP6StandardGroups.rfc5054_2048.getG() });
        // The same salt array goes to the verifier generator and to the login parameters, and a
        // verifier only matches the salt it was made with.
        byte[] salt = new byte[16];
        BigInteger verifier = crypto.createSRP6VerifierGenerator(config)
            .generateVerifier(salt, "alice".getBytes("UTF-8"), "secret".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which is read back with getLocalPort to build
        // the URL; the socket listens on loopback only, with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // What the server saw on each connection: the request line, or "refused".
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    // Once server.close runs in the finally block, accept throws and the catch
                    // below returns, which ends this loop.
                    Socket s = server.accept();
                    // Each connection is served on its own thread and kept open for more requests.
                    Thread connection = new Thread(() -> {
                        try (Socket c = s) {
                            TlsServerProtocol p = new TlsServerProtocol(c.getInputStream(), c.getOutputStream());
                            try {
                                // Every identity gets the same verifier, so the handshake succeeds
                                // only for a client that knows "secret"; the identity itself is
                                // not compared with "alice".
                                p.accept(new SRPTlsServer(crypto, new TlsSRPIdentityManager() {
                                    public TlsSRPLoginParameters getLoginParameters(byte[] identity) {
                                        return new TlsSRPLoginParameters(identity, config, verifier, salt);
                                    }
                                }));
                            } catch (IOException e) {
                                // A failed handshake is recorded as "refused", and the
                                // try-with-resources closes the socket.
                                seen.add("refused");
                                return;
                            }
                            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
                            // Several requests can arrive on one connection: each request line is
                            // recorded, the header lines are read up to the blank line and
                            // dropped, and the same response is written.
                            for (String line; (line = in.readLine()) != null; ) {
                                seen.add(line);
                                while (!in.readLine().isEmpty()) {
                                }
                                // Content-Length 9 is the length of "<secure/>", so the client
                                // knows where the body ends and can send its next request on the
                                // same connection.
                                p.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n<secure/>".getBytes("UTF-8"));
                            }
                        } catch (IOException e) {
                        }
                    });
                    // As a daemon, a connection the client leaves open does not keep the JVM alive
                    // after the test.
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.start();
        try {
            DataLayer dl = new DataLayer();
            URL url = dl.newURL("http://127.0.0.1:" + server.getLocalPort() + "/data");
            dl.putProperty("username", "alice");
            dl.putProperty("password", "wrong");
            try {
                // With the wrong password the SRP handshake fails, so get must throw
                // JradException.
                dl.get(url);
                fail();
            } catch (JradException expected) {
            }
            dl.putProperty("password", "secret");
            // get returns the parsed response, whose root element here is "secure".
            assertEquals("secure", ((Element) dl.get(url)).getTagName());
            // HttpClient may try the refused handshake more than once.
            assertTrue(seen.remove("refused"));
            // After at least one "refused" has been removed, any retries are dropped as well,
            // leaving only what was served.
            seen.removeAll(Arrays.asList("refused"));
            // Exactly one request line means that only the right password got past the handshake.
            assertEquals(Arrays.asList("GET /data HTTP/1.1"), seen);

            // The open connection with alice's right password serves no one with other credentials.
            DataLayer other = new DataLayer();
            other.putProperty("username", "alice");
            other.putProperty("password", "wrong");
            try {
                other.get(url);
                fail();
            } catch (JradException expected) {
            }
            try {
                // A DataLayer with no username or password set is refused as well.
                new DataLayer().get(url);
                fail();
            } catch (JradException expected) {
            }
        } finally {
            server.close();
            // The join is bounded at 10 seconds, so an accepting thread that does not stop cannot
            // hang the build.
            thread.join(10000);
        }
    }
}
