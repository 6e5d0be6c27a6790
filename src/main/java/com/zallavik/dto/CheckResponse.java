/*
 * Result of an online check: license data plus the expired, active and enabled flags.
 */
package com.zallavik.dto;

import com.zallavik.LicenseData;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class CheckResponse {
    private final LicenseData data;
    private final boolean expired;
    private final boolean licenseActive;
    private final boolean licenseEnabled;
}
