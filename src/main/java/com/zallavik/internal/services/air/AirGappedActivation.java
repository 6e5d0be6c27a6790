/*
 * Activation code made for a license key and device id, as AirGappedService returns it.
 */
package com.zallavik.internal.services.air;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class AirGappedActivation {
    private final String activationCode;
    private final String hardwareId;
    private final String licenseKey;
}
