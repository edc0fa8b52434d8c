/*
 * Exercises the internal/v1 HTTP endpoints against a running program through JobsFixture. Setup
 * runs once for the class: it registers a platform deployment named "dist" through ui/v1/jpds and
 * inserts a license row for it. All three tests then share that JPD, its remote deployment and its
 * id through static fields. The calls are made as ADMIN, or as PROJECT_ADMIN to check refusals.
 */
package org.jalrenor.mc.jpd.internal;

import static org.jalrenor.mc.JobsFixture.ADMIN;
import static org.jalrenor.mc.JobsFixture.PROJECT_ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.jalrenor.mc.JobsFixture;
import org.jalrenor.mc.JobsFixture.Reply;
import org.jalrenor.stubs.deployment.DeploymentStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of internal/v1 over HTTP, through the program's own start.
 */
class InternalJobsTest {

    private static JobsFixture fixture;
    private static DeploymentStandIn remote;
    private static String id;

    @BeforeAll
    static void start() throws Exception {
        fixture = new JobsFixture();
        remote = fixture.platform("acc@dist");
        // The id has the form "JPD-<n>".
        id = fixture.register("ui/v1/jpds", "dist", remote, "").body().get("id").asText();
        // substring(4) drops the "JPD-" prefix to get the numeric key. The license expires now
        // plus 86,400,000 ms, one day ahead, which is why the status below is expected to be
        // VALID.
        fixture.execute("INSERT INTO mc_jpd_license (jpd_ref, license_type, license_valid_through, node_id, license_hash, license_to) "
                + "VALUES (?, 'EDGE', ?, 'node-1', 'hash-1', 'someone')", Long.parseLong(id.substring(4)), System.currentTimeMillis() + 86_400_000L);
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    void distributionListsArtifactoriesWithTheirLicenseAndRegistrationMethod() throws Exception {
        Reply reply = fixture.call(ADMIN, "GET", "internal/v1/distribution/jpds/artifactories", null);
        // "dist" is the only JPD the distribution listing returns.
        assertEquals(1, reply.body().size());
        JsonNode jpd = reply.body().get(0);
        assertEquals(id, jpd.get("id").asText());
        assertEquals("EDGE", jpd.get("license_type").asText());
        assertEquals("VALID", jpd.get("license_status").asText());
        // The EDGE license is expected to mark the JPD as edge.
        assertEquals(true, jpd.get("is_edge").asBoolean());
        // A JPD registered through fixture.register is reported with the registration method
        // "join_key".
        assertEquals("join_key", jpd.get("registration_method").asText());
        // The listing is for admins only: a project admin gets 403.
        assertEquals(403, fixture.call(PROJECT_ADMIN, "GET", "internal/v1/distribution/jpds/artifactories", null).status());
    }

    @Test
    void propagateKeysUploadsToEveryOnlineJpd() throws Exception {
        // A single key entry. The \n escapes put real newlines inside the JSON string.
        String keys = "[{\"alias\":\"gpg-1\",\"public_key\":\"-----BEGIN KEY-----\nabc\n-----END KEY-----\"}]";
        Reply reply = fixture.call(ADMIN, "POST", "internal/v1/distribution/gpg/propagate", keys);
        assertEquals("SUCCESS", reply.body().get("status").asText());
        // Each uploaded JPD appears under details, and the first entry is expected to be "dist".
        assertEquals(id, reply.body().at("/details/0/jpd_id").asText());

        // Sending the same alias again with a different key is reported as FAILURE in the body,
        // not as an HTTP error.
        Reply conflict = fixture.call(ADMIN, "POST", "internal/v1/distribution/gpg/propagate", "[{\"alias\":\"gpg-1\",\"public_key\":\"other\"}]");
        assertEquals("FAILURE", conflict.body().get("status").asText());
        // An empty alias is rejected before any upload, with 400.
        assertEquals(400, fixture.call(ADMIN, "POST", "internal/v1/distribution/gpg/propagate", "[{\"alias\":\"\",\"public_key\":\"k\"}]").status());
    }

    @Test
    void pairingTokenThroughTheProxyIsOneTheDeploymentAccepts() throws Exception {
        String path = "internal/v1/service_trust/proxy/%s/pairing";
        Reply reply = fixture.call(ADMIN, "POST", String.format(path, id), "{\"service_type\":\"artifactory\",\"use_case\":\"distribution\"}");
        assertEquals(200, reply.status());
        String token = reply.body().get("token").asText();
        // The token the proxy returns must be accepted by the remote deployment's own pairing
        // endpoint.
        assertEquals(200, fixture.callStandIn(remote, "POST", "/access/api/v1/pairing", "{\"pairing_token\":\"" + token + "\"}").status());

        // A use_case containing "../" is refused with 400.
        assertEquals(400, fixture.call(ADMIN, "POST", String.format(path, id), "{\"service_type\":\"artifactory\",\"use_case\":\"../x\"}").status());
        // "7" lacks the "JPD-" prefix, so it is refused with 400. A well-formed id with no
        // matching JPD gives 404.
        assertEquals(400, fixture.call(ADMIN, "POST", String.format(path, "7"), "{\"service_type\":\"artifactory\",\"use_case\":\"d\"}").status());
        assertEquals(404, fixture.call(ADMIN, "POST", String.format(path, "JPD-999"), "{\"service_type\":\"artifactory\",\"use_case\":\"d\"}").status());
    }
}
