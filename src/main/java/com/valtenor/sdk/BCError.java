/*
 * A status code and message pair. toString renders it as "code: message", so 404 with "Not found"
 * gives "404: Not found".
 */
package com.valtenor.sdk;

public class BCError {

    private Integer mStatusCode;
    private String  mMessage;

    public Integer getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(Integer value) {
        mStatusCode = value;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String value) {
        mMessage = value;
    }

    public BCError(Integer statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    @Override
    public String toString() {
        return mStatusCode.toString() + ": " + mMessage;
    }
}
