// Stand-in for Restlet's org.restlet.ext.json.JsonRepresentation: a JSON body.
package org.restlet.ext.json;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class JsonRepresentation extends Representation {

    public JsonRepresentation(JSONObject jsonObject) {
        super(jsonObject.toString(), MediaType.APPLICATION_JSON);
    }

    public JsonRepresentation(Representation representation) throws IOException {
        super(representation == null ? null : representation.getText(), MediaType.APPLICATION_JSON);
    }

    public JSONObject getJsonObject() throws JSONException {
        try {
            return new JSONObject(getText());
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }
}
