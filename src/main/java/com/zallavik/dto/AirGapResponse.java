/*
 * Wraps license data from an air-gapped answer; AirGapAdapter fills it.
 */
package com.zallavik.dto;

import com.zallavik.LicenseData;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class AirGapResponse {
    private final LicenseData data;
}
