package com.zallavik.internal.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

// @JsonAdapter makes it null-safe: a null leaves the long field at 0.
public class ConsumptionAdapter extends TypeAdapter<Long> {
    @Override
    public void write(JsonWriter out, Long value) throws IOException {
        out.value(value);
    }

    @Override
    public Long read(JsonReader in) throws IOException {
        return ConsumptionDomain.saturate(in.nextLong());
    }
}
