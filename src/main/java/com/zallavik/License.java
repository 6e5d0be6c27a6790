/*
 * Represents a client-side license that joins server-supplied data with consumption counts
 * recorded locally and not yet sent. Each increment is checked against limits taken from data,
 * added to localConsumptions or localFeatureConsumptions under one class-wide lock, and saved
 * through the repository. syncConsumptions sends the pending counts to the service, then clears
 * them and saves. createFromCheck builds a replacement instance from a check response. Expiry
 * combines the remote flags from the last check with the data's own expiry.
 */
package com.zallavik;

import com.google.gson.annotations.JsonAdapter;
import com.zallavik.dto.CheckResponse;
import com.zallavik.internal.services.LicenseRepository;
import com.zallavik.internal.services.LicenseService;
import com.zallavik.internal.utils.ConsumptionAdapter;
import com.zallavik.internal.utils.ConsumptionDomain;
import com.zallavik.internal.utils.ConsumptionMapAdapter;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.LicenseType;
import com.zallavik.model.Product;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.model.exceptions.validation.ClientValidationException;
import com.zallavik.model.exceptions.validation.ConsumptionException;
import com.zallavik.model.exceptions.validation.LicenseExpiredException;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@ToString
public class License {
    /**
     * Server-supplied license data; most accessors delegate to it, so it must be set before they
     * are called.
     */
    @Getter
    @Setter
    private LicenseData data;

    @Getter
    private final LicenseIdentity identity;

    @Getter
    private final InstallationFile installationFile;

    private final Product product;

    @Getter
    @Setter
    private ZonedDateTime lastCheck;

    @Getter
    @Setter
    private ZonedDateTime lastUsage;

    @Getter
    @Setter
    private ZonedDateTime activationDate;

    @Getter
    private final String hardwareId;

    /**
     * Consumptions counted since the last sync and not yet part of the total in data.
     */
    @Getter
    @Setter
    @JsonAdapter(ConsumptionAdapter.class)
    private long localConsumptions;

    /**
     * Pending per-feature consumptions keyed by feature code; sync replaces the map with a new
     * empty one.
     */
    @Getter
    @Setter
    @Builder.Default
    @JsonAdapter(ConsumptionMapAdapter.class)
    private Map<String, Long> localFeatureConsumptions = new HashMap<>();

    /**
     * Transient, so not serialized; it must be set before any increase or sync method runs,
     * because each of them calls save.
     */
    @Getter
    @Setter
    private transient LicenseRepository repository;

    @Getter
    @Setter
    private transient LicenseService service;

    /**
     * Stays null until a check response sets it, and while null isExpired ignores active and
     * enabled.
     */
    @Getter
    @Setter

    private Boolean remoteExpired;
    @Getter
    @Setter
    @Builder.Default
    private Boolean active = true;
    @Getter
    @Setter
    @Builder.Default
    private Boolean enabled = true;
    @Getter
    @Setter(AccessLevel.PACKAGE)
    private String serverResponse;
    @Getter
    @Setter(AccessLevel.PACKAGE)
    private String serverSignature;

    /**
     * Static, so one lock serializes consumption updates and syncs across every License instance,
     * not just this one.
     */
    private static volatile Object LOCK = new Object();

    /**
     * New data and the remote flags come from the response, and lastCheck and lastUsage become
     * now. Identity, product, hardware id, activation date, collaborators and server response and
     * signature are carried over. Local consumptions and installationFile are not copied, so the
     * new instance starts with zero pending consumptions and an empty feature map.
     */
    public static License createFromCheck(License license, CheckResponse checkResponse) {
        return License.builder()
                .data(checkResponse.getData())
                .identity(license.identity)
                .product(license.product)
                .hardwareId(license.hardwareId)
                .lastCheck(ZonedDateTime.now())
                .lastUsage(ZonedDateTime.now())
                .activationDate(license.activationDate)
                .service(license.service)
                .repository(license.repository)
                .remoteExpired(checkResponse.isExpired())
                .active(checkResponse.isLicenseActive())
                .enabled(checkResponse.isLicenseEnabled())
                .serverSignature(license.serverSignature)
                .serverResponse(license.serverResponse)
                .build();
    }

    public int getMaxActivations() {
        return this.data.getMaxActivations();
    }

    /**
     * A null maximum counts as zero. With overages allowed, a maxOverages of 0 means unlimited;
     * otherwise overages are added, e.g. max 100 and overages 20 give 120.
     */
    public long getMaxConsumptions() {
        long maxConsumptions = valueOrZero(this.data.getMaxConsumptions());
        if (this.data.isAllowOverages()) {
            if (this.data.getMaxOverages() == 0) {
                // unlimited overages: largest safe consumption value
                return 9007199254740991L;
            } else {
                return ConsumptionDomain.add(maxConsumptions,this.data.getMaxOverages());
            }
        } else {
            return ConsumptionDomain.saturate(maxConsumptions);
        }
    }

    /**
     * The server total, with null counted as zero, plus the pending local count.
     */
    public long getTotalConsumptions() {
        return ConsumptionDomain.add(valueOrZero(this.data.getTotalConsumptions()), localConsumptions);
    }

    private static long valueOrZero(Long value) {
        return value == null ? 0 : value;
    }

    public int getTimesActivated() {
        return this.data.getTimesActivated();
    }

    public void increaseConsumption() {
        increaseConsumption(1);
    }

