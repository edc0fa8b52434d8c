package org.jalrenor.mc.clients.legacy;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.common.constants.VersionConstants;
import org.jalrenor.primitives.Version;

@UtilityClass
public class ArtifactoryVersionParser {

    private static final long PLATFORM_MAJOR = 7;

    /**
     * Null or unparsable: unknown. Major 7 and up: part of a platform deployment. Below the minimum
     * legacy version: unsupported. Otherwise a supported legacy service.
     */
    public static VersionStatus versionStatus(Version version) {
        if (version == null || !version.isParsable()) {
            return new VersionStatus(VersionStatus.Status.LEGACY_SERVICE_UNKNOWN_VERSION);
        }
        if (version.getMajor().orElseThrow() >= PLATFORM_MAJOR) {
            return new VersionStatus(VersionStatus.Status.ARTIFACTORY_FROM_PLATFORM);
        }
        if (version.compareTo(VersionConstants.MIN_SUPPORTED_LEGACY_VERSION) < 0) {
            return new VersionStatus(VersionStatus.Status.UNSUPPORTED_LEGACY_SERVICE);
        }
        return new VersionStatus(VersionStatus.Status.SUPPORTED_LEGACY_SERVICE);
    }
}
