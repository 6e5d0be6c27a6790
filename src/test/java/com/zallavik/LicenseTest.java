/*
 * Exercises License against a license file in a JUnit temp directory. It covers counting with
 * limits, overages and delta rules, saving pending counts, syncing them, local checks and the
 * expiry flags from a remote check. Most tests point the service at localhost:1, so a real request
 * would fail; only the sync test starts an HTTP server. saved() reads the file back through the
 * same Gson setup.
 */
package com.zallavik;

import com.sun.net.httpserver.HttpServer;
import com.zallavik.dto.CheckResponse;
import com.zallavik.internal.services.LicenseRepository;
import com.zallavik.internal.services.LicenseService;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.Product;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.model.exceptions.validation.ClientValidationException;
import com.zallavik.model.exceptions.validation.ConsumptionException;
import com.zallavik.model.exceptions.validation.LicenseExpiredException;
import com.zallavik.stubs.LicenseServerStandIn;
import com.zallavik.utils.JsonSerialization;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

// License data is written with single quotes, which Gson reads leniently.
class LicenseTest {
    /**
     * Feature export allows 5 uses; the license itself allows 10.
     */
    private static final String FEATURE_DATA = "{'license_type':'CONSUMPTION','max_consumptions':10,'product_features':"
        + "[{'code':'export','consumption_feature':true,'max_consumption':5}]}";

    @TempDir
    Path dir;

    /**
     * Every configuration names device-1 and the same license.json, so saved() sees whatever any
     * license wrote.
     */
    private ZallaVikConfiguration config(String serverUrl) {
        return ZallaVikConfiguration.builder().serverUrl(serverUrl).hardwareId("device-1")
            .licenseFile(dir.resolve("license.json")).build();
    }

    /**
     * Returns the builder rather than a License, so a test can swap the hardware id, product,
     * counters or service before build().
     */
    private License.LicenseBuilder builder(ZallaVikConfiguration config, String data) {
        return License.builder()
            .data(JsonSerialization.createGson(config).fromJson(data, LicenseData.class))
            .identity(LicenseIdentity.builder().licenseKey("KEY-1").build())
            .hardwareId("device-1")
            .repository(new LicenseRepository(config))
            .service(new LicenseService(config));
    }

    private License license(String data) {
        return builder(config("http://localhost:1"), data).build();
    }

    private License saved() throws IOException {
        var config = config("http://localhost:1");
        return JsonSerialization.createGson(config).fromJson(Files.readString(config.getLicenseFile()), License.class);
    }

    private static String inDays(int days) {
        // The extra hour keeps the truncated day count stable while the test runs: 10 days plus an
        // hour is still 10 whole days, and -3 days minus an hour is still -3.
        return ZonedDateTime.now().plusDays(days).plusHours(days > 0 ? 1 : -1).toString();
    }

    @Test
    void increaseConsumptionSavesTheNewCount() throws IOException {
        License license = license("{'license_type':'CONSUMPTION','max_consumptions':10,'total_consumptions':4}");
        license.increaseConsumption(3);
        // Four used plus 3 gives 7, but the file holds only the 3 not yet sent to the server.
        assertEquals(7, license.getTotalConsumptions());
        assertEquals(3, saved().getLocalConsumptions());
    }

    @Test
    void increaseFeatureConsumptionSavesTheNewCount() throws IOException {
        License license = license(FEATURE_DATA);
        license.increaseFeatureConsumption("export", 2);
        // The overload without a count adds one, so the saved pending count is 2 + 1 = 3.
        license.increaseFeatureConsumption("export");
        assertEquals(Map.of("export", 3L), saved().getLocalFeatureConsumptions());
    }

