/*
 * Looks up the stored version text of one JPD and parses it with Version.of.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;
import org.jalrenor.primitives.Version;

/**
 * Reads the version the monitoring found for a JPD.
 */
@RequiredArgsConstructor
public class JpdVersionRepository implements Repository {

    @Language("SQL")
    private static final String FIND_BY_JPD_ID = "SELECT jpd_version FROM mc_jpd_version WHERE jpd_id_ref = ?";

    private final Connection connection;

    public Optional<Version> findByJpdId(Long jpdId) {
        // A null from queryForObject becomes an empty Optional instead of reaching Version.of.
        return Optional.ofNullable(new JdbcOperations(connection).queryForObject(FIND_BY_JPD_ID, SqlParameters.of(jpdId),
            (rs, rowNum, col) -> Version.of(rs.getString(col))));
    }
}
