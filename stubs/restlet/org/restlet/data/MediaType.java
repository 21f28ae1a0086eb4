// Stand-in for Restlet's org.restlet.data.MediaType: the content type of a request or response.
package org.restlet.data;

public final class MediaType {

    public static final MediaType APPLICATION_JSON = new MediaType("application/json");

    private final String name;

    public MediaType(String name) {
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
