/*
 * Runs the JPD, legacy and server-details clients over HTTP against two DeploymentStandIn servers,
 * one platform and one legacy, plus a port where nothing listens. Both servers are started once
 * for the class and stopped after it. Tokens are kept in the test database, which is emptied
 * before each test so no token carries over from one test to the next. Each test drives a full
 * flow: join or pair for a token, store it, then make calls that need it, and check how failures
 * map to ForbiddenException and UnreachableException.
 */
package org.jalrenor.mc.clients;

import static org.jalrenor.mc.clients.details.ServerDetailsResult.Status.CONNECTION_FAILED;
import static org.jalrenor.mc.clients.details.ServerDetailsResult.Status.LEGACY_SERVICE_UNKNOWN_VERSION;
import static org.jalrenor.mc.clients.details.ServerDetailsResult.Status.PLATFORM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.mc.TestDatabase;
import org.jalrenor.mc.clients.key.TrustedKey;
import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.primitives.ServiceType;
import org.jalrenor.primitives.Version;
import org.jalrenor.stubs.deployment.DeploymentStandIn;
import org.jalrenor.stubs.deployment.DeploymentStandIn.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeploymentClientsTest {

    /**
     * One Timeouts instance shared by every client under test.
     */
    private static final Timeouts TIMEOUTS = new Timeouts(3000);
    private static DeploymentStandIn platform;
    private static DeploymentStandIn legacy;
    private static JpdBaseUrl url;
    private static JpdBaseUrl closed;
    private static JpdClients clients;
    private static LegacyClientProvider legacyClients;

    @BeforeAll
    static void start() throws Exception {
        // Both servers share this service id, join key and user pair: admin is an administrator
        // and bob is not.
        DeploymentStandIn.Settings.SettingsBuilder settings = DeploymentStandIn.Settings.builder()
                .serviceId("acc@remote-1").joinKey("join-1")
                .user(new User("admin", "secret", true)).user(new User("bob", "pw", false));
        platform = DeploymentStandIn.start(settings.build());
        // The same builder is reused after the platform build, so legacy(true) and the version
        // affect only this second server.
        legacy = DeploymentStandIn.start(settings.legacy(true).version("6.9.0").build());
        url = JpdBaseUrl.ofPlatform(platform.baseUrl());
        // Binds a free port and releases it when the try block ends, leaving an address that
        // refuses connections and serves the CONNECTION_FAILED and unreachable cases.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = JpdBaseUrl.ofPlatform("http://127.0.0.1:" + socket.getLocalPort());
        }
        // The platform URL is passed as the home JPD, which getLocal() and get(url) then resolve
        // against.
        clients = new JpdClients(TestDatabase.dataSource(), url, TIMEOUTS);
        legacyClients = new LegacyClientProvider(TestDatabase.dataSource(), TIMEOUTS);
    }

    @AfterAll
    static void stop() {
        platform.stop();
        legacy.stop();
    }

    @BeforeEach
    void clean() {
        TestDatabase.clean();
    }

    @Test
    void joinGivesATokenThatIsStoredEncryptedAndSent() throws Exception {
        // Before any token exists, the service id can still be read, but an authenticated call
        // fails; it does so asynchronously, so the ForbiddenException arrives as the cause of an
        // ExecutionException.
        RemoteJpdClient client = clients.getRemote(url);
        assertEquals("acc@remote-1", client.getAccessServiceIdUnauthenticated().getFormattedString());
        ExecutionException noToken = assertThrows(ExecutionException.class, () -> client.config().getSaas().get());
        assertInstanceOf(ForbiddenException.class, noToken.getCause());

        // The key matches the joinKey configured on the server, and the returned token carries the
        // join scope.
        String token = client.join("join-1");
        assertEquals("service-trust:join", JwtAccessTokenImpl.parseTokenValue(token).getScope());
        client.replaceAccessToken(token);

        // The database row must hold something other than the plain token, because the key set in
        // TestDatabase encrypts it on write.
        String stored = storedTokenValue(url);
        assertFalse(stored.contains(token));
        assertEquals(Optional.of(false), client.config().getSaas().get());
    }

    @Test
    void pairingGivesAPairingScopedTokenOnce() {
        // A join token is needed first because creating a pairing token is an authenticated call.
        clients.get(url).replaceAccessToken(clients.get(url).join("join-1"));
        String pairingToken = clients.get(url).token().createPairingToken(ServiceType.ACCESS, "mc").getToken();

        // The first pairing succeeds and yields a pairing-mc scoped token; replaying the same
        // pairing token is refused, so it is single-use.
        String token = clients.get(url).pairWithAccess(pairingToken);
        assertEquals("service-trust:pairing-mc", JwtAccessTokenImpl.parseTokenValue(token).getScope());
        assertThrows(ForbiddenException.class, () -> clients.get(url).pairWithAccess(pairingToken));

        clients.get(url).replaceAccessToken(token);
        TrustedKey key = TrustedKey.builder().alias("gpg-1").publicKey("KEY").build();
        // The upload reports through a callback, so a one-element array captures the result, and
        // join() waits for the future before the assertion.
        TrustedKey[] uploaded = new TrustedKey[1];
        clients.get(url).trustedKey().uploadKey(key, RestCallbacks.delegate(k -> uploaded[0] = k, e -> { })).join();
        assertEquals(key, uploaded[0]);
    }

    @Test
    void wrongJoinKeyFails() {
        assertThrows(ForbiddenException.class, () -> clients.get(url).join("wrong"));
    }

    @Test
    void serverDetailsTellPlatformLegacyAndNothing() throws Exception {
        // Built without a data source: asking for server details needs no stored token.
        ServerDetailsClientProvider details = new ServerDetailsClientProvider(TIMEOUTS);
        assertEquals(PLATFORM, details.get(url).serverDetails().getStatus());
        assertTrue(details.get(url).serverDetails().isJpd());
        // The legacy server was built with version 6.9.0, yet the status reports an unknown
        // version, not a supported one.
        assertEquals(LEGACY_SERVICE_UNKNOWN_VERSION, details.get(JpdBaseUrl.ofPlatform(legacy.baseUrl())).serverDetails().getStatus());
        assertEquals(CONNECTION_FAILED, details.get(closed).serverDetails().getStatus());
    }

    @Test
    void legacyServiceWithBasicCredentialsThenStoredToken() throws Exception {
        // Without stored tokens, each call must carry basic credentials; a wrong password or no
        // credentials at all is refused.
        LegacyClient client = legacyClients.getLegacy(JpdBaseUrl.ofLegacy(legacy.baseUrl()));
        assertEquals(Version.of("6.9.0"), client.version().getVersion("admin", "secret"));
        assertTrue(client.artifactory().isAdmin("admin", "secret"));
        assertFalse(client.artifactory().isAdmin("bob", "pw"));
        assertThrows(ForbiddenException.class, () -> client.version().getVersion("admin", "wrong"));
        assertThrows(ForbiddenException.class, () -> client.version().getVersion());

        // initTokens exchanges admin credentials for stored tokens, after which the same calls
        // succeed without credentials and the access service id matches the server settings.
        client.initTokens("admin", "secret");
        assertEquals(Version.of("6.9.0"), client.version().getVersion());
        assertEquals("acc@remote-1", client.access().getServiceIdSync().getFormattedString());
    }

    @Test
    void sharedProjectsRoundTripOnTheHomeJpd() {
        // Joining stores a token for the home URL, which the local client needs for the
        // shared-project calls.
        clients.get(url).replaceAccessToken(clients.get(url).join("join-1"));
        LocalJpdClient.SharedProjects shared = clients.getLocal().sharedProject();
        ProjectResourceEntity resource = ProjectResourceEntity.builder().resourceName("jpd 1").isSharedWithAllProjects(true)
                .sharedProjects(Set.of(ProjectResourceEntity.SharedProject.builder().projectKey("p1").build())).build();

        // Shares the resource, reads it back by name for project "default", removes it, and checks
        // that the project has no destinations left.
        shared.shareJpdWithProjects("default", resource);
        assertEquals(resource, shared.fetchJpdDestinationsForProject("default").get("jpd 1"));
        shared.removeProjectResource("default", "jpd 1");
        assertTrue(shared.fetchJpdDestinationsForProject("default").isEmpty());
    }

    @Test
    void errorsMapTo403404AndUnreachable() {
        // A token of a user who is no admin: the deployment answers 403.
        legacyClients.getLegacy(url).initTokens("bob", "pw");
        // The exception message carries the HTTP status code, which the assertion looks for.
        RestException forbidden = assertThrows(ForbiddenException.class,
                () -> clients.get(url).token().createPairingToken(ServiceType.ACCESS, "mc"));
        assertTrue(forbidden.getMessage().contains("403"), forbidden.getMessage());

        // With a valid join token the same server answers 404 for a missing resource, and that
        // becomes an UnreachableException with is404() true.
        clients.get(url).replaceAccessToken(clients.get(url).join("join-1"));
        UnreachableException notFound = assertThrows(UnreachableException.class,
                () -> clients.getLocal().sharedProject().removeProjectResource("default", "missing"));
        assertTrue(notFound.is404());
        // The lifecycle call is asynchronous, so its error arrives through the error callback, not
        // as a thrown exception.
        RestException[] lifecycleError = new RestException[1];
        clients.get(url).lifecycleLink().getLifecycleLink(RestCallbacks.delegate(r -> { }, e -> lifecycleError[0] = e)).join();
        assertTrue(assertInstanceOf(UnreachableException.class, lifecycleError[0]).is404());

        // A refused connection is also an UnreachableException, but one with is404() false, which
        // tells it apart from a missing resource.
        UnreachableException unreachable = assertThrows(UnreachableException.class, () -> clients.get(closed).join("join-1"));
        assertFalse(unreachable.is404());
        // A token is set so the upload goes out; orTimeout makes join() fail after five seconds if
        // the future never completes, instead of hanging the test.
        clients.get(closed).replaceAccessToken("any");
        RestException[] uploadError = new RestException[1];
        CompletableFuture<Void> upload = clients.get(closed).trustedKey()
                .uploadKey(TrustedKey.builder().alias("a").publicKey("k").build(), RestCallbacks.delegate(k -> { }, e -> uploadError[0] = e));
        upload.orTimeout(5, TimeUnit.SECONDS).join();
        assertFalse(assertInstanceOf(UnreachableException.class, uploadError[0]).is404());
    }

    /**
     * Reads the ACCESS token row for the URL, decodes its bytes as UTF-8, and asserts that the row
     * exists and is not empty.
     */
    private static String storedTokenValue(JpdBaseUrl jpdUrl) throws Exception {
        try (Connection c = TestDatabase.dataSource().getConnection();
             PreparedStatement s = c.prepareStatement("SELECT token_value FROM mc_token WHERE jpd_base_url = ? AND service_type = 'ACCESS'")) {
            s.setString(1, jpdUrl.getRawValue());
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                String value = new String(rs.getBytes(1), StandardCharsets.UTF_8);
                assertNotEquals("", value);
                return value;
            }
        }
    }
}
