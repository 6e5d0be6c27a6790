/*
 * Immutable holder for an installation file's version string.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class InstallationFile {
    private final String version;
}
