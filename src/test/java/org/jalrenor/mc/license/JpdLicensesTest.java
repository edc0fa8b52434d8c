/*
 * Checks how JpdLicenses ranks the license types it holds and derives the best type, the
 * best-first order and the edge flag from them. Licenses are built with only a type set.
 */
package org.jalrenor.mc.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class JpdLicensesTest {

    /**
     * Builds a JpdLicenses holding one license per given type, or none when no type is given.
     */
    private static JpdLicenses of(LicenseType... types) {
        JpdLicenses licenses = new JpdLicenses();
        for (LicenseType type : types) {
            licenses.addLicense(JpdLicense.builder().type(type).build());
        }
        return licenses;
    }

    @Test
    void bestTypeAndSorting() {
        // ENTERPRISE_PLUS outranks EDGE, which outranks OSS, whatever order they were added in. An
        // empty set has no best type.
        JpdLicenses licenses = of(LicenseType.EDGE, LicenseType.ENTERPRISE_PLUS, LicenseType.OSS);
        assertEquals(Optional.of(LicenseType.ENTERPRISE_PLUS), licenses.getBestLicenseType());
        assertEquals(List.of(LicenseType.ENTERPRISE_PLUS, LicenseType.EDGE, LicenseType.OSS),
                licenses.getLicensesSortedBestFirst().stream().map(JpdLicense::getType).toList());
        assertEquals(Optional.empty(), of().getBestLicenseType());
    }

    @Test
    void edgeOnlyWhenBestTypeIsEdge() {
        // The result is edge only when the best type is EDGE or EDGE_TRIAL. Adding ENTERPRISE
        // outranks EDGE and turns the flag off, and an empty set is not edge.
        assertTrue(of(LicenseType.EDGE, LicenseType.OSS).isEdge());
        assertTrue(of(LicenseType.EDGE_TRIAL).isEdge());
        assertFalse(of(LicenseType.EDGE, LicenseType.ENTERPRISE).isEdge());
        assertFalse(of().isEdge());
    }
}
