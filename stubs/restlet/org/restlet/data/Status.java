// Stand-in for Restlet's org.restlet.data.Status: the HTTP status of a response (1001 when the
// connection itself failed).
package org.restlet.data;

public final class Status {

    public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401);
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404);
    public static final Status CONNECTOR_ERROR_COMMUNICATION = new Status(1001);

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && ((Status) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
