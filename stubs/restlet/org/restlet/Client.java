// Stand-in for Restlet's org.restlet.Client: names the protocol of the connector that a
// ClientResource sends its requests through (the HTTP work is done by ClientResource).
package org.restlet;

import org.restlet.data.Protocol;

public class Client {

    private final Protocol protocol;

    public Client(Protocol protocol) {
        this.protocol = protocol;
    }

    public Protocol getProtocol() {
        return protocol;
    }
}
