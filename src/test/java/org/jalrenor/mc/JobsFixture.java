/*
 * Test fixture that connects a running service to DeploymentStandIn deployments and the test
 * PostgreSQL database. The constructor must run first: it empties the database, starts the home
 * deployment and then starts the application with settings that name it. deployment and platform
 * add more deployments, call and callStandIn send JSON over HTTP as a chosen user, and the SQL
 * helpers read and write rows directly. Every request authenticates with the shared PASSWORD, and
 * close stops the service before the deployments it started.
 */
package org.jalrenor.mc;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.glassfish.grizzly.http.server.HttpServer;
import org.jalrenor.stubs.deployment.DeploymentStandIn;
import org.jalrenor.stubs.deployment.DeploymentStandIn.User;

/**
 * The service as its main class starts it, on a free port, with the home JPD's stand-in on
 * localhost, remote stand-ins on 127.0.0.1 and the test database emptied first. The monitoring lies
 * outside this part, so {@link #reportOnline} writes its rows for a JPD being registered.
 */
public final class JobsFixture implements AutoCloseable {

    /**
     * These user names must match the user.* properties set in the constructor; every user,
     * including each deployment's admin, shares PASSWORD.
     */
    public static final String ADMIN = "admin";
    public static final String PROJECT_ADMIN = "alice";
    public static final String PASSWORD = "pw";

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Pinned to HTTP/1.1, so the client never tries an HTTP/2 upgrade.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final List<DeploymentStandIn> standIns = new ArrayList<>();
    /**
     * Holds the join key each started deployment was built with; register sends it as the token.
     */
    private final Map<DeploymentStandIn, String> joinKeys = new HashMap<>();
    private final HttpServer server;
    private final String baseUrl;

    public record Reply(int status, JsonNode body) {
    }

    public JobsFixture() throws Exception {
        // Emptied before anything starts, so rows from an earlier test cannot show up in this one.
        TestDatabase.clean();
        // This join key must equal the home.join.key setting below.
        DeploymentStandIn home = deployment(DeploymentStandIn.Settings.builder().host("localhost")
                .serviceId("acc@home").joinKey("home-key"));
        int port;
        // Port 0 lets the system choose a free port. The socket closes again before the server
        // binds the port, so another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("http.port", String.valueOf(port));
        settings.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/mc_test");
        settings.setProperty("db.user", "postgres");
        settings.setProperty("home.url", home.baseUrl());
        settings.setProperty("home.name", "home");
        settings.setProperty("home.join.key", "home-key");
        settings.setProperty("async.timeout.millis", "3000");
        settings.setProperty("token.key", "test-token-key");
        settings.setProperty("user.admin.password", PASSWORD);
        // admin holds ADMIN and SERVICE_ADMIN, so it passes every AuthorizationService check.
        // alice passes only as project admin of proj1, or of any project when no key is given.
        settings.setProperty("user.admin.authorities", "ADMIN,SERVICE_ADMIN");
        settings.setProperty("user.alice.password", PASSWORD);
        settings.setProperty("user.alice.authorities", "PROJECT_ADMIN:proj1");
        server = Application.start(settings);
        // Ends with a slash, so paths given to call must not start with one.
        baseUrl = "http://127.0.0.1:" + port + "/";
    }

    /**
     * A stand-in with an admin user "admin"/"pw", started for the test and stopped with the fixture.
     */
    public DeploymentStandIn deployment(DeploymentStandIn.Settings.SettingsBuilder settings) throws Exception {
        // Every deployment gets the admin user with PASSWORD, which callStandIn and pairingToken
        // rely on.
        DeploymentStandIn.Settings built = settings.user(new User("admin", PASSWORD, true)).build();
        DeploymentStandIn standIn = DeploymentStandIn.start(built);
        standIns.add(standIn);
        joinKeys.put(standIn, built.getJoinKey());
        return standIn;
    }

    public DeploymentStandIn platform(String serviceId) throws Exception {
        // The join key is "key-" plus the service id, e.g. "key-acc@p1" for "acc@p1". The version
        // equals the one register reports, and the lifecycle service id names the home
        // deployment's "acc@home".
        return deployment(DeploymentStandIn.Settings.builder().serviceId(serviceId).joinKey("key-" + serviceId)
                .version("7.104.0").lifecycleStorageType("WARM").lifecycleServiceId("acc@home"));
    }

    public Reply call(String user, String method, String path, String json) throws Exception {
        return send(URI.create(baseUrl + path), user, method, json);
    }

    private Reply send(URI uri, String user, String method, String json) throws Exception {
        // The JSON Content-Type is sent even when there is no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // A null user sends no Authorization header, so the service's checks answer 401.
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // An empty body becomes a null body; a non-empty body that is not JSON makes readTree
        // throw.
        return new Reply(response.statusCode(), response.body().isEmpty() ? null : mapper.readTree(response.body()));
    }

