/*
 * Holds a license's limits, counters, feature list and signatures as read from JSON. A null
 * validUntil means no end date for both time checks.
 */
package com.zallavik;

import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseType;
import com.zallavik.model.Product;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.Getter;

@Getter
public class LicenseData {
    private int maxActivations;
    private int timesActivated;
    private Long maxConsumptions;
    private Long totalConsumptions;
    private boolean allowOverages;
    private long maxOverages;
    /**
     * Boxed, so it stays null when the JSON omits it, unlike the primitive flags beside it.
     */
    private Boolean allowUnlimitedConsumptions;
    private boolean allowNegativeConsumptions;
    private LicenseType licenseType;
    private List<LicenseFeature> productFeatures;
    private Product productDetails;
    private String offlineSignature;
    private boolean airGapped;
    private String licenseSignature;
    private boolean bundleActivated;
    private ZonedDateTime validUntil;

    public boolean allowsNegativeConsumptions() {
        return allowNegativeConsumptions;
    }

    public boolean isExpired() {
        return validUntil != null && validUntil.isBefore(ZonedDateTime.now());
    }

    /**
     * Counts whole days, truncated: 10 days and an hour ahead gives 10, and no end date gives
     * Long.MAX_VALUE.
     */
    public long daysRemaining() {
        return validUntil == null ? Long.MAX_VALUE : ChronoUnit.DAYS.between(ZonedDateTime.now(), validUntil);
    }
}
