/*
 * Holds statement parameters in placeholder order; the package-private bind sets them on a
 * PreparedStatement. of copies its arguments into a new list, and one shared empty instance serves
 * statements without placeholders.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * The values bound, in order, to the '?' placeholders of one statement.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class SqlParameters {

    private static final SqlParameters EMPTY = new SqlParameters(Collections.emptyList());

    private final List<Object> values;

    public static SqlParameters of(Object... values) {
        // Copied into a new list, so later writes to the caller's array do not change the bound
        // values.
        return new SqlParameters(new ArrayList<>(Arrays.asList(values)));
    }

    public static SqlParameters emptySqlParameters() {
        return EMPTY;
    }

    void bind(PreparedStatement statement) throws SQLException {
        // JDBC parameter indexes start at 1, so value i goes to placeholder i + 1.
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value == null) {
                // Uses Types.NULL because the column's type is not known here.
                statement.setNull(i + 1, Types.NULL);
            } else {
                statement.setObject(i + 1, value);
            }
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
