/*
 * Checks how RestApi reports answers that have no body, using a local HTTP server started per test
 * with a fixed status.
 */
package com.talvevia.kia.ao2014.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestApiTest {

    private HttpServer server;

    /** A server answering every request with the status and no body. */
    private void serve(final int status) throws Exception {
        // Port 0 lets the system pick a free loopback port; the actual port is read back when the
        // property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // RestApi reads the server base URL from this property.
        System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // Cleared so that later test classes do not target a stopped server.
        System.clearProperty(Services.SERVER_PROPERTY);
        server.stop(0);
    }

    @Test
    public void anErrorWithAnEmptyBodyComesBackWithItsStatusAndException() throws Exception {
        serve(500);
        ServerResponse response = RestApi.doGet(Services.Api.MESSAGE, null);
        assertEquals(500, response.getStatusCode());
        assertNotNull(response.getException());
    }

    @Test
    public void anEmptyBodyReadsAsNoInteger() throws Exception {
        serve(200);
        // An empty 200 body yields -1 rather than an exception.
        assertEquals(-1, RestApi.doGet(Services.Api.MESSAGE, null).getIntResponse());
    }
}
