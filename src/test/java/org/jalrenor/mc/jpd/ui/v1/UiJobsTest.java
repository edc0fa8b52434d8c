/*
 * Exercises the ui/v1/jpds HTTP endpoints against a running program through JobsFixture. It covers
 * listing rights, registration by join key, pairing token or admin user, refusal of credentials
 * that do not fit the kind of deployment, updates that rename or move a JPD, tag attachment, the
 * local "home" JPD, deletion, and the connectivity probes. A single fixture is shared by the whole
 * class. Each test gives its deployments a distinct service id and name so the tests do not see
 * each other's rows.
 */
package org.jalrenor.mc.jpd.ui.v1;

import static org.jalrenor.mc.JobsFixture.ADMIN;
import static org.jalrenor.mc.JobsFixture.PASSWORD;
import static org.jalrenor.mc.JobsFixture.PROJECT_ADMIN;
import static org.jalrenor.mc.JobsFixture.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.mc.JobsFixture;
import org.jalrenor.mc.JobsFixture.Reply;
import org.jalrenor.stubs.deployment.DeploymentStandIn;
import org.jalrenor.stubs.deployment.DeploymentStandIn.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of ui/v1/jpds over HTTP, through the program's own start.
 */
class UiJobsTest {

    private static final String JPDS = "ui/v1/jpds";
    private static JobsFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new JobsFixture();
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    void listNeedsAnAdminOrAnAdminOfTheProject() throws Exception {
        // The "home" JPD exists from start-up, without being registered.
        assertTrue(names(fixture.call(ADMIN, "GET", JPDS, null)).contains("home"));
        assertEquals(200, fixture.call(PROJECT_ADMIN, "GET", JPDS, null).status());
        // A project admin may list only for a project they administer: proj2 is refused with 403.
        assertEquals(403, fixture.call(PROJECT_ADMIN, "GET", JPDS + "?projectKey=proj2", null).status());
        assertEquals(401, fixture.call(null, "GET", JPDS, null).status());
    }

    @Test
    void registerByJoinKeySharesWithProjectsAndFetchesTheLifecycleLink() throws Exception {
        DeploymentStandIn remote = fixture.platform("acc@joined");
        Reply reply = fixture.register(JPDS, "joined", remote, ",\"shared_projects\":[\"proj1\"]");

        assertEquals(201, reply.status());
        assertEquals("ONLINE", reply.body().at("/status/code").asText());
        // The version in the reply is the one the remote deployment reports.
        assertEquals("7.104.0", reply.body().get("version").asText());
        long key = Long.parseLong(reply.body().get("id").asText().substring(4));
        // fixture.await is given the expected count 1 for the lifecycle link row of the new JPD.
        assertEquals(1, fixture.await(1, "SELECT count(*) FROM mc_jpd_lifecycle_link WHERE jpd_id_ref = ?", key));
        // Sharing with proj1 makes the JPD visible to a project admin who filters by proj1.
        assertEquals(List.of("joined"), names(fixture.call(PROJECT_ADMIN, "GET", JPDS + "?projectKey=proj1", null)));
    }

    @Test
    void registerRefusesMixedCredentialsAndAWrongJoinKey() throws Exception {
        String url = fixture.platform("acc@refused").baseUrl();
        // A token sent together with a username is refused with 400, and so is a token the
        // deployment does not accept.
        assertEquals(400, fixture.call(ADMIN, "POST", JPDS, String.format(
                "{\"name\":\"refused\",\"url\":\"%s\",\"token\":\"key-acc@refused\",\"username\":\"admin\"}", url)).status());
        assertEquals(400, fixture.call(ADMIN, "POST", JPDS, String.format(
                "{\"name\":\"refused\",\"url\":\"%s\",\"token\":\"wrong\"}", url)).status());
        // Neither refused request may leave a row behind.
        assertEquals(List.of(0L), fixture.longs("SELECT count(*) FROM mc_jpd WHERE jpd_name = ?", "refused"));
    }

    @Test
    void eachKindOfDeploymentRefusesTheOtherKindsCredentials() throws Exception {
        String platform = fixture.platform("acc@kind").baseUrl();
        // A legacy deployment at version 6.2.0, used for the credential-kind checks.
        String legacy = fixture.deployment(DeploymentStandIn.Settings.builder().serviceId("acc@kind-old").legacy(true)
                .version("6.2.0")).baseUrl();
        String request = "{\"name\":\"kind\",\"url\":\"%s\",%s}";

        // A platform deployment refuses username and password, and a legacy one refuses a token.
        // Both give 400 and store nothing.
        assertEquals(400, fixture.call(ADMIN, "POST", JPDS, String.format(request, platform, "\"username\":\"admin\",\"password\":\"pw\"")).status());
        assertEquals(400, fixture.call(ADMIN, "POST", JPDS, String.format(request, legacy, "\"token\":\"key\"")).status());
        assertEquals(List.of(0L), fixture.longs("SELECT count(*) FROM mc_jpd WHERE jpd_name = ?", "kind"));
    }

