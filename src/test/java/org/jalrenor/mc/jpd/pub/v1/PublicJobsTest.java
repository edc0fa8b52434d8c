/*
 * Exercises the v1/jpds HTTP endpoints against a running program through JobsFixture. Setup
 * registers "alpha" with the tag "eu" and "beta" with the tags "us" and "eu-west". It then gives
 * beta an UNREACHABLE_JPD issue row, so the search test can filter by status. The search test
 * reads that shared state, while the CRUD test registers its own deployment, "gamma", and deletes
 * it at the end.
 */
package org.jalrenor.mc.jpd.pub.v1;

import static org.jalrenor.mc.JobsFixture.ADMIN;
import static org.jalrenor.mc.JobsFixture.PROJECT_ADMIN;
import static org.jalrenor.mc.JobsFixture.names;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.jalrenor.mc.JobsFixture;
import org.jalrenor.mc.JobsFixture.Reply;
import org.jalrenor.stubs.deployment.DeploymentStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of v1/jpds over HTTP, through the program's own start.
 */
class PublicJobsTest {

    private static final String JPDS = "v1/jpds";
    private static JobsFixture fixture;
    private static DeploymentStandIn beta;

    @BeforeAll
    static void start() throws Exception {
        fixture = new JobsFixture();
        assertEquals(201, fixture.register(JPDS, "alpha", fixture.platform("acc@alpha"), ",\"tags\":[\"eu\"]").status());
        beta = fixture.platform("acc@beta");
        Reply reply = fixture.register(JPDS, "beta", beta, ",\"tags\":[\"us\",\"eu-west\"]");
        // The issue is keyed by beta's numeric id, which is the reply id without its "JPD-"
        // prefix.
        fixture.execute("INSERT INTO mc_jpd_issue (jpd_id_ref, issue_type, message) VALUES (?, 'UNREACHABLE_JPD', 'down')",
                Long.parseLong(reply.body().get("id").asText().substring(4)));
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    void searchByTagNameUrlAndStatus() throws Exception {
        // An exact tag matches only "eu", while "eu*" also matches "eu-west".
        assertEquals(List.of("alpha"), names(fixture.call(ADMIN, "GET", JPDS + "?tag=eu", null)));
        assertEquals(List.of("alpha", "beta"), names(fixture.call(ADMIN, "GET", JPDS + "?tag=eu*", null)));
        // A project admin may search too. "be*" matches names that begin with "be".
        assertEquals(List.of("beta"), names(fixture.call(PROJECT_ADMIN, "GET", JPDS + "?name=be*", null)));
        // Takes the base URL's text after its second colon and matches it with a leading wildcard,
        // so only beta's URL matches.
        assertEquals(List.of("beta"), names(fixture.call(ADMIN, "GET", JPDS + "?url=*:" + beta.baseUrl().split(":")[2], null)));
        // The status value is accepted in lowercase as well as in uppercase, and is combined here
        // with a tag filter.
        assertEquals(List.of("beta"), names(fixture.call(ADMIN, "GET", JPDS + "?status=offline", null)));
        assertEquals(List.of("alpha"), names(fixture.call(ADMIN, "GET", JPDS + "?status=ONLINE&tag=eu*", null)));

        // An unknown status and an uppercase tag are both refused with 400. A call without a user
        // is refused with 401.
        assertEquals(400, fixture.call(ADMIN, "GET", JPDS + "?status=asleep", null).status());
        assertEquals(400, fixture.call(ADMIN, "GET", JPDS + "?tag=EU", null).status());
        assertEquals(401, fixture.call(null, "GET", JPDS, null).status());
    }

    @Test
    void addWithTagsThenGetUpdateAndDelete() throws Exception {
        DeploymentStandIn gamma = fixture.platform("acc@gamma");
        // Registering without credentials is refused with 400.
        assertEquals(400, fixture.call(ADMIN, "POST", JPDS, "{\"name\":\"gamma\",\"url\":\"" + gamma.baseUrl() + "\"}").status());
        String path = JPDS + "/" + fixture.register(JPDS, "gamma", gamma, ",\"tags\":[\"new-tag\"]").body().get("id").asText();
        assertEquals("[\"new-tag\"]", fixture.call(ADMIN, "GET", path, null).body().get("tags").toString());

        // A project admin may not update, and gets 403.
        assertEquals(403, fixture.call(PROJECT_ADMIN, "PUT", path, "{\"name\":\"gamma2\"}").status());
        // A full update replaces both the name and the tags.
        assertEquals(204, fixture.call(ADMIN, "PUT", path, "{\"name\":\"gamma2\",\"url\":\"" + gamma.baseUrl() + "\",\"tags\":[\"other\"]}").status());
        Reply updated = fixture.call(ADMIN, "GET", path, null);
        assertEquals("gamma2", updated.body().get("name").asText());
        assertEquals("[\"other\"]", updated.body().get("tags").toString());
        // Updating an unknown but well-formed id returns 404.
        assertEquals(404, fixture.call(ADMIN, "PUT", JPDS + "/JPD-999", "{\"name\":\"x\",\"url\":\"" + gamma.baseUrl() + "\"}").status());

        // After the delete, the same path returns 404.
        assertEquals(204, fixture.call(ADMIN, "DELETE", path, null).status());
        assertEquals(404, fixture.call(ADMIN, "GET", path, null).status());
    }
}
