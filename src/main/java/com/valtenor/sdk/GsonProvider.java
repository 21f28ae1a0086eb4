/*
 * Lazily builds one Gson instance with Date serializer and deserializer adapters registered, and
 * returns that same instance on later calls.
 */
package com.valtenor.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

final class GsonProvider {

    private static Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, DateTypeAdapters.serializer)
                    .registerTypeAdapter(Date.class, DateTypeAdapters.deserializer)
                    .create();
        }
        return gson;
    }
}
