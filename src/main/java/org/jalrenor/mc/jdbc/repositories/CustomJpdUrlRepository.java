/*
 * Looks up a JPD's custom URL on a connection the caller owns and keeps open.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;

/**
 * Reads the custom base URL a JPD reports for itself.
 */
@RequiredArgsConstructor
public class CustomJpdUrlRepository implements Repository {

    @Language("SQL")
    private static final String FIND_BY_JPD_ID = "SELECT url FROM mc_custom_jpd_url WHERE jpd_id_ref = ?";

    private final Connection connection;

    public Optional<String> findByJpdId(Long jpdId) {
        // No row or a NULL url give an empty Optional; two rows for one JPD throw
        // UnrecoverableRepositoryException.
        return Optional.ofNullable(new JdbcOperations(connection).queryForObject(FIND_BY_JPD_ID, SqlParameters.of(jpdId),
            (rs, rowNum, col) -> rs.getString(col)));
    }
}
