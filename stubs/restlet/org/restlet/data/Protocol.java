// Stand-in for Restlet's org.restlet.data.Protocol: the protocols the stand-in client speaks.
package org.restlet.data;

public final class Protocol {

    public static final Protocol HTTP = new Protocol("HTTP");
    public static final Protocol HTTPS = new Protocol("HTTPS");

    private final String name;

    private Protocol(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
