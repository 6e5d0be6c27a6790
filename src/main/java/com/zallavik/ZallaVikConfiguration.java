/*
 * Immutable settings, built once and passed to each service: server, device id, public key and
 * license file.
 */
package com.zallavik;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ZallaVikConfiguration {
    private final boolean forceSignatureV2Check;
    private final String publicKey;
    private final String serverUrl;
    private final String hardwareId;
    private final Path licenseFile;
}
