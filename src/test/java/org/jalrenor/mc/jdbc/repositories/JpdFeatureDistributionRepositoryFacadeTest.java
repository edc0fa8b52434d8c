/*
 * Seeds the database with six JPDs and their service, lifecycle, license, issue, version, URL,
 * edge and entitlement rows, then checks what JpdFeatureDistributionRepositoryFacade.findAll
 * returns for each one. A second test checks that token rows written through Rows are encrypted
 * and replaced, not added.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jalrenor.mc.TestDatabase;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.jpd.internal.JpdDistribution;
import org.jalrenor.mc.jpd.internal.JpdDistribution.LicenseIssue;
import org.jalrenor.mc.jpd.internal.JpdDistribution.RegistrationMethod;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.primitives.JpdId;
import org.junit.jupiter.api.Test;

class JpdFeatureDistributionRepositoryFacadeTest {

    private final DataSource ds = TestDatabase.dataSource();
    /**
     * Built without a tags extension, so addJpd here writes only the JPD row itself.
     */
    private final JpdFeatureWriteRepositoryFacade write = new JpdFeatureWriteRepositoryFacade(ds, new IdGenerator());

    @Test
    void listsWarmArtifactoriesWithLicenseStatusRegistrationMethodAndEntitlements() throws Exception {
        TestDatabase.clean();
        // After clean() the ids follow insertion order: home 1, paired 2, legacy 3, bare 4, cold
        // 5, xray 6.
        add("home", "http://localhost:8082", false, jwt("service-trust:join"));
        add("paired", "http://127.0.0.1:8001", false, jwt("applied-permissions/admin service-trust:pairing-mc"));
        add("legacy", "http://127.0.0.1:8002", true, "an opaque token");
        add("bare", "http://127.0.0.1:8003", false, null);
        add("cold", "http://127.0.0.1:8004", false, null);
        add("xray", "http://127.0.0.1:8005", false, null);
        // JPDs 1 to 5 get an online Artifactory service; JPD 6 gets only Xray.
        for (long id = 1; id <= 5; id++) {
            Rows.service(id, "jfrt@" + id, "ARTIFACTORY", "ONLINE");
        }
        Rows.service(6, "jfxr@6", "XRAY", "ONLINE");
        // JPD 5 has a COLD lifecycle link, while home's WARM link points at the Artifactory of JPD
        // 2.
        Rows.sql("INSERT INTO mc_jpd_lifecycle_link VALUES (5, 'COLD', NULL)");
        Rows.sql("INSERT INTO mc_jpd_lifecycle_link VALUES (1, 'WARM', 'jfrt@2')");
        // Each license row has valid-through 0; JPD 2 has two licenses so the best-license choice
        // can be checked.
        String license = "INSERT INTO mc_jpd_license (jpd_ref, license_type, license_valid_through, license_to) VALUES (?, ?, 0, 'x')";
        Rows.sql(license, 1L, "ENTERPRISE");
        Rows.sql(license, 2L, "EDGE");
        Rows.sql(license, 2L, "EDGE_TRIAL");
        String issue = "INSERT INTO mc_jpd_issue (jpd_id_ref, issue_type) VALUES (?, ?)";
        // JPD 2 gets one license issue and one reachability issue; only the license issue should
        // appear among its license issues.
        Rows.sql(issue, 2L, "LICENSE_EXPIRED");
        Rows.sql(issue, 2L, "UNREACHABLE_JPD");
        Rows.sql(issue, 4L, "NO_LICENSE");
        Rows.sql("INSERT INTO mc_jpd_version VALUES (1, '7.90.1')");
        Rows.sql("INSERT INTO mc_custom_jpd_url VALUES (1, 'https://home.example')");
        Rows.sql("INSERT INTO mc_jpd_edge_status VALUES (2, ?)", "{\"edge\":1}".getBytes(StandardCharsets.UTF_8));
        Rows.sql("INSERT INTO mc_jpd_entitlement VALUES (1, 'a'), (1, 'b'), (5, 'c')");

        // The supplier marks JPD 1 as the home JPD.
        Map<String, JpdDistribution> byName = new JpdFeatureDistributionRepositoryFacade(ds, () -> JpdId.of(1))
            .findAll().stream().collect(Collectors.toMap(JpdDistribution::getName, Function.identity()));

        // xray has no Artifactory service and cold has a COLD link, and both are missing from the
        // result.
        assertEquals(Set.of("home", "paired", "legacy", "bare"), byName.keySet());
        JpdDistribution home = byName.get("home");
        // The registration method comes from the stored token: join scope gives JOIN_KEY, pairing
        // scope gives TOKEN, the opaque token on the legacy JPD gives BASIC, and no token gives
        // null.
        assertEquals(RegistrationMethod.JOIN_KEY, home.getRegistrationMethod());
        assertEquals("JPD-1", home.getId());
        assertTrue(home.isLocal());
        assertEquals("7.90.1", home.getArtVersion());
        assertEquals("jfrt@1", home.getArtServiceId());
        assertEquals("https://home.example", home.getBaseUrl());
        assertEquals(Set.of("a", "b"), home.getEntitlements());
        assertEquals(Optional.of(LicenseType.ENTERPRISE), home.getLicenses().getBestLicenseType());
        assertTrue(home.getLicenseIssues().isEmpty());

        JpdDistribution paired = byName.get("paired");
        assertEquals(RegistrationMethod.TOKEN, paired.getRegistrationMethod());
        assertFalse(paired.isLocal());
        assertEquals(Set.of(LicenseIssue.LICENSE_EXPIRED), paired.getLicenseIssues());
        // EDGE ranks above EDGE_TRIAL, and the license set still counts as edge.
        assertEquals(Optional.of(LicenseType.EDGE), paired.getLicenses().getBestLicenseType());
        assertTrue(paired.getLicenses().isEdge());
        assertEquals("{\"edge\":1}", paired.getEdgeStatus());

        assertEquals(RegistrationMethod.BASIC, byName.get("legacy").getRegistrationMethod());
        JpdDistribution bare = byName.get("bare");
        assertNull(bare.getRegistrationMethod());
        // With no location row, latitude reads 0.0 rather than failing, and no entitlement rows
        // give an empty set.
        assertEquals(Set.of(LicenseIssue.NO_LICENSE), bare.getLicenseIssues());
        assertEquals(0.0, bare.getLocation().getLatitude());
        assertTrue(bare.getEntitlements().isEmpty());
    }

    @Test
    void tokensAreStoredEncrypted() {
        TestDatabase.clean();
        // The second write for the same URL replaces the first; a URL with no row gives an empty
        // Optional.
        Rows.replaceToken("http://127.0.0.1:8001", "first");
        Rows.replaceToken("http://127.0.0.1:8001", "second");
        assertEquals(Optional.of("second"), Rows.token("http://127.0.0.1:8001"));
        assertTrue(Rows.token("http://127.0.0.1:8002").isEmpty());
        // Reads the raw column bytes: they differ from the plain value, and parseEncrypted
        // recovers it.
        String stored = new DatabaseJobRunner().runJob(ds, c -> new JdbcOperations(c).queryForObject(
            "SELECT token_value FROM mc_token", SqlParameters.emptySqlParameters(), (rs, n, col) -> new String(rs.getBytes(col))));
        assertNotEquals("second", stored);
        assertEquals("second", SqlTypeConverter.parseEncrypted(stored));
    }

    /**
     * Rows.jpd gives the base entity; its URL is then rebuilt with the legacy flag, and the token
     * is stored only after the JPD row exists.
     */
    private void add(String name, String url, boolean legacy, String token) throws Exception {
        Jpd jpd = Rows.jpd(name, url);
        jpd.setUrl(JpdBaseUrl.create(url, legacy));
        jpd.setLegacy(legacy);
        write.addJpd(jpd);
        if (token != null) {
            Rows.replaceToken(url, token);
        }
    }

    /**
     * An unsigned JWT carrying the given scope.
     */
    private static String jwt(String scope) {
        // Header and payload are base64url encoded without padding, and the signature part is
        // empty, so the string ends in a dot.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + encoder.encodeToString(("{\"scp\":\"" + scope + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
