// Stand-in for Restlet's org.restlet.resource.ClientResource: sends one HTTP request (GET, POST,
// PUT, DELETE) over java.net.HttpURLConnection with the headers kept in its request attributes,
// and keeps the response status and body. An error status does not throw; a request that cannot
// be sent at all throws UncheckedIOException and leaves status 1001.
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Client;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

/**
 * Error statuses come back as a normal result here, while Restlet's ClientResource throws
 * ResourceException for them by default.
 */
public class ClientResource {

    private static final String HEADERS = "org.restlet.http.headers";

    private final ConcurrentMap<String, Object> requestAttributes = new ConcurrentHashMap<>();
    private String reference;
    /**
     * This stub keeps and copies the connector but never sends through it, whereas Restlet routes
     * the request through it.
     */
    private Client next;
    private Status status;
    private Representation responseEntity;

    public ClientResource(String uri) {
        this.reference = uri;
    }

    /** A copy carrying the template's reference, client and request attributes (headers). */
    public ClientResource(ClientResource resource) {
        this.reference = resource.reference;
        this.next = resource.next;
        this.requestAttributes.putAll(resource.requestAttributes);
    }

    public void setNext(Client next) {
        this.next = next;
    }

    public ConcurrentMap<String, Object> getRequestAttributes() {
        return requestAttributes;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Status getStatus() {
        return status;
    }

    public Representation getResponseEntity() {
        return responseEntity;
    }

    public Representation get(MediaType mediaType) {
        return handle("GET", null, mediaType);
    }

    public Representation post(Object entity, MediaType mediaType) {
        return handle("POST", entity, mediaType);
    }

    public Representation put(Object entity, MediaType mediaType) {
        return handle("PUT", entity, mediaType);
    }

    public Representation delete(MediaType mediaType) {
        return handle("DELETE", null, mediaType);
    }

    private Representation handle(String method, Object entity, MediaType accepted) {
        status = null;
        responseEntity = null;
        HttpURLConnection connection = null;
        try {
            // Characters not allowed in a URI path (such as "<" in a token) are quoted, as a client library
            // does; the query is sent as given, its values already percent-encoded by the caller.
            URL url = new URL(reference);
            String query = url.getQuery() == null ? "" : "?" + url.getQuery();
            connection = (HttpURLConnection) new URL(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                    url.getPort(), url.getPath(), null, null) + query).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", accepted.getName());
            Object headers = requestAttributes.get(HEADERS);
            if (headers instanceof Series) {
                for (Object header : (Series<?>) headers) {
                    connection.setRequestProperty(((Header) header).getName(), ((Header) header).getValue());
                }
            }
            if (entity != null) {
                String text;
                MediaType type = accepted;
                if (entity instanceof Representation) {
                    text = ((Representation) entity).getText();
                    type = ((Representation) entity).getMediaType();
                } else {
                    // Restlet turns other objects into a body through its converter service rather
                    // than with toString.
                    text = entity.toString();
                }
                byte[] body = text.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type.getName() + "; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readAll(in);
            String contentType = connection.getContentType();
            status = new Status(code);
            responseEntity = new Representation(text,
                    contentType == null ? null : new MediaType(contentType.split(";")[0].trim()));
            return responseEntity;
        } catch (IOException e) {
            status = Status.CONNECTOR_ERROR_COMMUNICATION;
            // Restlet sets this status and then throws ResourceException rather than
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            status = Status.CONNECTOR_ERROR_COMMUNICATION;
            throw new IllegalArgumentException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