    public void increaseConsumption(long delta) {
        if (!this.data.getLicenseType().equals(LicenseType.CONSUMPTION))
            throw new ZallaVikException("Invalid operation, requires a CONSUMPTION type of license.");
        // Checks run in order: license type, delta validity, sign, then a zero delta returns
        // before locking or saving.
        ConsumptionDomain.validateDelta(delta);
        if (!this.data.allowsNegativeConsumptions() && delta < 0) {
            throw new ClientValidationException("License does not allow negative consumptions");
        }
        if (delta == 0) {
            return;
        }
        synchronized(LOCK) {
            // Example: server total 90, local 5, max 100, delta 6 gives local 11 and 90 + 11 = 101
            // > 100, so it throws. The field is assigned only after the check passes, so a
            // rejected increment changes nothing and saves nothing.
            long local = ConsumptionDomain.add(this.localConsumptions, delta);
            if (!Boolean.TRUE.equals(this.data.getAllowUnlimitedConsumptions())
                    && ConsumptionDomain.add(valueOrZero(this.data.getTotalConsumptions()), local) > getMaxConsumptions()
            ) {
                throw new ConsumptionException();
            }
            this.localConsumptions = local;
            this.repository.save(this);
        }
    }

    public void increaseFeatureConsumption(String code) {
        increaseFeatureConsumption(code, 1);
    }

    public void syncConsumptions() {
        // Returning early avoids service calls and a save when nothing is pending.
        if (this.localConsumptions == 0 && this.localFeatureConsumptions.size() == 0) return;
        synchronized (LOCK) {
            // The plain count is sent only for CONSUMPTION licenses.
            if (this.localConsumptions != 0 && this.data.getLicenseType().equals(LicenseType.CONSUMPTION)) {
                this.service.addConsumption(this.identity, this.localConsumptions);
            }
            for (Map.Entry<String, Long> featureConsumptions : this.localFeatureConsumptions.entrySet()) {
                this.service.addFeatureConsumption(this.identity, featureConsumptions.getKey(), featureConsumptions.getValue());
            }
            // Counters are cleared only after every service call returns; if one throws, the
            // pending values stay and nothing is saved.
            this.localConsumptions = 0;
            this.localFeatureConsumptions = new HashMap<>();
            this.repository.save(this);
        }
    }

    public void increaseFeatureConsumption(String featureCode, long delta) {
        ConsumptionDomain.validateDelta(delta);
        // The feature is matched by exact code and the first match is used; if none matches, the
        // else branch throws.
        final Optional<LicenseFeature> optionalFeature = this.data.getProductFeatures().stream()
                .filter(t -> t.getCode().equals(featureCode)).findFirst();
        if (optionalFeature.isPresent()) {
            final LicenseFeature feature = optionalFeature.get();
            if (!feature.isConsumptionFeature()) {
                throw new ClientValidationException("Feature type is not consumption");
            }
            if (delta < 0 && !feature.allowsNegativeConsumptions()) {
                throw new ClientValidationException("Feature does not allow negative consumptions");
            }
            if (delta == 0) {
                return;
            }
            synchronized (LOCK) {
                long local = ConsumptionDomain.add(this.localFeatureConsumptions.getOrDefault(featureCode, 0L), delta);
                // The limit follows the same rules as getMaxConsumptions. Example: max 10 and
                // overages 5 give 15, and a feature total of 12 with pending 2 and delta 2 makes
                // 16 > 15, so it throws.
                long maxFeatureConsumption = ConsumptionDomain.saturate(feature.getMaxConsumption());
                if (feature.isAllowOverages()) {
                    if (feature.getMaxOverages() == 0) {
                        // unlimited overages: largest safe consumption value
                        maxFeatureConsumption = 9007199254740991L;
                    } else {
                        maxFeatureConsumption = ConsumptionDomain.add(maxFeatureConsumption, feature.getMaxOverages());
                    }
                }
                if (!Boolean.TRUE.equals(feature.getAllowUnlimitedConsumptions())
                        && ConsumptionDomain.add(feature.getTotalConsumptions(), local) > maxFeatureConsumption) {
                    throw new ConsumptionException(featureCode);
                }
                this.localFeatureConsumptions.put(featureCode, local);
                this.repository.save(this);
            }
        } else
            throw new ClientValidationException("Feature " + featureCode + " is not activated or does not exist: ");
    }

    public boolean isExpired() {
        if (this.remoteExpired != null) {
            // Once a check has set the remote flags, being remotely expired, inactive or disabled
            // is each enough to count as expired.
            if (this.remoteExpired || !this.active || !this.enabled) {
                return true;
            }
        }
        // Otherwise the result falls back to the data's own expiry.
        return this.data.isExpired();
    }

    public long daysRemaining() {
        return this.data.daysRemaining();
    }

    public long daysPassedSinceLastCheck() {
        // Counts whole days from lastCheck to now, so lastCheck must be set.
        return ChronoUnit.DAYS.between(this.lastCheck, ZonedDateTime.now());
    }

    /**
     * The service check runs first, and only then is expiry tested, so the test sees any state
     * that check changed.
     */
    public void localCheck() {
        this.service.checkLicenseLocal(this);
        if (isExpired()) {
            throw new LicenseExpiredException();
        }
    }

    public Product getProduct() {
        // An explicitly set product takes precedence over the product details in data.
        if (this.product != null) return this.product;
        return this.data.getProductDetails();
    }

    public boolean isOfflineActivated() {
        // Offline activation is assumed when the data carries an offline signature or is marked
        // air-gapped.
        return this.data.getOfflineSignature() != null || this.data.isAirGapped();
    }
}
