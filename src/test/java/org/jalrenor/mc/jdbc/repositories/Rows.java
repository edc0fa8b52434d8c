/*
 * Test helpers that write rows straight into the test database, store and read access tokens
 * through TokenRepository jobs, and build unsaved domain Jpd objects. sql is the raw path that
 * service uses. replaceToken and token go through DatabaseJobRunner, the first with
 * runJobInTransaction and the second with runJob.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jalrenor.mc.TestDatabase;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.JpdHash;

/**
 * Writes the rows the monitoring would write, and builds domain JPDs.
 */
final class Rows {

    private Rows() {
    }

    /**
     * Opens its own connection from TestDatabase for each call. Values are bound in order from
     * index 1, and any SQLException is rethrown unchecked so test code needs no throws clause.
     */
    static void sql(String sql, Object... values) {
        try (Connection connection = TestDatabase.dataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds a service with one node per state.
     */
    static void service(long jpdId, String serviceId, String type, String... nodeStates) {
        // Inserts the service row first, because each node row looks up its parent afterwards.
        sql("INSERT INTO mc_service (jpd_id_ref, service_id, service_type) VALUES (?, ?, ?)", jpdId, serviceId, type);
        for (String state : nodeStates) {
            // The parent is found as max(id) in mc_service, which is the service inserted just
            // above as long as no other insert comes in between. Every node of the service gets
            // the same node_id, serviceId + "-node".
            sql("INSERT INTO mc_service_node (service_id_ref, node_id, state) "
                + "SELECT max(id), ?, ? FROM mc_service", serviceId + "-node", state);
        }
    }

    static void replaceToken(String url, String token) {
        // Replaces the "ACCESS" token for the URL inside a transaction.
        new DatabaseJobRunner().runJobInTransaction(TestDatabase.dataSource(), DatabaseWriteJob.builder()
            .name("store token")
            .main(connection -> new TokenRepository(connection).replaceToken(url, "ACCESS", token))
            .build());
    }

    /**
     * Reads the "ACCESS" token for the URL, which is empty when none is stored.
     */
    static Optional<String> token(String url) {
        return new DatabaseJobRunner().runJob(TestDatabase.dataSource(),
            connection -> new TokenRepository(connection).findToken(url, "ACCESS"));
    }

    /**
     * The tags are copied into an ArrayList, so the Jpd gets a list that can be changed. The hash
     * is made from the name.
     */
    static Jpd jpd(String name, String url, String... tags) throws Exception {
        return Jpd.builder()
            .name(name)
            .url(JpdBaseUrl.ofPlatform(url))
            .hash(JpdHash.ofUnhashed(name))
            .saas(false)
            .tags(new ArrayList<>(List.of(tags)))
            .build();
    }
}
