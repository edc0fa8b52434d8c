/*
 * Loads every stored topology, keyed by JPD id, by reading the whole mc_topology table. Each
 * topology column is decoded from bytes as UTF-8 text, and the map is returned read-only.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.intellij.lang.annotations.Language;
import org.jalrenor.mc.jpd.repository.JpdTopologyRepository;
import org.jalrenor.primitives.JpdId;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
public class JpdFeatureTopologyRepository implements JpdTopologyRepository {

    @Language("SQL")
    private static final String SELECT = "SELECT jpd_id_ref, topology FROM mc_topology ORDER BY jpd_id_ref";


    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;

    @Inject
    public JpdFeatureTopologyRepository(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner());
    }

    @Override
    public Map<JpdId, String> findAll() {
        return databaseJobRunner.runJob(dataSource, connection -> {
            // Try-with-resources closes the result set and statement even when reading fails.
            try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT);
                 ResultSet resultSet = preparedStatement.executeQuery()) {
                // A HashMap does not keep the query's ORDER BY, and if an id appears twice, the
                // later row overwrites the earlier one.
                Map<JpdId, String> all = new HashMap<>();
                while (resultSet.next()) {
                    int id = resultSet.getInt(1);
                    byte[] bytes = resultSet.getBytes(2);
                    all.put(JpdId.of(id), new String(bytes, StandardCharsets.UTF_8));
                }
                return Collections.unmodifiableMap(all);
            } catch (SQLException e) {
                // Checked SQL errors are wrapped in the unchecked exception so they can leave the
                // lambda.
                throw new UnrecoverableRepositoryException(e);
            }
        });
    }

}
