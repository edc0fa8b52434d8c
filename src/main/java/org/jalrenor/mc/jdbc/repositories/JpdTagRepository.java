/*
 * Reads, clears and adds the links between one JPD and its tags in mc_jpd_tag. find returns tag
 * values through a join on mc_tag. attach binds the stored id of each Tag.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;

/**
 * Links JPDs to tags (mc_jpd_tag).
 */
@RequiredArgsConstructor
public class JpdTagRepository implements Repository {

    @Language("SQL")
    private static final String FIND = "SELECT t.tag_value FROM mc_jpd_tag jt JOIN mc_tag t ON t.id = jt.tag_id_ref " +
        "WHERE jt.jpd_id_ref = ? ORDER BY t.tag_value";
    @Language("SQL")
    private static final String DELETE = "DELETE FROM mc_jpd_tag WHERE jpd_id_ref = ?";
    @Language("SQL")
    private static final String INSERT = "INSERT INTO mc_jpd_tag (jpd_id_ref, tag_id_ref) VALUES (?, ?)";

    private final Connection connection;

    /**
     * @return the values of the JPD's tags, sorted
     */
    public List<String> find(Long jpdId) {
        return new JdbcOperations(connection).queryForList(FIND, SqlParameters.of(jpdId), (rs, rowNum, col) -> rs.getString(col));
    }

    /**
     * Detaches every tag of the JPD.
     */
    public void delete(Long jpdId) throws IntegrityViolationException, TransactionDeadlockException {
        // Uses deleteMany because a JPD may have any number of tag links.
        new JdbcOperations(connection).deleteMany(DELETE, SqlParameters.of(jpdId));
    }

    public void attach(Long jpdId, List<Tag> tags)
        throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        JdbcOperations operations = new JdbcOperations(connection);
        // Runs one insert per tag, in list order; an empty list inserts nothing. A tag listed
        // twice produces the same pair twice. A Tag that has not been stored has a null id, which
        // binds as NULL.
        for (Tag tag : tags) {
            operations.execute(INSERT, SqlParameters.of(jpdId, tag.getId()));
        }
    }
}
