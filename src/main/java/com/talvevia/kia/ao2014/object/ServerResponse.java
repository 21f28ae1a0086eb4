/*
 * Holds the outcome of one HTTP request: the status code, the raw response body as text and any
 * exception that was caught. The body is parsed again on every call to the JSON helpers rather
 * than cached. The error helpers read the body through getJsonResponse, so a body that is not a
 * JSON object counts as having no error. Success and failure are judged by comparing the status
 * code with HTTP 200.
 */
package com.talvevia.kia.ao2014.object;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
    private int statusCode;
    private String message;
    private Exception exception;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(final Exception exception) {
        this.exception = exception;
    }

    public boolean isExceptionThrown() {
        // An exception counts only when one was stored and the status is not 200, so an exception
        // recorded alongside a 200 status is ignored here.
        return exception != null && statusCode != HttpURLConnection.HTTP_OK;
    }

    public boolean isSuccessful() {
        return statusCode > 0 && statusCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Returns true if the JSON response contains an error message. False if otherwise or the response is not a JSON
     * object.
     */
    public boolean isErrorMessageReturned() {
        boolean errorReturned = false;

        final JSONObject obj = getJsonResponse();

        if (obj != null) {
            errorReturned = obj.has("error");
        }

        return errorReturned;
    }

    /**
     * Gets the error message from the JSON response. Null if no message.
     */
    public String getErrorMessage() {
        String errorMsg = null;

        final JSONObject obj = getJsonResponse();

        if (obj != null) {
            // optString gives an empty string when the key is absent, so null comes back only when
            // getJsonResponse returned null.
            errorMsg = obj.optString("error");
        }

        return errorMsg;
    }

    /**
     * Retrieves the integer response, or -1 if there is no message or it is empty.
     */
    public int getIntResponse() {
        Integer response = null;
        if (message == null || message.isEmpty()) {
            response = -1;
        } else {
            // Text that is not a whole integer, such as "ok", makes parseInt throw
            // NumberFormatException to the caller.
            response = Integer.parseInt(message);
        }

        return response;
    }

    public JSONObject getJsonResponse() {
        JSONObject response = null;

        if (message != null) {
            // Text such as "OK" or "[1,2]" yields an empty object rather than null; null is
            // returned only for a null message or when parsing below fails.
            if (message.isEmpty() || !message.startsWith("{")) {
                response = new JSONObject();
            } else {
                try {
                    response = new JSONObject(message);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    public JSONArray getJsonArrayResponse() {
        JSONArray response = null;

        if (message != null) {
            // Same rule as getJsonResponse: non-array text gives an empty array, and null comes
            // only from a null message or a parse failure.
            if (message.isEmpty() || !message.startsWith("[")) {
                response = new JSONArray();
            } else {
                try {
                    response = new JSONArray(message);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }
}