    @Test
    void registerByPairingTokenStoresTheTokenOfThePairing() throws Exception {
        DeploymentStandIn remote = fixture.platform("acc@paired");
        // Marks "paired" as online at 7.104.0 before registering it.
        fixture.reportOnline("paired", "7.104.0");
        Reply reply = fixture.call(ADMIN, "POST", JPDS, String.format("{\"name\":\"paired\",\"url\":\"%s\",\"token\":\"%s\"}",
                remote.baseUrl(), fixture.pairingToken(remote)));

        assertEquals(201, reply.status());
        // Collects the registration method of every artifactory entry named "paired". Exactly one
        // entry, with "token", is expected, unlike "join_key" for JPDs registered through
        // fixture.register.
        List<String> methods = new ArrayList<>();
        fixture.call(ADMIN, "GET", "internal/v1/distribution/jpds/artifactories", null).body().forEach(jpd -> {
            if (jpd.get("name").asText().equals("paired")) {
                methods.add(jpd.get("registration_method").asText());
            }
        });
        assertEquals(List.of("token"), methods);
        assertEquals(List.of("paired"), names(fixture.call(ADMIN, "GET", "v1/jpds?name=paired", null)));
    }

    @Test
    void registerLegacyServiceNeedsAnAdminUser() throws Exception {
        // bob exists on the deployment but is not an admin, so registering with his credentials is
        // refused with 400.
        DeploymentStandIn old = fixture.deployment(DeploymentStandIn.Settings.builder().serviceId("acc@old")
                .legacy(true).version("6.20.0").user(new User("bob", PASSWORD, false)));
        String request = "{\"name\":\"old\",\"url\":\"" + old.baseUrl() + "\",\"username\":\"%s\",\"password\":\"pw\"}";
        assertEquals(400, fixture.call(ADMIN, "POST", JPDS, String.format(request, "bob")).status());

        fixture.reportOnline("old", "6.20.0");
        Reply reply = fixture.call(ADMIN, "POST", JPDS, String.format(request, "admin"));
        assertEquals(201, reply.status());
        assertEquals("6.20.0", reply.body().get("version").asText());
        // asBoolean(true) returns true when the field is missing, so this passes only if
        // upgradeable is present and false.
        assertFalse(reply.body().at("/legacy/upgradeable").asBoolean(true));
    }

    @Test
    void updateRenamesWithProjectSharingAndMovesToANewUrlWithNewCredentials() throws Exception {
        DeploymentStandIn first = fixture.platform("acc@moving");
        String path = JPDS + "/" + fixture.register(JPDS, "moving", first, ",\"shared_projects\":[\"projM\"]").body().get("id").asText();
        String update = "{\"name\":\"moved\",\"url\":\"%s\",\"shared_projects\":[\"projM\"]%s}";

        // Renaming at the same URL needs no new credentials.
        assertEquals(204, fixture.call(ADMIN, "PUT", path, String.format(update, first.baseUrl(), "")).status());
        assertEquals(List.of("moved"), names(fixture.call(ADMIN, "GET", JPDS + "?projectKey=projM", null)));

        // A second deployment with the same service id as the first, listening at a new URL.
        DeploymentStandIn second = fixture.platform("acc@moving");
        // Moving to a new URL without credentials is refused with 400, but moving with the new
        // deployment's token succeeds.
        assertEquals(400, fixture.call(ADMIN, "PUT", path, String.format(update, second.baseUrl(), "")).status());
        assertEquals(204, fixture.call(ADMIN, "PUT", path, String.format(update, second.baseUrl(),
                ",\"token\":\"key-acc@moving\"")).status());
        assertEquals(second.baseUrl(), fixture.call(ADMIN, "GET", path, null).body().get("url").asText());
        // The stored token moves with the URL: no row is left for the first URL, and one exists
        // for the second.
        assertEquals(List.of(0L, 1L), List.of(
                fixture.longs("SELECT count(*) FROM mc_token WHERE jpd_base_url = ?", first.baseUrl()).get(0),
                fixture.longs("SELECT count(*) FROM mc_token WHERE jpd_base_url = ?", second.baseUrl()).get(0)));
    }

