/*
 * Writes feature-to-count maps as a JSON object and reads them back into a HashMap, clamping every
 * count into the consumption range.
 */
package com.zallavik.internal.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConsumptionMapAdapter extends TypeAdapter<Map<String, Long>> {
    @Override
    public void write(JsonWriter out, Map<String, Long> value) throws IOException {
        out.beginObject();
        for (Map.Entry<String, Long> entry : value.entrySet()) {
            out.name(entry.getKey()).value(entry.getValue());
        }
        out.endObject();
    }

    @Override
    public Map<String, Long> read(JsonReader in) throws IOException {
        Map<String, Long> result = new HashMap<>();
        in.beginObject();
        while (in.hasNext()) {
            // A stored count of 2^60 comes back as 2^53 - 1, and a repeated key keeps its last
            // value.
            result.put(in.nextName(), ConsumptionDomain.saturate(in.nextLong()));
        }
        in.endObject();
        return result;
    }
}
