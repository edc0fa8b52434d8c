/*
 * Checks how JpdBaseUrl normalizes input, when it counts as local, and which strings it refuses.
 */
package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JpdBaseUrlTest {

    @Test
    void normalizesSchemeHostAndTrailingSlashOnly() throws Exception {
        // Surrounding spaces are trimmed and the scheme and host are lowercased, while the path
        // keeps its case and loses only its trailing slash.
        assertEquals("https://jpd.example:8443/Base", JpdBaseUrl.ofPlatform(" HTTPS://JPD.Example:8443/Base/ ").getRawValue());
        assertEquals(JpdBaseUrl.ofPlatform("http://a.b/"), JpdBaseUrl.ofPlatform("HTTP://A.B"));
    }

    @Test
    void onlyTheNameLocalhostIsLocal() throws Exception {
        assertTrue(JpdBaseUrl.ofPlatform("http://LOCALHOST:8082").isLocal());
        // The loopback address does not count as local; only the host name does.
        assertFalse(JpdBaseUrl.ofPlatform("http://127.0.0.1:8082").isLocal());
    }

    @Test
    void refusesWhatIsNotAnAbsoluteHttpUrlWithAHost() {
        // Covers null, empty, missing scheme, non-HTTP scheme, missing host (twice) and a space
        // inside the host; the string form of each is used as the failure message.
        for (String url : new String[] {null, "", "jpd.example", "ftp://jpd.example", "http://", "http:///path", "http://a b"}) {
            assertThrows(InvalidJpdBaseUrlException.class, () -> JpdBaseUrl.ofLegacy(url), String.valueOf(url));
        }
    }
}
