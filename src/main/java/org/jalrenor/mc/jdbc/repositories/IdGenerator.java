/*
 * Draws the next key from a sequence on the caller's connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import org.intellij.lang.annotations.Language;

/**
 * Hands out JPD keys from the database sequence mc_jpd_id_seq.
 */
public class IdGenerator {

    @Language("SQL")
    private static final String NEXT_JPD_KEY = "SELECT nextval('mc_jpd_id_seq')";

    public long nextJpdKey(Connection connection) {
        // nextval is not undone by a rollback, so keys can have gaps.
        return new JdbcOperations(connection).queryForObject(NEXT_JPD_KEY, SqlParameters.emptySqlParameters(),
            (rs, rowNum, startColumn) -> rs.getLong(startColumn));
    }
}
