/*
 * Reads an air-gapped answer by decoding the whole JSON object as LicenseData, so the data fields
 * sit at the top level rather than under a key.
 */
package com.zallavik.internal.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.zallavik.LicenseData;
import com.zallavik.dto.AirGapResponse;

import java.lang.reflect.Type;

public class AirGapAdapter implements JsonDeserializer<AirGapResponse> {
    @Override
    public AirGapResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return AirGapResponse.builder().data(context.deserialize(json, LicenseData.class)).build();
    }
}
