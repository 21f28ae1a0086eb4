// Stand-in for Restlet's org.restlet.engine.connector.HttpClientHelper: the connector helper
// registered with the Engine (requests go over java.net.HttpURLConnection in ClientResource).
package org.restlet.engine.connector;

import org.restlet.Client;

public class HttpClientHelper {

    private final Client client;

    public HttpClientHelper(Client client) {
        this.client = client;
    }

    public Client getHelped() {
        return client;
    }
}
