// Stand-in for Restlet's org.restlet.representation.Representation: a body as text with its media type.
package org.restlet.representation;

import java.io.IOException;

import org.restlet.data.MediaType;

public class Representation {

    private final String text;
    private final MediaType mediaType;

    public Representation(String text, MediaType mediaType) {
        this.text = text;
        this.mediaType = mediaType;
    }

    public String getText() throws IOException {
        return text;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public boolean isAvailable() {
        return text != null && !text.isEmpty();
    }
}
