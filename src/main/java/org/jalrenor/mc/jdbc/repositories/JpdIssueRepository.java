/*
 * Lists one JPD's issue rows in id order on a connection the caller supplies.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;

/**
 * Reads the open issues of a JPD; the monitoring writes them.
 */
@RequiredArgsConstructor
public class JpdIssueRepository implements Repository {

    @Language("SQL")
    private static final String FIND_BY_JPD_ID = "SELECT issue_type, message FROM mc_jpd_issue WHERE jpd_id_ref = ? ORDER BY id";

    private final Connection connection;

    public List<JpdIssue> findByJpdId(Long jpdId) {
        // valueOf throws IllegalArgumentException for an issue_type text matching no constant and
        // NullPointerException for SQL NULL, failing the whole read.
        return new JdbcOperations(connection).queryForList(FIND_BY_JPD_ID, SqlParameters.of(jpdId),
            (rs, rowNum, col) -> JpdIssue.builder()
                .type(JpdIssueType.valueOf(rs.getString(col)))
                .message(rs.getString(col + 1))
                .build());
    }
}
