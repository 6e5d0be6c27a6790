/*
 * Runs the library against a live license server. It builds a configuration whose hardware id is
 * this host's name and whose license file is a fresh temp file, then turns a canned check answer
 * into a License. It consumes 3 units and 2 of feature export offline, then reads the saved file
 * back and tries to sync. The tests expect pending counts to survive a refused sync, so the last
 * line shows what is still left to send.
 */
import com.zallavik.License;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.dto.CheckResponse;
import com.zallavik.internal.services.LicenseRepository;
import com.zallavik.internal.services.LicenseService;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.JsonSerialization;

import java.net.InetAddress;
import java.nio.file.Files;

// Usage: java -cp "target/classes:target/dependency/*" examples/Example.java <license server URL>
public class Example {
    public static void main(String[] args) throws Exception {
        var config = ZallaVikConfiguration.builder()
            .serverUrl(args[0])
            .hardwareId(InetAddress.getLocalHost().getHostName())
            .licenseFile(Files.createTempFile("license", ".json"))
            .build();
        var gson = JsonSerialization.createGson(config);
        // Flat JSON: the license data fields sit beside the three flags, which is the shape
        // CheckResponseAdapter reads, and it throws if a flag is missing.
        CheckResponse check = gson.fromJson("{\"license_type\": \"CONSUMPTION\", \"max_consumptions\": 10,"
            + " \"total_consumptions\": 4, \"product_features\": [{\"code\": \"export\", \"consumption_feature\": true,"
            + " \"max_consumption\": 5}], \"expired\": false, \"license_active\": true, \"license_enabled\": true}",
            CheckResponse.class);
        License stored = License.builder()
            .identity(LicenseIdentity.builder().licenseKey("DEMO-KEY").build())
            .hardwareId(config.getHardwareId())
            .repository(new LicenseRepository(config))
            .service(new LicenseService(config))
            .build();
        // The tests expect the new license to keep stored's identity, take its limits and flags
        // from the check, and start with empty local counters.
        License license = License.createFromCheck(stored, check);

        license.localCheck();
        license.increaseConsumption(3);
        license.increaseFeatureConsumption("export", 2);
        // With 4 already used and a limit of 10, the 3 just added give 7 of 10.
        System.out.println("Consumptions: " + license.getTotalConsumptions() + " of " + license.getMaxConsumptions()
            + ", features: " + license.getLocalFeatureConsumptions());

        License saved = gson.fromJson(Files.readString(config.getLicenseFile()), License.class);
        System.out.println("Saved license pending: " + saved.getLocalConsumptions() + ", features: "
            + saved.getLocalFeatureConsumptions());

        try {
            license.syncConsumptions();
        } catch (ZallaVikException e) {
            System.out.println("Sync failed: " + e.getMessage());
        }
        System.out.println("Still pending: " + license.getLocalConsumptions() + ", features: "
            + license.getLocalFeatureConsumptions());
    }
}
