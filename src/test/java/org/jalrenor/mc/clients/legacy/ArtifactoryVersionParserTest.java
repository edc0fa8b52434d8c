/*
 * Checks how ArtifactoryVersionParser.versionStatus sorts an Artifactory version into a support
 * status.
 */
package org.jalrenor.mc.clients.legacy;

import static org.jalrenor.mc.clients.legacy.VersionStatus.Status.ARTIFACTORY_FROM_PLATFORM;
import static org.jalrenor.mc.clients.legacy.VersionStatus.Status.LEGACY_SERVICE_UNKNOWN_VERSION;
import static org.jalrenor.mc.clients.legacy.VersionStatus.Status.SUPPORTED_LEGACY_SERVICE;
import static org.jalrenor.mc.clients.legacy.VersionStatus.Status.UNSUPPORTED_LEGACY_SERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jalrenor.primitives.Version;
import org.junit.jupiter.api.Test;

class ArtifactoryVersionParserTest {

    /**
     * Maps a null input to a null Version, so the parser's null handling is tested directly; any
     * other string goes through Version.of first.
     */
    private static VersionStatus.Status status(String raw) {
        return ArtifactoryVersionParser.versionStatus(raw == null ? null : Version.of(raw)).getStatus();
    }

    @Test
    void nullOrUnparsableIsUnknown() {
        assertEquals(LEGACY_SERVICE_UNKNOWN_VERSION, status(null));
        assertEquals(LEGACY_SERVICE_UNKNOWN_VERSION, status("not-a-version"));
    }

    @Test
    void classifiesByVersion() {
        // The lines fall at major version 6 and 7: 5.x is unsupported, 6.x is supported legacy,
        // and 7 or higher, including the two-part 10.1, comes from the platform.
        assertEquals(UNSUPPORTED_LEGACY_SERVICE, status("5.11.8"));
        assertEquals(SUPPORTED_LEGACY_SERVICE, status("6.0.0"));
        assertEquals(SUPPORTED_LEGACY_SERVICE, status("6.23.41"));
        assertEquals(ARTIFACTORY_FROM_PLATFORM, status("7.0.0"));
        assertEquals(ARTIFACTORY_FROM_PLATFORM, status("10.1"));
    }
}
