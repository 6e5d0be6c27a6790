/*
 * Parses a License, rebuilds its data from the embedded server response and checks the server
 * signature before returning it. A private Gson without a License adapter does the reflective
 * parsing, so deserialize never calls itself. The object goes through a JsonObject round trip so
 * the rebuilt data replaces the parsed one, keeping the original license signature when the
 * rebuilt data lacks one.
 */
package com.zallavik.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallavik.License;
import com.zallavik.LicenseData;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.api.AuthorizationService;
import com.zallavik.dto.AirGapResponse;
import com.zallavik.dto.CheckResponse;
import com.zallavik.internal.utils.AirGapAdapter;
import com.zallavik.internal.utils.CheckResponseAdapter;
import com.zallavik.internal.utils.ZonedDateTimeAdapter;
import com.zallavik.model.exceptions.ZallaVikException;

import java.lang.reflect.Type;
import java.time.ZonedDateTime;

public class LicenseDeserializer implements JsonDeserializer<License> {
    private final Gson gson;
    private final AuthorizationService authorizationService;
    /**
     * When set, a license without both a server signature and a server response is rejected
     * instead of accepted unchecked.
     */
    private final boolean forceSignatureV2Check;


    public LicenseDeserializer(ZallaVikConfiguration config) {
        this.forceSignatureV2Check = config.isForceSignatureV2Check();
        this.authorizationService = new AuthorizationService(config);
        this.gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter())
            .disableHtmlEscaping()
            .registerTypeAdapter(CheckResponse.class, new CheckResponseAdapter())
            .registerTypeAdapter(AirGapResponse.class, new AirGapAdapter())
            .serializeNulls()
            .create();
    }

    @Override
    public License deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
        {

        License license = gson.fromJson(json, License.class);

        try {
            var serverResponse = license.getServerResponse();
            var licenseData = deserializeLicenseData(license, serverResponse);

            // The JsonObject form lets the "data" member be swapped for the rebuilt license data
            // before the final parse.
            var licenseJsonObject = gson.fromJson(gson.toJson(license), JsonObject.class);
            var licenseDataJsonObject = gson.fromJson(gson.toJson(licenseData), JsonObject.class);
            // Data rebuilt from the server response may lack a signature, so the parsed license's
            // own signature is carried over; a null getData() throws here.
            if (licenseData.getLicenseSignature() == null || licenseData.getLicenseSignature().isEmpty()) {
                licenseDataJsonObject.addProperty("license_signature", license.getData().getLicenseSignature());
            }
            licenseJsonObject.add("data", licenseDataJsonObject);

            License result = gson.fromJson(gson.toJson(licenseJsonObject), License.class);

            var signature = result.getServerSignature();
            var dataToVerify = result.getServerResponse();
            if (result.getServerSignature() != null && result.getServerResponse() != null) {
                boolean isValid;
                // Bundle-activated licenses are checked against the license data and identity
                // rather than against the raw response text.
                if (licenseData.isBundleActivated()) {
                    isValid = authorizationService.checkSignature(licenseData, license.getIdentity());
                } else {
                    isValid = authorizationService.checkSignature(signature, dataToVerify);
                }

                if (!isValid) {
                    throw new ZallaVikException("data is not valid");
                }
            } else if (forceSignatureV2Check) {
                throw new ZallaVikException("data is not valid");
            }

            return result;
        } catch (Exception e) {
            // Every failure, including the invalid-signature rejections above, surfaces as a
            // ZallaVikException with no message or cause.
            throw new ZallaVikException();
        }
    }

    /**
     * A null or empty response returns the license's own data; otherwise it is read first as a
     * CheckResponse and, if that fails, directly as LicenseData, throwing only when both fail.
     */
    public LicenseData deserializeLicenseData(final License license, final String serverResponse) {
        if (serverResponse != null && !serverResponse.isEmpty()) {
            try {
                var checkResponse = gson.fromJson(serverResponse, CheckResponse.class);
                return License.createFromCheck(license, checkResponse).getData();
            } catch (Exception e1) {
                try {
                    return gson.fromJson(serverResponse, LicenseData.class);
                } catch (Exception e2) {
                    throw new ZallaVikException();
                }
            }
        } else {
            return license.getData();
        }
    }
}
