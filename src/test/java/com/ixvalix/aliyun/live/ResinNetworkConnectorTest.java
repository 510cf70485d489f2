/*
 * Checks ResinNetworkConnector against a local JDK HttpServer whose handler echoes the request
 * method and the X-Trace header as the body. For both GET and POST, the test reads the status, a
 * response header and the body in 4-byte chunks. It then checks that a 404 and a refused
 * connection both give -1 from readData, and that the refused connection gives a null header.
 */
package com.ixvalix.aliyun.live;

import com.aliyun.maliang.android.libresin.common.ResinNetworkConnector;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ResinNetworkConnectorTest {

    @Test
    public void connectsReadsTheBodyAndReleasesOnAnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Trace"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-kind", "model");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            for (String method : new String[]{"GET", "POST"}) {
                ResinNetworkConnector connector = new ResinNetworkConnector(base + "/model");
                connector.addHeader("X-Trace", "t1");
                connector.connect(method);
                assertEquals(200, connector.getResponseCode());
                assertEquals("model", connector.getResponseHeader("X-kind"));
                // A 4-byte buffer forces several reads: "GET t1" is 6 bytes, read as 4 then 2, and
                // "POST t1" is 7 bytes, read as 4 then 3.
                connector.allocateBuffer(4);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The loop ends at the first non-positive return; after each read, only the first
                // n bytes of getBuffer are valid.
                for (int n; (n = connector.readData()) > 0; ) {
                    body.write(connector.getBuffer(), 0, n);
                }
                assertEquals(method + " t1", body.toString("UTF-8"));
                // Each loop pass releases its connector before the next pass builds a new one.
                connector.release();
            }
            ResinNetworkConnector missing = new ResinNetworkConnector(base + "/missing");
            missing.connect("GET");
            assertEquals(404, missing.getResponseCode());
            assertEquals(-1, missing.readData());
            // Port 1 on loopback normally has no listener, so the connection is refused; connect
            // does not throw, and the failure shows only through readData and getResponseHeader.
            ResinNetworkConnector refused = new ResinNetworkConnector("http://127.0.0.1:1/");
            refused.connect("GET");
            assertEquals(-1, refused.readData());
            assertNull(refused.getResponseHeader("X-kind"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
