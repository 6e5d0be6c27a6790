/*
 * Tests how a License survives the Gson built by JsonSerialization.createGson and how a stored
 * server response is checked against a signature. Each test builds a configuration trusting the
 * public half of one shared RSA key pair, signs response text with the private half, then either
 * saves the license through LicenseRepository or serializes it and reads it back. The tests expect
 * correct signatures to load and tampered, missing or forged ones to raise ZallaVikException. A
 * last test covers removeJsonFields on raw JSON text.
 */
package com.zallavik.utils;

import com.google.gson.JsonParseException;
import com.zallavik.License;
import com.zallavik.LicenseData;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.dto.CheckResponse;
import com.zallavik.internal.services.LicenseRepository;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

// License data is written with single quotes, which Gson reads leniently.
class JsonSerializationTest {
    /**
     * Generated once for the class, so every configuration trusts the same public key that sign
     * uses.
     */
    private static KeyPair keys;

    /**
     * Gives each test a new directory, so the license.json a test saves cannot reach another test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void generateServerKeys() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // The signature covers the exact UTF-8 bytes of the string, so changing even one character
        // of the response breaks it.
        return Base64Codec.encodeToString(signer.sign());
    }

    private ZallaVikConfiguration config(boolean forceSignatureV2Check) {
        // The flag is passed through unchanged: the tests pass true when a signed response is
        // loaded. The tamper case passes false yet still expects an exception.
        return ZallaVikConfiguration.builder().forceSignatureV2Check(forceSignatureV2Check)
            .publicKey(Base64Codec.encodeToString(keys.getPublic().getEncoded()))
            .licenseFile(dir.resolve("license.json")).build();
    }

    private License.LicenseBuilder builder(ZallaVikConfiguration config) {
        // The local data allows 10 consumptions and 3 are used; KEY-1 is the key the bundle test
        // signs.
        return License.builder()
            .data(JsonSerialization.createGson(config).fromJson("{'license_type':'CONSUMPTION','max_consumptions':10}",
                LicenseData.class))
            .identity(LicenseIdentity.builder().licenseKey("KEY-1").build())
            .hardwareId("device-1")
            .localConsumptions(3);
    }

    private License load(ZallaVikConfiguration config, String serverResponse, String serverSignature) {
        var gson = JsonSerialization.createGson(config);
        var license = builder(config).serverResponse(serverResponse).serverSignature(serverSignature).build();
        // The License is written with toJson and read back with the same Gson, so any exception
        // from checking the response surfaces from fromJson.
        return gson.fromJson(gson.toJson(license), License.class);
    }

    @Test
    void savedLicenseReadsBackWithTheSameCounts() throws Exception {
        var config = config(false);
        License license = builder(config).lastCheck(ZonedDateTime.now())
            .localFeatureConsumptions(new HashMap<>(Map.of("export", 2L))).build();
        // Reads the saved file's text directly rather than through the repository.
        new LicenseRepository(config).save(license);
        License loaded = JsonSerialization.createGson(config).fromJson(Files.readString(config.getLicenseFile()), License.class);
        assertEquals(3, loaded.getLocalConsumptions());
        assertEquals(Map.of("export", 2L), loaded.getLocalFeatureConsumptions());
        assertEquals(10, loaded.getMaxConsumptions());
        // ZonedDateTime.equals also compares zone and offset, so the saved time must keep them,
        // not just the instant.
        assertEquals(license.getLastCheck(), loaded.getLastCheck());
    }

    @Test
    void signedServerResponseLoadsAndATamperedOrMissingOneDoesNot() throws Exception {
        String response = "{'license_type':'CONSUMPTION','max_consumptions':50,"
            + "'expired':false,'license_active':true,'license_enabled':true}";
        License loaded = load(config(true), response, sign(response));
        // 50 comes from the signed response, not the 10 in the local data, while the local count
        // of 3 is kept.
        assertEquals(50, loaded.getMaxConsumptions());
        assertEquals(3, loaded.getLocalConsumptions());
        // The signature was made over the text with 50, so the text with 99 must not verify.
        assertThrows(ZallaVikException.class, () -> load(config(false), response.replace("50", "99"), sign(response)));
        assertThrows(ZallaVikException.class, () -> load(config(true), null, null));
    }

    @Test
    void serverResponseThatIsNoCheckAnswerIsReadAsLicenseData() throws Exception {
        String response = "{'license_type':'CONSUMPTION','max_consumptions':70,'expired':false}";
        // The test expects this body to be rejected as a CheckResponse, yet load below still
        // accepts it and takes 70 from it.
        assertThrows(JsonParseException.class,
            () -> JsonSerialization.createGson(config(false)).fromJson(response, CheckResponse.class));
        assertEquals(70, load(config(true), response, sign(response)).getMaxConsumptions());
    }

    @Test
    void bundleActivatedLicenseIsCheckedByItsLicenseSignature() throws Exception {
        String response = "{'bundle_activated':true,'license_signature':'" + sign("KEY-1") + "'}";
        // The outer signature "unused" is not a signature at all, so loading succeeds only through
        // the embedded signature over KEY-1.
        assertTrue(load(config(true), response, "unused").getData().isBundleActivated());
        String forged = "{'bundle_activated':true,'license_signature':'" + sign("KEY-2") + "'}";
        // A correct outer signature does not help: the embedded signature covers KEY-2, not the
        // license's KEY-1.
        assertThrows(ZallaVikException.class, () -> load(config(true), forged, sign(forged)));
    }

    @Test
    void removeJsonFieldsDropsAFirstMiddleAndLastField() {
        // The value of b holds an escaped quote, so removal must not end b's value there.
        String json = "{\"a\":\"1\",\"b\":\"x \\\" y\",\"c\":\"3\"}";
        // Removing the first field drops the comma after it; removing c drops the comma before it.
        assertEquals("{\"b\":\"x \\\" y\",\"c\":\"3\"}", JsonSerialization.removeJsonFields(json, "a"));
        assertEquals("{\"a\":\"1\",\"c\":\"3\"}", JsonSerialization.removeJsonFields(json, "b"));
        assertEquals("{\"a\":\"1\",\"b\":\"x \\\" y\"}", JsonSerialization.removeJsonFields(json, "c"));
    }
}
