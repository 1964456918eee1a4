/*
 * Runs a com.sun HttpServer on a free local port whose handler records every request and answers
 * by path, compressing some replies with gzip or deflate and returning 403 or 404 for others.
 * Tests drive DataLayer's http, xdb and rawxdb schemes against it and check the decoded replies,
 * the methods, paths and bodies the server saw, and how failing statuses surface. seen is written
 * on server threads and read by the test, hence the synchronized list. The two latches let the
 * test hold a /slow request open, abort it, and then release the handler.
 */
package com.dorrenex.jrad.dataman;

import static org.junit.Assert.*;

import com.dorrenex.jrad.JradException;
import com.dorrenex.jrad.protocol.BadResultException;
import com.dorrenex.jrad.protocol.Protocol;
import com.dorroto.dom.DOMAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataLayerHttpTest {
    private HttpServer server;
    private int port;
    /** What the server received: "METHOD raw-path [Accept-Encoding] body". */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down when the /slow request reaches the handler, so the test aborts only once a
     * request is really in flight.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    /**
     * Holds the /slow handler open until the test or stopServer counts it down, or 10 seconds
     * pass.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below; a backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing the latch first lets a waiting /slow handler return rather than sit out its 10
        // seconds.
        slowRelease.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getRawPath();
        // The XML declaration and the whitespace after it are stripped, so recorded bodies compare
        // as bare elements.
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8").replaceFirst("<\\?xml[^>]*>\\s*", "");
        // When the request has no Accept-Encoding header, getFirst returns null and the entry
        // shows "[null]".
        seen.add(ex.getRequestMethod() + " " + path + " [" + ex.getRequestHeaders().getFirst("Accept-Encoding") + "] " + body);
        int status = 200;
        String encoding = null;
        byte[] reply = new byte[0];
        try {
            // Only a GET of /doc gets the document; a PUT to /doc falls through to an empty 200
            // reply.
            if (path.equals("/doc") && ex.getRequestMethod().equals("GET")) {
                encoding = "gzip";
                reply = "<doc a='1'/>".getBytes("UTF-8");
            } else if (path.equals("/db/q%20a")) {
                encoding = "deflate";
                reply = "<q/>".getBytes("UTF-8");
            } else if (path.equals("/db/add")) {
                reply = "<ok/>".getBytes("UTF-8");
            } else if (path.equals("/raw")) {
                encoding = "gzip";
                reply = DataLayerFileTest.raw(DataLayerFileTest.RAW_ROWS);
            } else if (path.equals("/slow")) {
                slowArrived.countDown();
                // After the wait the handler sends an empty 200 reply.
                slowRelease.await(10, TimeUnit.SECONDS);
            } else if (path.equals("/gone")) {
                status = 404;
            } else if (path.equals("/secret")) {
                status = 403;
            }
        } catch (Exception e) {
            // The handler may throw only IOException, but await and raw can throw checked
            // exceptions of other kinds, so they are wrapped.
            throw new java.io.IOException(e);
        }
        if (encoding != null) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (OutputStream out = encoding.equals("gzip") ? new GZIPOutputStream(packed) : new DeflaterOutputStream(packed)) {
                out.write(reply);
            }
            reply = packed.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", encoding);
        }
        // A length of -1 tells HttpExchange that no body follows; writing the empty array
        // afterwards sends nothing.
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private URL url(DataLayer dl, String scheme, String path) throws Exception {
        return dl.newURL(scheme + "://127.0.0.1:" + port + path);
    }

    private interface Call {
        void run() throws Exception;
    }

    /** The fault as XUI reads it: a JradException caused by a BadResultException with the status. */
    private static void assertStatus(int status, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (JradException ex) {
            assertEquals(status, ((BadResultException) ex.getCause()).getStatusCode());
        }
    }

    @Test
    public void httpAndXdbExchangeDocuments() throws Exception {
        DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
        factory.setNamespaceAware(true);
        // With deferred node expansion off, Xerces builds every node at parse time instead of on
        // first access.
        factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        DataLayer dl = new DataLayer(factory.newDocumentBuilder());

        Element doc = (Element) dl.get(url(dl, "http", "/doc"));
        assertEquals("1", doc.getAttribute("a"));
        // The xdb path is sent percent-encoded; the seen list below shows /db/q%20a.
        assertEquals("q", ((Element) dl.get(url(dl, "xdb", "/db/q a"))).getTagName());
        // XUI's documents are written through the adapter that their VDocument registers
        Document owner = doc.getOwnerDocument();
        // Registers an adapter for the document's DOM implementation before put and post write the
        // document.
        DOMAdapter.putAdapter(owner.getImplementation(), DOMAdapter.newAdapter(owner));
        dl.put(url(dl, "http", "/doc"), doc);
        Node[] ret = new Node[1];
        // The one-slot array receives the parsed reply, here the ok element.
        dl.post(url(dl, "xdb", "/db/add"), doc, ret);
        assertEquals("ok", ret[0].getNodeName());
        // The seen list shows an xdb remove arrives as a PUT with an empty body.
        dl.remove(url(dl, "xdb", "/doc"));
        // The é is sent as its UTF-8 bytes, percent-encoded, as %C3%A9.
        dl.remove(url(dl, "xdb", "/caf\u00e9"));
        assertStatus(404, () -> dl.get(url(dl, "http", "/gone")));
        assertStatus(403, () -> dl.put(url(dl, "xdb", "/secret"), doc));
        assertStatus(403, () -> dl.post(url(dl, "http", "/secret"), doc, null));

        // Every request carries Accept-Encoding "gzip, deflate", and the list order is the order
        // of the calls above.
        assertEquals(Arrays.asList(
            "GET /doc [gzip, deflate] ",
            "GET /db/q%20a [gzip, deflate] ",
            "PUT /doc [gzip, deflate] <doc a=\"1\"/>",
            "POST /db/add [gzip, deflate] <doc a=\"1\"/>",
            "PUT /doc [gzip, deflate] ",
            "PUT /caf%C3%A9 [gzip, deflate] ",
            "GET /gone [gzip, deflate] ",
            "PUT /secret [gzip, deflate] <doc a=\"1\"/>",
            "POST /secret [gzip, deflate] <doc a=\"1\"/>"), seen);
    }

    @Test
    public void rawXdbGivesAProxyOverItsRecords() throws Exception {
        DataLayer dl = new DataLayer();
        // The same records as in the file test, served gzipped over HTTP, give the same sorted
        // result.
        assertEquals("rows: 2 apple 1 pear", DataLayerFileTest.records(dl.get(url(dl, "rawxdb", "/raw"))));
        assertEquals(Arrays.asList("GET /raw [gzip, deflate] "), seen);
    }

    @Test
    public void cancelAndFlushReachThePooledConnection() throws Exception {
        DataLayer dl = new DataLayer();
        URL slow = dl.newURL("http://LOCALHOST:" + port + "/slow");
        Exception[] failure = new Exception[1];
        // The get blocks until it is aborted, so it runs on its own thread and hands any exception
        // back through the array.
        Thread get = new Thread(() -> {
            try {
                dl.get(slow);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        get.start();
        // Waits until the request has reached the handler, so the abort hits a connection that is
        // in use.
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        // XUI's cancel
        Protocol.newInstance("http").abortConnection(slow.getHost(), slow.getPort());
        // After the abort the blocked get must end within 10 seconds, failing with a
        // JradException.
        get.join(10000);
        assertFalse(get.isAlive());
        assertTrue(failure[0] instanceof JradException);
        slowRelease.countDown();

        // A finished request leaves its connection unlocked, so flushConnection drops it from the
        // pool, and the next request gets a new one.
        URL doc = dl.newURL("http://LOCALHOST:" + port + "/doc");
        dl.get(doc);
        Protocol.newInstance("http").flushConnection(doc.getHost(), doc.getPort());
        // No assertion follows: the test passes if this second get completes without throwing.
        dl.get(doc);
    }
}
