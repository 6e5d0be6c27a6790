/*
 * Posts consumption counts to the license server as JSON and checks locally that a license belongs
 * to this device. Both add methods go through post. It turns transport errors and any non-2xx
 * status into a ZallaVikException, so a caller sees an exception whenever the server did not
 * accept the count.
 */
package com.zallavik.internal.services;

import com.google.gson.Gson;
import com.zallavik.License;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

// Client of the licence server.
public class LicenseService {
    private final ZallaVikConfiguration config;
    /**
     * One client per service, reused for every request.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    public LicenseService(ZallaVikConfiguration config) {
        this.config = config;
    }

    public void addConsumption(LicenseIdentity identity, long consumptions) {
        // Map.of rejects null values, so a null license key fails here before any request is sent.
        post("/add_consumption", Map.of("license_key", identity.getLicenseKey(), "consumptions", consumptions));
    }

    public void addFeatureConsumption(LicenseIdentity identity, String featureCode, long consumptions) {
        post("/add_feature_consumption",
            Map.of("license_key", identity.getLicenseKey(), "feature", featureCode, "consumptions", consumptions));
    }

    private void post(String path, Map<String, Object> body) {
        var request = HttpRequest.newBuilder(URI.create(config.getServerUrl() + path))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body)))
            .build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException ex) {
            throw new ZallaVikException("Error reaching license server at " + config.getServerUrl() + path, ex);
        }
        // Integer division keeps the status class: 204 / 100 is 2 and passes, while 403 / 100 is 4
        // and throws with the response body.
        if (response.statusCode() / 100 != 2) {
            throw new ZallaVikException("License server answered " + response.statusCode() + ": " + response.body());
        }
    }

    public void checkLicenseLocal(License license) {
        if (!config.getHardwareId().equals(license.getHardwareId())) {
            throw new ZallaVikException("License is not activated on this device.");
        }
    }
}
