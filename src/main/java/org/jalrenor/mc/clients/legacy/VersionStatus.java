package org.jalrenor.mc.clients.legacy;

import lombok.Value;

/**
 * What a version reported by a legacy service says about it.
 */
@Value
public class VersionStatus {

    Status status;

    public enum Status {
        UNSUPPORTED_LEGACY_SERVICE,
        LEGACY_SERVICE_UNKNOWN_VERSION,
        ARTIFACTORY_FROM_PLATFORM,
        SUPPORTED_LEGACY_SERVICE
    }
}