    @Test
    void getOneByIdAndAttachExistingTags() throws Exception {
        String path = JPDS + "/" + fixture.register(JPDS, "tagged", fixture.platform("acc@tagged"), "").body().get("id").asText();
        // A project admin may read a JPD by its id.
        assertEquals("tagged", fixture.call(PROJECT_ADMIN, "GET", path, null).body().get("name").asText());
        assertEquals(404, fixture.call(ADMIN, "GET", JPDS + "/JPD-999", null).status());
        // "tagged" is not in the "JPD-<n>" form, so it gives 400, while an unknown well-formed id
        // gives 404.
        assertEquals(400, fixture.call(ADMIN, "GET", JPDS + "/tagged", null).status());

        // Only tags already in mc_tag can be attached. The same request succeeds once the tag row
        // exists.
        assertEquals(400, fixture.call(ADMIN, "PUT", path + "/tags", "[{\"tag\":\"prod\"}]").status());
        fixture.execute("INSERT INTO mc_tag (tag_value) VALUES (?)", "prod");
        assertEquals(204, fixture.call(ADMIN, "PUT", path + "/tags", "[{\"tag\":\"prod\"}]").status());
        assertEquals("[\"prod\"]", fixture.call(ADMIN, "GET", path, null).body().get("tags").toString());
    }

    @Test
    void homeJpdIsLocalAndCannotBeDeleted() throws Exception {
        // "/jfmc" addresses the home JPD in place of an id.
        Reply home = fixture.call(ADMIN, "GET", JPDS + "/jfmc", null);
        assertEquals("home", home.body().get("name").asText());
        assertTrue(home.body().get("is_local").asBoolean());
        // The home JPD cannot be deleted, and a project admin may not read it.
        assertEquals(400, fixture.call(ADMIN, "DELETE", JPDS + "/" + home.body().get("id").asText(), null).status());
        assertEquals(403, fixture.call(PROJECT_ADMIN, "GET", JPDS + "/jfmc", null).status());
    }

    @Test
    void deleteResetsTheProjectAllotmentAndRemovesTheJpd() throws Exception {
        DeploymentStandIn remote = fixture.platform("acc@deleted");
        String path = JPDS + "/" + fixture.register(JPDS, "deleted", remote, "").body().get("id").asText();
        // Allots project p1 on the remote deployment, so the delete below has an allotment to
        // reset.
        fixture.callStandIn(remote, "PUT", "/projects/api/v1/allotment/p1", null);

        assertEquals(403, fixture.call(PROJECT_ADMIN, "DELETE", path, null).status());
        assertEquals(204, fixture.call(ADMIN, "DELETE", path, null).status());
        assertEquals(404, fixture.call(ADMIN, "GET", path, null).status());
        // After the delete, the remote deployment's allotment lists no projects.
        assertEquals("[]", fixture.callStandIn(remote, "GET", "/projects/api/v1/allotment", null).body().get("projects").toString());
    }

    @Test
    void testConnectivityAndServerDetailsTellPlatformLegacyAndNoAnswer() throws Exception {
        String platform = fixture.platform("acc@probed").baseUrl();
        String legacy = fixture.deployment(DeploymentStandIn.Settings.builder().serviceId("acc@probed-old").legacy(true)
                .version("6.1.0")).baseUrl();
        String closed;
        // Port 0 lets the system choose a free port. The socket closes at the end of the try,
        // which leaves a local URL with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        String request = "{\"jpd_url\":\"%s\"}";

        assertEquals("SUCCESS", fixture.call(ADMIN, "POST", JPDS + "/test_connectivity", String.format(request, platform)).body().get("status").asText());
        assertEquals("FAILURE", fixture.call(ADMIN, "POST", JPDS + "/test_connectivity", String.format(request, closed)).body().get("status").asText());
        // server_details reports the kind of deployment: PLATFORM, LEGACY_SERVICE_UNKNOWN_VERSION,
        // or CONNECTION_FAILED when nothing listens. A value that is not a URL gives 400.
        assertEquals("PLATFORM", fixture.call(ADMIN, "POST", JPDS + "/server_details", String.format(request, platform)).body().get("service_type").asText());
        assertEquals("LEGACY_SERVICE_UNKNOWN_VERSION", fixture.call(ADMIN, "POST", JPDS + "/server_details", String.format(request, legacy)).body().get("service_type").asText());
        assertEquals("CONNECTION_FAILED", fixture.call(ADMIN, "POST", JPDS + "/server_details", String.format(request, closed)).body().get("service_type").asText());
        assertEquals(400, fixture.call(ADMIN, "POST", JPDS + "/server_details", String.format(request, "not a url")).status());
    }
}