    @Test
    void syncRefusedByTheServerKeepsTheCountsPending() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back below with getAddress().
        HttpServer server = LicenseServerStandIn.start(0);
        try {
            License license = builder(config("http://localhost:" + server.getAddress().getPort()), FEATURE_DATA).build();
            license.increaseConsumption(2);
            license.increaseFeatureConsumption("export", 1);
            // The refusal must name status 403 and the license key. Both pending counts must stay
            // as they were so a later sync can resend them.
            var refusal = assertThrows(ZallaVikException.class, license::syncConsumptions);
            assertTrue(refusal.getMessage().contains("403"), refusal.getMessage());
            assertTrue(refusal.getMessage().contains("/add_consumption for license key KEY-1"), refusal.getMessage());
            assertEquals(2, license.getLocalConsumptions());
            assertEquals(Map.of("export", 1L), license.getLocalFeatureConsumptions());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void syncSendsOnlyFeatureCountsOfANonConsumptionLicenseThenClearsAndSaves() throws IOException {
        var config = config("http://localhost:1");
        List<String> calls = new ArrayList<>();
        // A PERPETUAL license with pending counts preset through the builder; the anonymous
        // service records calls instead of posting them.
        License license = builder(config, "{'license_type':'PERPETUAL'}")
            .localConsumptions(3)
            .localFeatureConsumptions(new HashMap<>(Map.of("export", 2L)))
            .service(new LicenseService(config) {
                @Override
                public void addConsumption(LicenseIdentity identity, long consumptions) {
                    calls.add("license " + consumptions);
                }

                @Override
                public void addFeatureConsumption(LicenseIdentity identity, String featureCode, long consumptions) {
                    calls.add(featureCode + " " + consumptions);
                }
            })
            .build();
        license.syncConsumptions();
        // Only the feature count is sent, not the 3 license-level units of a non-consumption
        // license. Yet those are cleared too, and the cleared counters are saved.
        assertEquals(List.of("export 2"), calls);
        assertEquals(0, saved().getLocalConsumptions());
        assertTrue(saved().getLocalFeatureConsumptions().isEmpty());
    }

    @Test
    void localCheckHoldsForThisDeviceWithinValidity() {
        License license = license("{'valid_until':'" + inDays(10) + "'}");
        license.localCheck();
        assertFalse(license.isExpired());
        assertEquals(10, license.daysRemaining());
        // Same empty data, but the license claims device-2 while the configuration says device-1,
        // so the local check throws.
        License otherDevice = builder(config("http://localhost:1"), "{}").hardwareId("device-2").build();
        assertThrows(ZallaVikException.class, otherDevice::localCheck);
        License expired = license("{'valid_until':'" + inDays(-3) + "'}");
        assertTrue(expired.isExpired());
        assertEquals(-3, expired.daysRemaining());
        // Three days past the end date, localCheck throws the expiry-specific exception.
        assertThrows(LicenseExpiredException.class, expired::localCheck);
    }

    /**
     * The remote flags are ignored until remoteExpired is set: with active false and remoteExpired
     * unset, the license is still valid. Once remoteExpired is false, it counts as expired if
     * inactive or disabled. With remoteExpired true, it is expired whatever the other flags say.
     */
    @Test
    void isExpiredConsultsTheRemoteFlagsOnceChecked() {
        License license = license("{'valid_until':'" + inDays(10) + "'}");
        license.setActive(false);
        assertFalse(license.isExpired());
        license.setRemoteExpired(false);
        assertTrue(license.isExpired());
        license.setActive(true);
        assertFalse(license.isExpired());
        license.setEnabled(false);
        assertTrue(license.isExpired());
        license.setEnabled(true);
        license.setRemoteExpired(true);
        assertTrue(license.isExpired());
    }

    @Test
    void statusOfProductOfflineActivationAndLastCheck() {
        License license = license("{'product_details':{'code':'from-data'}}");
        assertEquals("from-data", license.getProduct().getCode());
        Product own = Product.builder().code("own").build();
        // A product set on the builder wins over product_details in the data.
        assertSame(own, builder(config("http://localhost:1"), "{'product_details':{}}").product(own).build().getProduct());
        assertFalse(license.isOfflineActivated());
        // Either an offline signature or the air-gapped flag marks offline activation.
        assertTrue(license("{'offline_signature':'signature'}").isOfflineActivated());
        assertTrue(license("{'air_gapped':true}").isOfflineActivated());
        license.setLastCheck(ZonedDateTime.now().minusHours(47));
        // 47 hours ago counts as 1 whole day, since the count truncates.
        assertEquals(1, license.daysPassedSinceLastCheck());
    }

    @Test
    void createFromCheckTakesTheAnswerAndStartsTheCountersEmpty() {
        License stored = license(FEATURE_DATA);
        stored.increaseConsumption(2);
        stored.increaseFeatureConsumption("export", 1);
        CheckResponse check = JsonSerialization.createGson(config("http://localhost:1")).fromJson("{'license_type':"
            + "'CONSUMPTION','max_consumptions':50,'expired':false,'license_active':false,'license_enabled':true}",
            CheckResponse.class);
        // The stored license had 2 and 1 pending. The new one keeps the same identity object but
        // starts with both counters empty.
        License license = License.createFromCheck(stored, check);
        assertEquals(50, license.getMaxConsumptions());
        // The order is remoteExpired, active, enabled, matching expired false, license_active
        // false and license_enabled true.
        assertEquals(List.of(false, false, true), List.of(license.getRemoteExpired(), license.getActive(), license.getEnabled()));
        assertEquals(0, license.getLocalConsumptions());
        assertTrue(license.getLocalFeatureConsumptions().isEmpty());
        assertSame(stored.getIdentity(), license.getIdentity());
    }

    @Test
    void licenseLimitAndOverages() {
        License license = license("{'license_type':'CONSUMPTION','max_consumptions':10,'total_consumptions':4}");
        // 4 + 7 = 11 exceeds 10 and throws, while 4 + 6 = 10 is allowed, so the limit is
        // inclusive.
        assertThrows(ConsumptionException.class, () -> license.increaseConsumption(7));
        license.increaseConsumption(6);
        assertEquals(10, license.getTotalConsumptions());
        License capped = license("{'license_type':'CONSUMPTION','max_consumptions':10,'allow_overages':true,'max_overages':2}");
        // With 2 overages, 12 of 10 is allowed and a 13th throws.
        capped.increaseConsumption(12);
        assertThrows(ConsumptionException.class, capped::increaseConsumption);
        // Overages without max_overages, or unlimited consumptions, accept 1000 here.
        license("{'license_type':'CONSUMPTION','max_consumptions':10,'allow_overages':true}").increaseConsumption(1000);
        license("{'license_type':'CONSUMPTION','max_consumptions':1,'allow_unlimited_consumptions':true}")
            .increaseConsumption(1000);
    }

    @Test
    void licenseDeltaRules() {
        License license = license("{'license_type':'CONSUMPTION','max_consumptions':10}");
        license.increaseConsumption(0);
        // A zero delta changes nothing, not even the file, because no save happens.
        assertFalse(Files.exists(dir.resolve("license.json")));
        assertThrows(ClientValidationException.class, () -> license.increaseConsumption(-1));
        License negative = license("{'license_type':'CONSUMPTION','allow_negative_consumptions':true}");
        // Negative deltas need allow_negative_consumptions; with it, the total drops below zero to
        // -2.
        negative.increaseConsumption(-2);
        assertEquals(-2, negative.getTotalConsumptions());
        assertThrows(ZallaVikException.class, () -> license("{'license_type':'PERPETUAL'}").increaseConsumption(1));
    }

    @Test
    void featureLimitAndOverages() {
        License license = license("{'license_type':'CONSUMPTION','product_features':["
            + "{'code':'export','consumption_feature':true,'max_consumption':5,'total_consumptions':1},"
            + "{'code':'capped','consumption_feature':true,'max_consumption':5,'allow_overages':true,'max_overages':1},"
            + "{'code':'uncapped','consumption_feature':true,'allow_overages':true},"
            + "{'code':'unlimited','consumption_feature':true,'allow_unlimited_consumptions':true},"
            + "{'code':'print'}]}");
        // Unknown codes, features without consumption_feature and negative feature deltas are all
        // client errors.
        assertThrows(ClientValidationException.class, () -> license.increaseFeatureConsumption("unknown"));
        assertThrows(ClientValidationException.class, () -> license.increaseFeatureConsumption("print"));
        assertThrows(ClientValidationException.class, () -> license.increaseFeatureConsumption("export", -1));
        // export has 1 used: 1 + 5 = 6 exceeds 5 and throws, while 1 + 4 = 5 fits.
        assertThrows(ConsumptionException.class, () -> license.increaseFeatureConsumption("export", 5));
        license.increaseFeatureConsumption("export", 4);
        // capped takes 5 plus 1 overage, so 6 fits and a 7th throws.
        license.increaseFeatureConsumption("capped", 6);
        assertThrows(ConsumptionException.class, () -> license.increaseFeatureConsumption("capped"));
        license.increaseFeatureConsumption("uncapped", 1000);
        license.increaseFeatureConsumption("unlimited", 1000);
    }
}
