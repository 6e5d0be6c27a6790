package com.zallavik.internal.services;

import com.zallavik.License;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.JsonSerialization;

import java.io.IOException;
import java.nio.file.Files;

public class LicenseRepository {
    private final ZallaVikConfiguration config;

    public LicenseRepository(ZallaVikConfiguration config) {
        this.config = config;
    }

    public void save(License license) {
        try {
            Files.writeString(config.getLicenseFile(), JsonSerialization.createGson(config).toJson(license));
        } catch (IOException ex) {
            throw new ZallaVikException("Error saving license to " + config.getLicenseFile(), ex);
        }
    }
}
