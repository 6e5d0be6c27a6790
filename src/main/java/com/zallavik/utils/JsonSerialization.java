/*
 * Builds the Gson instances used to read and write API data, with snake_case field names, custom
 * adapters and License parsing routed through LicenseDeserializer, and strips string-valued fields
 * from raw JSON text with regular expressions.
 */
package com.zallavik.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallavik.License;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.dto.AirGapResponse;
import com.zallavik.dto.CheckResponse;
import com.zallavik.internal.utils.AirGapAdapter;
import com.zallavik.internal.utils.CheckResponseAdapter;
import com.zallavik.internal.utils.ZonedDateTimeAdapter;

import java.time.ZonedDateTime;
import java.util.regex.Pattern;

public class JsonSerialization {

    private JsonSerialization() {
    }

    /**
     * Each call creates a new LicenseDeserializer, and with it a new AuthorizationService, from
     * the given config.
     */
    public static Gson createGson(ZallaVikConfiguration config) {
        return new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter())
            .disableHtmlEscaping()
            .registerTypeAdapter(CheckResponse.class, new CheckResponseAdapter())
            .registerTypeAdapter(AirGapResponse.class, new AirGapAdapter())
            .registerTypeAdapter(License.class, new LicenseDeserializer(config))
            .create();
    }

    /**
     * Removes the first match per name, and only fields whose value is a quoted string; for
     * {"a":"1","b":"2"} removing b gives {"a":"1"} and removing a gives {"b":"2"}, while an absent
     * name leaves the text unchanged.
     */
    public static String removeJsonFields(String json, String... fieldNames) {
        String result = json;

        for (String fieldName : fieldNames) {
            // Pattern.quote keeps the name literal, and the value part accepts escaped quotes such
            // as \" inside the string.
            String fieldPattern = "\"" + Pattern.quote(fieldName) + "\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"";
            // Removing the preceding comma first keeps the JSON valid when the field is not the
            // first member.
            String replaced = result.replaceFirst(",\\s*" + fieldPattern, "");

            if (replaced.equals(result)) {
                replaced = result.replaceFirst(fieldPattern + "\\s*,", "");
            }

            if (replaced.equals(result)) {
                // The bare removal only runs for a field with no comma on either side, which is
                // the only member of its object.
                replaced = result.replaceFirst(fieldPattern, "");
            }

            result = replaced;
        }

        return result;
    }


    /**
     * Identical to createGson except that null fields are written out as JSON null.
     */
    public static Gson createGsonSerializeNulls(ZallaVikConfiguration config) {
        return new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter())
            .disableHtmlEscaping()
            .registerTypeAdapter(CheckResponse.class, new CheckResponseAdapter())
            .registerTypeAdapter(AirGapResponse.class, new AirGapAdapter())
            .registerTypeAdapter(License.class, new LicenseDeserializer(config))
            .serializeNulls()
            .create();
    }
}
