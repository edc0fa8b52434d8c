/*
 * Wraps one caller-owned connection: each call prepares a statement, binds SqlParameters, runs it
 * and closes statement and result set, but never closes the connection or commits. Reads layer
 * query, queryForList and queryForObject; every write goes through execute, and the one-row
 * variants add requireOne on the touched count.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Runs parameterized statements on a connection given by the caller. Reads throw no checked
 * exception (they run inside stream lambdas): their failures are UnrecoverableRepositoryException.
 * Writes report constraint violations and deadlocks as RepositoryException subclasses.
 */
@RequiredArgsConstructor
public class JdbcOperations {

    private final Connection connection;

    public <T> T query(String sql, SqlParameters parameters, ResultSetExtractor<T> extractor) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Binding errors are SQLExceptions too and end as UnrecoverableRepositoryException.
            parameters.bind(statement);
            try (ResultSet rs = statement.executeQuery()) {
                // The extractor runs while the result set is open and must not keep it.
                return extractor.extractData(rs);
            }
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    public <T> List<T> queryForList(String sql, SqlParameters parameters, RowMapper<T> rowMapper) {
        return query(sql, parameters, rs -> {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                // Mappers get the zero-based row index and start column 1, so they read col, col +
                // 1 and so on.
                rows.add(rowMapper.mapRow(rs, rows.size(), 1));
            }
            return rows;
        });
    }

    /**
     * @return the mapped row, or null when there is none
     * @throws UnrecoverableRepositoryException when there is more than one row
     */
    public <T> T queryForObject(String sql, SqlParameters parameters, RowMapper<T> rowMapper) {
        List<T> rows = queryForList(sql, parameters, rowMapper);
        // All rows are mapped before this check.
        if (rows.size() > 1) {
            throw new UnrecoverableRepositoryException("Expected at most one row but got " + rows.size());
        }
        // A row that maps to null looks the same as no row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void insertOne(String sql, SqlParameters parameters) throws DuplicateKeyException,
        IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        // requireOne rejects only zero; a statement touching two rows passes.
        requireOne(execute(sql, parameters), sql);
    }

    public void updateOne(String sql, SqlParameters parameters) throws DuplicateKeyException,
        IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        requireOne(execute(sql, parameters), sql);
    }

    public void deleteOne(String sql, SqlParameters parameters)
        throws IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        // Routed through deleteMany, so a duplicate key from a delete becomes unrecoverable
        // instead of checked.
        requireOne(deleteMany(sql, parameters), sql);
    }

    public int deleteMany(String sql, SqlParameters parameters)
        throws IntegrityViolationException, TransactionDeadlockException {
        try {
            return execute(sql, parameters);
        } catch (DuplicateKeyException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * Runs any write and returns the number of rows it touched.
     */
    public int execute(String sql, SqlParameters parameters)
        throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bind(statement);
            // executeUpdate returns the touched row count, e.g. 3 for an update matching three
            // rows.
            return statement.executeUpdate();
        } catch (SQLException e) {
            RepositoryException translated = translate(e);
            // Pattern matches narrow to the declared types so each can be rethrown as is; anything
            // untranslated becomes unrecoverable.
            if (translated instanceof DuplicateKeyException duplicateKeyException) {
                throw duplicateKeyException;
            }
            if (translated instanceof IntegrityViolationException integrityViolationException) {
                throw integrityViolationException;
            }
            if (translated instanceof TransactionDeadlockException transactionDeadlockException) {
                throw transactionDeadlockException;
            }
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * SQLState 23505 is a duplicate key, any other 23xxx an integrity violation and 40P01 a
     * deadlock; any other state gives null.
     */
    static RepositoryException translate(SQLException e) {
        String state = e.getSQLState();
        if (state == null) {
            // Without an SQLState nothing can be classified, so callers fall back to
            // unrecoverable.
            return null;
        }
        // Checked before the 23 prefix, otherwise a duplicate key would become an
        // IntegrityViolationException; e.g. 23503 falls to the next test.
        if (state.equals("23505")) {
            return new DuplicateKeyException(e.getMessage(), e);
        }
        if (state.startsWith("23")) {
            return new IntegrityViolationException(e.getMessage(), e);
        }
        if (state.equals("40P01")) {
            return new TransactionDeadlockException(e.getMessage(), e);
        }
        return null;
    }

    private static void requireOne(int count, String sql) throws WriteOneRepositoryException {
        if (count == 0) {
            throw new WriteOneRepositoryException("No row written by: " + sql);
        }
    }
}
