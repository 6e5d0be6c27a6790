/*
 * Identifies a license by its key, which is sent to the server as license_key.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class LicenseIdentity {
    private final String licenseKey;
}