    /**
     * Registers a JPD by the join key of its stand-in, which the monitoring reports online.
     */
    public Reply register(String api, String name, DeploymentStandIn standIn, String extraJson) throws Exception {
        // Polling starts before the POST, so the rows are written as soon as the service stores
        // the JPD. extraJson goes in right after the token and must be empty or begin with a
        // comma, e.g. ",\"tags\":[\"a\"]". Values are inserted as they are, so they must not
        // contain quotes.
        reportOnline(name, "7.104.0");
        return call(ADMIN, "POST", api, String.format("{\"name\":\"%s\",\"url\":\"%s\",\"token\":\"%s\"%s}",
                name, standIn.baseUrl(), joinKeys.get(standIn), extraJson));
    }

    /**
     * A call to a stand-in as its admin.
     */
    public Reply callStandIn(DeploymentStandIn standIn, String method, String path, String json) throws Exception {
        return send(URI.create(standIn.baseUrl() + path), "admin", method, json);
    }

    /**
     * A pairing token created on the stand-in by its admin.
     */
    public String pairingToken(DeploymentStandIn standIn) throws Exception {
        // Throws NullPointerException when the reply has no body or no token field.
        return callStandIn(standIn, "POST", "/access/api/v1/pairing_tokens", "{\"service_type\":\"ACCESS\",\"use_case\":\"mc\"}")
                .body().get("token").asText();
    }

    /**
     * Writes, as the monitoring would, an online Artifactory and the version of the JPD with this
     * name as soon as it is stored.
     */
    public void reportOnline(String name, String version) {
        // Runs on a virtual thread so the caller can go on to the POST. It checks up to 100 times,
        // 100 ms apart, about 10 s in all, and then gives up silently. An exception thrown there
        // ends only that thread and does not fail the test.
        Thread.ofVirtual().start(() -> {
            try {
                for (int i = 0; i < 100; i++) {
                    // When several JPDs carry the name, only the first id returned gets the rows.
                    List<Long> ids = longs("SELECT jpd_id FROM mc_jpd WHERE jpd_name = ?", name);
                    if (!ids.isEmpty()) {
                        writeOnline(ids.get(0), version);
                        return;
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void writeOnline(long jpdId, String version) throws SQLException {
        // The service id is "art@" plus the JPD id, e.g. "art@7" for JPD 7.
        execute("INSERT INTO mc_service (jpd_id_ref, service_id, service_type) VALUES (?, ?, 'ARTIFACTORY')", jpdId, "art@" + jpdId);
        // The node goes to every service row of this JPD, so a second call for the same JPD adds
        // another service plus a node for each service.
        execute("INSERT INTO mc_service_node (service_id_ref, node_id, state) "
                + "SELECT id, 'node-1', 'ONLINE' FROM mc_service WHERE jpd_id_ref = ?", jpdId);
        execute("INSERT INTO mc_jpd_version (jpd_id_ref, jpd_version) VALUES (?, ?)", jpdId, version);
    }

    /**
     * The names of the JPDs of a list reply, sorted.
     */
    public static List<String> names(Reply reply) {
        List<String> names = new ArrayList<>();
        // The body must be a JSON array whose elements each have a name; sort(null) uses natural
        // String order.
        reply.body().forEach(jpd -> names.add(jpd.get("name").asText()));
        names.sort(null);
        return names;
    }

    /**
     * The first value of a count or id query once it is at least minimum, polling for up to 5 s.
     */
    public long await(long minimum, String sql, Object... parameters) throws Exception {
        long value = 0;
        // Up to 50 reads, each followed by a 100 ms sleep, including the read that reaches
        // minimum. The last value is returned even when it is still below minimum, so the caller
        // must check it; an empty result counts as 0. Example: with minimum 1 and reads of 0, 0
        // and 1, it returns 1 after about 300 ms.
        for (int i = 0; i < 50 && value < minimum; i++, Thread.sleep(100)) {
            List<Long> values = longs(sql, parameters);
            value = values.isEmpty() ? 0 : values.get(0);
        }
        return value;
    }

    public void execute(String sql, Object... parameters) throws SQLException {
        // Each call takes its own connection from the test data source and closes it together with
        // the statement.
        try (Connection connection = TestDatabase.dataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, parameters)) {
            statement.execute();
        }
    }

    public List<Long> longs(String sql, Object... parameters) throws SQLException {
        List<Long> values = new ArrayList<>();
        try (Connection connection = TestDatabase.dataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, parameters);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Only the first column is read, and a SQL NULL comes back as 0.
                values.add(resultSet.getLong(1));
            }
        }
        return values;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            // JDBC parameters are 1-based and bound in order; setObject picks the SQL type from
            // the Java value.
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }

    @Override
    public void close() {
        // The service is stopped before all deployments; threads started by reportOnline keep
        // running until their own loop ends.
        server.shutdownNow();
        standIns.forEach(DeploymentStandIn::stop);
    }
}
