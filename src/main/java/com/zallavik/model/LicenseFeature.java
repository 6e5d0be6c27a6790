/*
 * One product feature as read from JSON: its code, whether it counts consumptions, its limit and
 * overage rules, and its server total.
 */
package com.zallavik.model;

import lombok.Getter;

@Getter
public class LicenseFeature {
    private String code;
    private boolean consumptionFeature;
    private boolean allowNegativeConsumptions;
    private long maxConsumption;
    private boolean allowOverages;
    private long maxOverages;
    private Boolean allowUnlimitedConsumptions;
    private long totalConsumptions;

    public boolean allowsNegativeConsumptions() {
        return allowNegativeConsumptions;
    }
}
