/*
 * Supplies every test with one lazily built PostgreSQL DataSource and a way to empty its tables
 * between tests. The first call to dataSource() applies the schema and sets the token encryption
 * key before any caller gets the pool, so later repository code can encrypt and decrypt tokens.
 * clean() goes through dataSource() too, so it can be called first without setup.
 */
package org.jalrenor.mc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.jdbc.repositories.SqlTypeConverter;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The test database mc_test on the local PostgreSQL (created beforehand, e.g. by .ci/run), with
 * schema.sql applied once and a test token key set.
 */
@UtilityClass
public class TestDatabase {

    /**
     * Passed as one comma list to a single TRUNCATE, so every table is emptied together and
     * CASCADE also empties any table that references one of these.
     */
    private static final String TABLES = "mc_jpd, mc_service, mc_service_node, mc_tag, mc_jpd_tag, mc_custom_jpd_url, "
        + "mc_token, mc_jpd_license, mc_jpd_issue, mc_jpd_version, mc_jpd_edge_status, mc_jpd_lifecycle_link, "
        + "mc_jpd_storage, mc_jpd_project, mc_topology, mc_jpd_entitlement";

    /**
     * Stays null until the first dataSource() call and is then shared by every test class in the
     * JVM.
     */
    private static DataSource dataSource;

    /**
     * Synchronized so that two first callers cannot both apply the schema; the field is assigned
     * only after the schema and key are in place, so a failing applySchema leaves it null and the
     * next call tries again.
     */
    public static synchronized DataSource dataSource() {
        if (dataSource == null) {
            PGSimpleDataSource pg = new PGSimpleDataSource();
            pg.setUrl("jdbc:postgresql://127.0.0.1:5432/mc_test");
            pg.setUser("postgres");
            applySchema(pg);
            SqlTypeConverter.setEncryptionKey("test-token-key");
            dataSource = pg;
        }
        return dataSource;
    }

    /**
     * Empties every table and restarts the JPD key sequence.
     */
    public static void clean() {
        // RESTART IDENTITY resets the identity columns of the truncated tables along with the row
        // data.
        execute(dataSource(), "TRUNCATE " + TABLES + " RESTART IDENTITY CASCADE");
        // Restarted on its own so the first JPD added after clean() gets id 1, which the
        // repository tests assert (for example JpdId.of(1) as the home JPD).
        execute(dataSource(), "ALTER SEQUENCE mc_jpd_id_seq RESTART");
    }

    /**
     * Turns the checked IOException or SQLException into an unchecked one so dataSource() can be
     * called without a throws clause.
     */
    private static void applySchema(DataSource dataSource) {
        try {
            Application.applySchema(dataSource);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a fresh connection per statement and closes it through try-with-resources; any SQL
     * failure surfaces as IllegalStateException.
     */
    private static void execute(DataSource dataSource, String sql) {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
