// Stand-in for Restlet's org.restlet.engine.header.Header: one HTTP request header.
package org.restlet.engine.header;

public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
