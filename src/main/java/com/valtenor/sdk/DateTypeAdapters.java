/*
 * Provides a Gson serializer and deserializer for Date that turn dates to and from the UTC text
 * form. Both must be registered on a Gson builder to take effect, and the class itself cannot be
 * instantiated.
 */
package com.valtenor.sdk;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Gson adapters for dates in the cloud API's UTC form, the same as the query parameters
 * (yyyy-MM-dd'T'HH:mm:ss'Z').
 */
final class DateTypeAdapters {

    static final JsonSerializer<Date> serializer = new JsonSerializer<Date>() {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // Sharing BCAccountManagerHelper.formatUtcDate keeps JSON bodies and query parameters
            // in one format.
            return new JsonPrimitive(BCAccountManagerHelper.formatUtcDate(src));
        }
    };

    static final JsonDeserializer<Date> deserializer = new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // SimpleDateFormat keeps mutable parse state, so a new one is built on each call
            // instead of being shared.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The quoted 'Z' is only a literal and carries no zone, so without this line the text
            // would be read in the device's default zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(json.getAsString());
            } catch (ParseException e) {
                // Gson reports a malformed date string as a JsonParseException, with the
                // ParseException as its cause.
                throw new JsonParseException(e);
            }
        }
    };

    private DateTypeAdapters() {
    }
}
