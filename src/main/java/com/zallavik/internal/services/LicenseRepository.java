/*
 * Persists a License as JSON to the configured license file, with the same Gson setup used to read
 * it back.
 */
package com.zallavik.internal.services;

import com.google.gson.Gson;
import com.zallavik.License;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.JsonSerialization;

import java.io.IOException;
import java.nio.file.Files;

public class LicenseRepository {
    private final ZallaVikConfiguration config;
    private final Gson gson;

    public LicenseRepository(ZallaVikConfiguration config) {
        this.config = config;
        this.gson = JsonSerialization.createGson(config);
    }

    public void save(License license) {
        try {
            // Files.writeString creates or truncates the file, so each save replaces the whole
            // previous content.
            Files.writeString(config.getLicenseFile(), gson.toJson(license));
        } catch (IOException ex) {
            throw new ZallaVikException("Error saving license to " + config.getLicenseFile(), ex);
        }
    }
}
