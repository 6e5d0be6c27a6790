/*
 * Builds a CheckResponse from one flat JSON object: it decodes the object once as LicenseData and
 * reads the three flags by name.
 */
package com.zallavik.internal.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zallavik.LicenseData;
import com.zallavik.dto.CheckResponse;

import java.lang.reflect.Type;

// A check answer carries the license data's fields at its top level beside its three flags.
public class CheckResponseAdapter implements JsonDeserializer<CheckResponse> {
    @Override
    public CheckResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsJsonObject throws if the answer is not an object, such as an array.
        JsonObject object = json.getAsJsonObject();
        return CheckResponse.builder()
            .data(context.deserialize(json, LicenseData.class))
            .expired(flag(object, "expired"))
            .licenseActive(flag(object, "license_active"))
            .licenseEnabled(flag(object, "license_enabled"))
            .build();
    }

    /**
     * Each flag is required. A missing one throws JsonParseException, so an answer lacking
     * license_active is refused instead of defaulting to false.
     */
    private static boolean flag(JsonObject object, String name) {
        if (!object.has(name)) {
            throw new JsonParseException("Not a check response: missing " + name);
        }
        return object.get(name).getAsBoolean();
    }
}
