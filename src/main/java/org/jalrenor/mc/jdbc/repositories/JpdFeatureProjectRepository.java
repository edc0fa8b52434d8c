/*
 * Reads every row of mc_jpd_project into a map keyed by JpdId, each value holding that row's used
 * and allotted counts. findAll hands a connection callback to DatabaseJobRunner, which runs the
 * query through JdbcOperations with no parameters and lets the private extractor walk the result
 * set. Rows with a NULL key are skipped, and a later row with the same key replaces an earlier
 * one.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.intellij.lang.annotations.Language;
import org.jalrenor.mc.jpd.repository.JpdProjectRepository;
import org.jalrenor.primitives.JpdId;

@Slf4j
public class JpdFeatureProjectRepository implements JpdProjectRepository {

    @Language("SQL")
    private static final String GET_ALL_PROJECTS = "SELECT jpd_id_ref, used, allotted FROM mc_jpd_project";

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;

    @Inject
    public JpdFeatureProjectRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        // The runner is built here rather than injected, so only the DataSource comes from the
        // container.
        this.databaseJobRunner = new DatabaseJobRunner();
    }

    @Override
    public Map<JpdId, org.jalrenor.mc.jpd.model.Jpd.Projects> findAll() {
        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            return operations.query(GET_ALL_PROJECTS,
                SqlParameters.emptySqlParameters(),
                new JpdProjectResultSetExtractor());
        });
    }

    private static class JpdProjectResultSetExtractor implements ResultSetExtractor<Map<JpdId, org.jalrenor.mc.jpd.model.Jpd.Projects>> {
        private final Map<JpdId, org.jalrenor.mc.jpd.model.Jpd.Projects> results = new HashMap<>();

        @Override
        public Map<JpdId, org.jalrenor.mc.jpd.model.Jpd.Projects> extractData(ResultSet rs) throws SQLException {
            while (rs.next()) {
                int jpdIdKey = rs.getInt(1);
                // getInt returns 0 for SQL NULL, so wasNull is the only way to tell a missing key
                // from key 0; such rows are dropped.
                if (rs.wasNull()) {
                    continue;
                }
                int used = rs.getInt(2);
                // A NULL in either count column arrives here as 0.
                int allotted = rs.getInt(3);
                org.jalrenor.mc.jpd.model.Jpd.Projects projects = org.jalrenor.mc.jpd.model.Jpd.Projects.builder()
                    .used(used)
                    .allotted(allotted)
                    .build();
                // HashMap.put overwrites, so for duplicate keys the last row read wins.
                results.put(JpdId.of(jpdIdKey), projects);
            }
            return results;
        }
    }
}
