/*
 * Runs the JPD repository facades against the test database: the write facade with a tags
 * extension inserts rows, the read facade rebuilds Jpd objects from them, and the register facade
 * combines the two, checking for conflicts before it writes. Other tests cover tag, topology and
 * project reads and how DatabaseJobRunner rolls back or swallows failures. The database is emptied
 * before each test, so JPD ids start at 1 in insertion order.
 */
package org.jalrenor.mc.jdbc.repositories;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.jalrenor.mc.TestDatabase;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.jpd.errors.JpdConflictException;
import org.jalrenor.mc.jpd.errors.JpdGoneException;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.mc.tags.ui.v1.TagRequest;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.Version;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JpdFeatureRepositoryFacadesTest {

    private final DataSource ds = TestDatabase.dataSource();
    private final IdGenerator ids = new IdGenerator();
    /**
     * The supplier marks JPD 1 as the home JPD.
     */
    private final JpdFeatureReadRepositoryFacade read = new JpdFeatureReadRepositoryFacade(ds, ids, () -> JpdId.of(1));
    /**
     * The tags extension writes a JPD's tags in the same job as its row.
     */
    private final JpdFeatureWriteRepositoryFacade write =
        new JpdFeatureWriteRepositoryFacade(ds, ids, new JpdFeatureWriteRepositoryFacade.JpdTagsExtension());
    /**
     * Wraps the read facade for conflict checks and the write facade for the inserts, updates and
     * deletes themselves.
     */
    private final JpdRegisterRepositoryFacade register = new JpdRegisterRepositoryFacade(read, write);

    @BeforeEach
    void clean() {
        TestDatabase.clean();
    }

    @Test
    void storedJpdComesBackWithItsDetails() throws Exception {
        // Tags are given as "b", "a" and read back as "a", "b".
        Jpd home = Rows.jpd("home", "http://localhost:8082", "b", "a");
        home.setLocation(Jpd.Location.builder().cityName("Lyon").countryCode("FR").latitude(45.7).longitude(4.8).build());
        register.addJpd(home);
        register.addJpd(Rows.jpd("edge", "http://127.0.0.1:8083"));
        // addJpd writes the generated id back into the object it was given.
        assertEquals(1L, home.getId());
        // Artifactory has one offline and one online node and reads as ONLINE, Xray reads OFFLINE,
        // and the Access service is left out of getServices; one offline service makes the JPD
        // PARTIAL.
        Rows.service(1, "jfrt@home", "ARTIFACTORY", "OFFLINE", "ONLINE");
        Rows.service(1, "jfxr@home", "XRAY", "OFFLINE");
        Rows.service(1, "jfac@home", "ACCESS", "ONLINE");
        Rows.service(2, "jfrt@edge", "ARTIFACTORY", "ONLINE");
        // Both licenses share the same valid-through value, which comes back unchanged through
        // getTime().
        String license = "INSERT INTO mc_jpd_license (jpd_ref, license_type, license_valid_through, node_id, license_hash, "
            + "license_to) VALUES (1, ?, 4102444800000, 'node', 'hash', ?)";
        // ENTERPRISE outranks EDGE, so the acme license sorts first.
        Rows.sql(license, "EDGE", "edge corp");
        Rows.sql(license, "ENTERPRISE", "acme");
        Rows.sql("INSERT INTO mc_jpd_version VALUES (1, '7.77.3')");
        Rows.sql("INSERT INTO mc_custom_jpd_url VALUES (1, 'https://home.example')");
        Rows.sql("INSERT INTO mc_jpd_storage VALUES (1, '12 GB')");
        // The second call replaces the first link; its WARM target jfrt@edge resolves to JPD 2 as
        // the cold link, and the JPD itself is not cold.
        write.replaceJpdLifeCycleLink(JpdId.of(1), LifecycleLinkResult.builder()
            .storageType(LifecycleLinkResult.StorageType.COLD).serviceId("jfrt@nowhere").build());
        write.replaceJpdLifeCycleLink(JpdId.of(1), LifecycleLinkResult.builder()
            .storageType(LifecycleLinkResult.StorageType.WARM).serviceId("jfrt@edge").build());

        Jpd found = read.findByJpdId(JpdId.of(1)).orElseThrow();
        assertEquals(List.of(service(Jpd.ServiceType.ARTIFACTORY, Jpd.ServiceStatusCode.ONLINE),
            service(Jpd.ServiceType.XRAY, Jpd.ServiceStatusCode.OFFLINE)), found.getServices());
        assertEquals(Jpd.JpdStatusCode.PARTIAL, found.getStatus().getCode());
        assertEquals(List.of("a", "b"), found.getTags());
        assertEquals(Optional.of(LicenseType.ENTERPRISE), found.getLicenses().getBestLicenseType());
        assertEquals("acme", found.getLicenses().getLicensesSortedBestFirst().get(0).getLicensedTo());
        assertEquals(4102444800000L, found.getLicenses().getLicensesSortedBestFirst().get(0).getValidThrough().getTime());
        assertEquals(Version.of("7.77.3"), found.getVersion());
        assertEquals("http://localhost:8082", found.getUrl().getRawValue());
        // The raw URL keeps the registered address, and getBaseUrl returns the custom URL.
        assertEquals("https://home.example", found.getBaseUrl());
        assertEquals("12 GB", found.getStorage().getUsedSpace());
        assertFalse(found.isCold());
        assertEquals(JpdId.of(2), found.getColdLink());
        assertTrue(found.isLocal());
        assertEquals(home.getLocation(), found.getLocation());
        // The stored hash is the hash of the JPD name.
        assertEquals(JpdHash.ofUnhashed("home").getValue(), found.getHash().getValue());
        assertTrue(read.existsJpdLifeCycleLink(found));

        // With no custom URL, the base URL falls back to the registered one; missing version and
        // location rows read as null.
        Jpd edge = read.findByJpdId(JpdId.of(2)).orElseThrow();
        assertFalse(edge.isLocal());
        assertEquals(Jpd.JpdStatusCode.ONLINE, edge.getStatus().getCode());
        assertEquals("http://127.0.0.1:8083", edge.getBaseUrl());
        assertNull(edge.getVersion());
        assertNull(edge.getLocation());
        assertFalse(read.existsJpdLifeCycleLink(edge));
        // findAll returns JPDs in id order.
        assertEquals(List.of(1L, 2L), read.findAll().stream().map(Jpd::getId).toList());
        assertTrue(read.exists(JpdId.of(2)));
        assertFalse(read.exists(JpdId.of(3)));
        assertTrue(read.findByJpdId(JpdId.of(3)).isEmpty());

        // The rows are added after edge was loaded, and loadServicesAndUpdateStatusAndVersion
        // refreshes the object in place: the UNREACHABLE_JPD issue makes the status OFFLINE with
        // the issue message, and the new version shows up.
        Rows.sql("INSERT INTO mc_jpd_version VALUES (2, '7.80.0')");
        Rows.sql("INSERT INTO mc_jpd_issue (jpd_id_ref, issue_type, message) VALUES (2, 'UNREACHABLE_JPD', 'down')");
        read.loadServicesAndUpdateStatusAndVersion(edge);
        assertEquals(Jpd.JpdStatus.builder().code(Jpd.JpdStatusCode.OFFLINE).message("down").build(), edge.getStatus());
        assertEquals(Version.of("7.80.0"), edge.getVersion());
    }

    @Test
    void searchMatchesNameTagAndUrlPatterns() throws Exception {
        register.addJpd(Rows.jpd("dev-eu", "http://127.0.0.1:8001", "europe", "dev"));
        register.addJpd(Rows.jpd("dev-us", "http://127.0.0.1:8002", "america"));
        register.addJpd(Rows.jpd("prod_eu", "https://prod.example", "europe"));
        assertEquals(List.of("dev-eu", "dev-us", "prod_eu"), names(read.search(null, null, null)));
        assertEquals(List.of("dev-eu", "dev-us"), names(read.search("dev*", null, null)));
        assertEquals(List.of(), names(read.search("dev", null, null)));
        assertEquals(List.of("prod_eu"), names(read.search("*_eu", null, null)));
        assertEquals(List.of("dev-eu", "prod_eu"), names(read.search(null, "eur*", null)));
        assertEquals(List.of("dev-eu"), names(read.search("dev*", "europe", null)));
        assertEquals(List.of("dev-us"), names(read.search(null, null, "*:8002")));
        assertEquals(List.of("prod_eu"), names(read.search(null, "europe", "https://*")));
    }

    @Test
    void duplicateNameUrlOrHashIsAConflictAndLeavesNothing() throws Exception {
        // sameName gets its own hash so only the name collides; sameHash takes the hash of "one",
        // which Rows.jpd derives from the name.
        register.addJpd(Rows.jpd("one", "http://127.0.0.1:8001"));
        Jpd sameName = Rows.jpd("one", "http://127.0.0.1:8002");
        sameName.setHash(JpdHash.ofUnhashed("other"));
        Jpd sameUrl = Rows.jpd("two", "http://127.0.0.1:8001");
        Jpd sameHash = Rows.jpd("three", "http://127.0.0.1:8003");
        sameHash.setHash(JpdHash.ofUnhashed("one"));
        for (Jpd jpd : List.of(sameName, sameUrl, sameHash)) {
            // Both the register facade's check and the write facade's bare insert must report the
            // same conflict type.
            assertThrows(JpdConflictException.class, () -> register.addJpd(jpd));
            // the unique constraints give the same answer without the check
            assertThrows(JpdConflictException.class, () -> write.addJpd(jpd));
        }
        assertEquals("A JPD named 'one' already exists.",
            assertThrows(JpdConflictException.class, () -> register.addJpd(sameName)).getMessage());

        // a failing extension rolls back the JPD row and the tags created before it
        JpdFeatureWriteRepositoryFacade failing = new JpdFeatureWriteRepositoryFacade(ds, ids,
            new JpdFeatureWriteRepositoryFacade.JpdTagsExtension(),
            (connection, jpd) -> new TagRepository(connection).create(Tag.builder().value("t").build()));
        assertThrows(JpdConflictException.class, () -> failing.addJpd(Rows.jpd("four", "http://127.0.0.1:8004", "t")));
        // Only the first JPD remains and tag "t" does not exist, so the JPD row and the tag were
        // both undone.
        assertEquals(List.of("one"), names(read.findAll()));
        assertFalse(new JpdFeatureTagRepositoryFacade(ds).allTagsExist(List.of(tag("t"))));
    }

    @Test
    void updateAndDelete() throws Exception {
        Jpd jpd = Rows.jpd("one", "http://127.0.0.1:8001", "a");
        register.addJpd(jpd);
        Rows.replaceToken("http://127.0.0.1:8001", "secret");
        Rows.service(jpd.getId(), "jfrt@one", "ARTIFACTORY", "ONLINE");
        JpdBaseUrl oldUrl = jpd.getUrl();
        Jpd updated = jpd.toBuilder().name("uno").url(JpdBaseUrl.ofPlatform("http://127.0.0.1:8009"))
            .tags(new ArrayList<>(List.of("b"))).build();
        // With the last flag false the call is refused with IllegalArgumentException and the old
        // URL's token is left alone; with it true the name, URL and tags change and that token is
        // deleted.
        assertThrows(IllegalArgumentException.class, () -> register.update(updated, oldUrl, true, false));
        assertEquals(Optional.of("secret"), Rows.token(oldUrl.getRawValue()));

        register.update(updated, oldUrl, true, true);
        Jpd found = read.findByJpdId(JpdId.of(jpd.getId())).orElseThrow();
        assertEquals("uno", found.getName());
        assertEquals("http://127.0.0.1:8009", found.getUrl().getRawValue());
        assertEquals(List.of("b"), found.getTags());
        assertTrue(Rows.token(oldUrl.getRawValue()).isEmpty());

        // Removal also deletes the JPD's service nodes; updating a removed JPD throws
        // JpdGoneException, while removing it a second time does nothing.
        register.removeJpd(found);
        assertFalse(read.exists(JpdId.of(jpd.getId())));
        assertTrue(new DatabaseJobRunner().runJob(ds, c -> new JpdServiceNodeRepository(c).findByJpdId(jpd.getId())).isEmpty());
        assertThrows(JpdGoneException.class, () -> register.update(updated, updated.getUrl(), false, false));
        assertDoesNotThrow(() -> register.removeJpd(found));
    }

    @Test
    void tagFacadeAttachesOnlyExistingTags() throws Exception {
        Jpd jpd = Rows.jpd("one", "http://127.0.0.1:8001", "a", "b");
        register.addJpd(jpd);
        JpdFeatureTagRepositoryFacade tags = new JpdFeatureTagRepositoryFacade(ds);
        assertTrue(tags.allTagsExist(List.of(tag("a"), tag("b"))));
        assertFalse(tags.allTagsExist(List.of(tag("a"), tag("c"))));
        // Only tags that already exist are attached, so "c" is dropped; an empty list removes
        // every tag.
        tags.updateTags(jpd, List.of(tag("b"), tag("c")));
        assertEquals(List.of("b"), read.findByJpdId(JpdId.of(jpd.getId())).orElseThrow().getTags());
        tags.updateTags(jpd, List.of());
        assertEquals(List.of(), read.findByJpdId(JpdId.of(jpd.getId())).orElseThrow().getTags());
    }

    @Test
    void topologyAndProjectsAreReadForEveryJpd() throws Exception {
        register.addJpd(Rows.jpd("one", "http://127.0.0.1:8001"));
        register.addJpd(Rows.jpd("two", "http://127.0.0.1:8002"));
        Rows.sql("INSERT INTO mc_topology VALUES (1, ?)", "{\"nodes\":[]}".getBytes(UTF_8));
        // The project row with a NULL JPD reference is left out of the map, and JPD 2's projects
        // come back as used 3 of allotted 10.
        Rows.sql("INSERT INTO mc_jpd_project VALUES (2, 3, 10)");
        Rows.sql("INSERT INTO mc_jpd_project VALUES (NULL, 1, 1)");
        assertEquals(Map.of(JpdId.of(1), "{\"nodes\":[]}"), new JpdFeatureTopologyRepository(ds).findAll());
        assertEquals(Map.of(JpdId.of(2), Jpd.Projects.builder().used(3).allotted(10).build()),
            new JpdFeatureProjectRepository(ds).findAll());
    }

    @Test
    void jobRunnerRollsBackOnlyTransactionsAndRethrowsWhatIsNotHandled() {
        DatabaseJobRunner runner = new DatabaseJobRunner();
        // Inserts the same tag twice, so the second insert fails with a duplicate key.
        DatabaseWriteJob.Main twoTags = c -> {
            new TagRepository(c).create(Tag.builder().value("x").build());
            new TagRepository(c).create(Tag.builder().value("x").build());
        };
        // In a transaction the failure rolls back the first insert and is rethrown wrapped in
        // UnrecoverableRepositoryException.
        UnrecoverableRepositoryException e = assertThrows(UnrecoverableRepositoryException.class,
            () -> runner.runJobInTransaction(ds, DatabaseWriteJob.builder().main(twoTags).build()));
        assertInstanceOf(DuplicateKeyException.class, e.getCause());
        assertFalse(new JpdFeatureTagRepositoryFacade(ds).allTagsExist(List.of(tag("x"))));
        // Without a transaction the first insert stays, and a handler that returns true for
        // DuplicateKeyException stops the failure from being rethrown.
        runner.runJob(ds, DatabaseWriteJob.builder().main(twoTags).failureHandler(f -> f instanceof DuplicateKeyException).build());
        assertTrue(new JpdFeatureTagRepositoryFacade(ds).allTagsExist(List.of(tag("x"))));
    }

    /**
     * Builds the expected service with only a type and status code, as the read facade returns
     * them.
     */
    private static Jpd.Service service(Jpd.ServiceType type, Jpd.ServiceStatusCode code) {
        return Jpd.Service.builder().type(type).status(Jpd.ServiceStatus.builder().code(code).build()).build();
    }

    private static TagRequest tag(String value) {
        return TagRequest.builder().tag(value).build();
    }

    private static List<String> names(List<Jpd> jpds) {
        return jpds.stream().map(Jpd::getName).toList();
    }
}
