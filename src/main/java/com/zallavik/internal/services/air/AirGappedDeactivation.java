/*
 * Deactivation code, together with the license key and device id it was made for.
 */
package com.zallavik.internal.services.air;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class AirGappedDeactivation {
    private final String deactivationCode;
    private final String licenseKey;
    private final String hardwareId;
}
