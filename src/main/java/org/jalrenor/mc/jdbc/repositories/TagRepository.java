/*
 * Finds stored tags by value with one IN query sized to the input, checks whether a set of values
 * is fully stored, and inserts new tag values.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;

/**
 * Reads and creates tags (mc_tag).
 */
@RequiredArgsConstructor
public class TagRepository implements Repository {

    @Language("SQL")
    private static final String FIND_BY_VALUES = "SELECT id, tag_value FROM mc_tag WHERE tag_value IN (%s) ORDER BY id";
    @Language("SQL")
    private static final String INSERT = "INSERT INTO mc_tag (tag_value) VALUES (?)";

    private final Connection connection;

    /**
     * @return the stored tags among the given values; none for null or no values
     */
    public List<Tag> findByValues(List<String> values) {
        // Returning early avoids an empty IN (), which is not valid SQL.
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        // Adds one '?' per input value; for three values the SQL reads IN (?, ?, ?). Duplicate
        // inputs add placeholders, but each stored tag still comes back once.
        String sql = String.format(FIND_BY_VALUES, String.join(", ", Collections.nCopies(values.size(), "?")));
        return new JdbcOperations(connection).queryForList(sql, SqlParameters.of(values.toArray()),
            (rs, rowNum, col) -> Tag.builder().id(rs.getLong(col)).value(rs.getString(col + 1)).build());
    }

    /**
     * True when every given value is a stored tag (so also for no values).
     */
    public boolean allTagsExist(List<String> values) {
        // Compares as sets, so duplicate values do not matter, and an empty list gives two empty
        // sets and true. A null list throws in the HashSet constructor, before findByValues is
        // reached.
        Set<String> wanted = new HashSet<>(values);
        Set<String> found = findByValues(values).stream().map(Tag::getValue).collect(Collectors.toSet());
        return found.containsAll(wanted);
    }

    public void create(Tag tag) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            // Only the value is bound; the id is never read from the Tag or set on it.
            new JdbcOperations(connection).insertOne(INSERT, SqlParameters.of(tag.getValue()));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }
}
